/*
 * Wraps a page link entry; getTargetPage reads "target_page" and gives 0, the first page, when it
 * is missing or not a number.
 */
package com.obnomex.p4p.media;

import org.json.JSONObject;

import java.io.File;

/**
 * A link to another page of the issue ("page_link"): "target_page" is the 0-based logical page.
 */
public class PageLinkObject extends PageSource
{
	public PageLinkObject(JSONObject json, int rawPageIndex, int mediaIndex, File mediaDirectory)
	{
		super(json, rawPageIndex, mediaIndex, mediaDirectory);
	}
	
	
	public final int getTargetPage()
	{
		return this.json.optInt("target_page", 0);
	}
}
