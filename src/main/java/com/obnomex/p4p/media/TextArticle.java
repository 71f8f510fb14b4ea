/*
 * Gives the three font-size versions of an article page as URLs, each resolved by resolveUrl.
 */
package com.obnomex.p4p.media;

import org.json.JSONObject;

import java.io.File;

/**
 * An article given as ready pages ("article_url"), one per font size: "text_small",
 * "text_medium", "text_large" are URLs or files of the media directory.
 */
public class TextArticle extends ArticleObject
{
	public TextArticle(JSONObject json, int rawPageIndex, int mediaIndex, File mediaDirectory)
	{
		super(json, rawPageIndex, mediaIndex, mediaDirectory);
	}
	
	
	public final String getTextSmall()
	{
		// A missing key gives null; a bare name such as "a.html" becomes a file: URI in the media
		// directory.
		return resolveUrl(this.json.optString("text_small"));
	}
	
	
	public final String getTextMedium()
	{
		return resolveUrl(this.json.optString("text_medium"));
	}
	
	
	public final String getTextLarge()
	{
		return resolveUrl(this.json.optString("text_large"));
	}
}
