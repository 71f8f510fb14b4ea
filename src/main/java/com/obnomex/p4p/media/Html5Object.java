/*
 * Wraps an html5 media entry; getFile passes its "file" value, which is empty when missing, to the
 * inherited resolveFile.
 */
package com.obnomex.p4p.media;

import org.json.JSONObject;

import java.io.File;

/**
 * An HTML5 piece ("html5"): "file" names its start page in the media directory.
 */
public class Html5Object extends PageSource
{
	public Html5Object(JSONObject json, int rawPageIndex, int mediaIndex, File mediaDirectory)
	{
		super(json, rawPageIndex, mediaIndex, mediaDirectory);
	}
	
	
	public final File getFile()
	{
		return resolveFile(this.json.optString("file"));
	}
}
