/*
 * Wraps one article entry of the page media, reading its id under either key spelling and its
 * optional content object.
 */
package com.obnomex.p4p.media;

import org.json.JSONObject;

import java.io.File;

/**
 * An article on the page; "article_id" identifies it, "content" holds its text when the entry
 * carries it. Opening it shows the article view.
 */
public class ArticleObject extends PageSource
{
	public ArticleObject(JSONObject json, int rawPageIndex, int mediaIndex, File mediaDirectory)
	{
		super(json, rawPageIndex, mediaIndex, mediaDirectory);
	}
	
	
	/**
	 * The article id ("article_id" or "articleId"), -1 when missing.
	 */
	public final int getArticleId()
	{
		// "article_id" wins when it is present, "articleId" is the fallback, and the result is -1
		// when neither holds a number.
		return this.json.optInt("article_id", this.json.optInt("articleId", -1));
	}
	
	
	/**
	 * The article's content object (title, body, ...), null when the entry has none.
	 */
	public final JSONObject getContent()
	{
		return this.json.optJSONObject("content");
	}
}
