/*
 * Reads the link of a web-link entry from its JSON unchanged.
 */
package com.obnomex.p4p.media;

import org.json.JSONObject;

import java.io.File;

/**
 * A web link ("url"): "url" is opened in the browser.
 */
public class UrlObject extends PageSource
{
	public UrlObject(JSONObject json, int rawPageIndex, int mediaIndex, File mediaDirectory)
	{
		super(json, rawPageIndex, mediaIndex, mediaDirectory);
	}
	
	
	public final String getUrl()
	{
		// Returns the empty string, not null, when the key is missing.
		return this.json.optString("url");
	}
}
