/*
 * Resolves the image file of an image entry against the media directory.
 */
package com.obnomex.p4p.media;

import org.json.JSONObject;

import java.io.File;

/**
 * An image shown on the page ("image"): "file" names it in the media directory.
 */
public class SinglePageSource extends PageSource
{
	public SinglePageSource(JSONObject json, int rawPageIndex, int mediaIndex, File mediaDirectory)
	{
		super(json, rawPageIndex, mediaIndex, mediaDirectory);
	}
	
	
	public final File getFile()
	{
		// A missing file key reads as the empty string, which makes the result null.
		return resolveFile(this.json.optString("file"));
	}
}
