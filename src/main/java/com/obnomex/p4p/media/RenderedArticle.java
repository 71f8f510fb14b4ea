/*
 * Reads the category of an article rendered from data; all other behaviour comes from
 * ArticleObject.
 */
package com.obnomex.p4p.media;

import org.json.JSONObject;

import java.io.File;

/**
 * An article given as data ("article_json"): its "content" (title, body) and "category" are put
 * into the article template by ArticleRenderer.
 */
public class RenderedArticle extends ArticleObject
{
	public RenderedArticle(JSONObject json, int rawPageIndex, int mediaIndex, File mediaDirectory)
	{
		super(json, rawPageIndex, mediaIndex, mediaDirectory);
	}
	
	
	public final String getCategory()
	{
		// A missing category reads as the empty string.
		return this.json.optString("category");
	}
}
