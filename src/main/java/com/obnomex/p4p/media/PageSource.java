/*
 * Holds one media entry of a page: the JSON it came from, its page and array position, and its
 * rectangle, which is computed once in the constructor. Subclasses read their own keys from json
 * and turn file names into files or URLs through resolveFile and resolveUrl, both rooted at the
 * media directory.
 */
package com.obnomex.p4p.media;

import android.graphics.RectF;
import android.net.Uri;

import org.json.JSONObject;

import java.io.File;

/**
 * One media entry of a page, read from the page's media JSON: its place on the page (x, y, width,
 * height in the page's own units) and its position in the page's media array. Entries of an
 * unknown media_type stay plain PageSources so the positions keep matching the array.
 */
public class PageSource
{
	protected final JSONObject json;
	protected final int rawPageIndex;
	protected final int mediaIndex;
	protected final File mediaDirectory;
	protected final RectF bounds;
	
	
	public PageSource(JSONObject json, int rawPageIndex, int mediaIndex, File mediaDirectory)
	{
		this.json = json;
		this.rawPageIndex = rawPageIndex;
		this.mediaIndex = mediaIndex;
		this.mediaDirectory = mediaDirectory;
		float x = (float)json.optDouble("x", 0);
		float y = (float)json.optDouble("y", 0);
		// Missing keys count as 0; x 10, y 20, width 30 and height 40 give the rectangle left 10,
		// top 20, right 40, bottom 60.
		this.bounds = new RectF(x, y, x + (float)json.optDouble("width", 0), y + (float)json.optDouble("height", 0));
	}
	
	
	/**
	 * The area of the entry on its page.
	 */
	public final RectF getBounds()
	{
		// The field itself is returned, so changing the RectF changes the entry's bounds.
		return this.bounds;
	}
	
	
	/**
	 * The 0-based index of the page in the document.
	 */
	public final int getRawPageIndex()
	{
		return this.rawPageIndex;
	}
	
	
	/**
	 * The entry's index in the media array of its page.
	 */
	public int getMediaIndex()
	{
		return this.mediaIndex;
	}
	
	
	/**
	 * The 1-based number of the entry's page.
	 */
	public final int getPageNumber()
	{
		return this.rawPageIndex + 1;
	}
	
	
	public final String getMediaType()
	{
		return this.json.optString("media_type");
	}
	
	
	public final JSONObject getJson()
	{
		return this.json;
	}
	
	
	/**
	 * A file of the entry, relative to the media directory; null for an empty name.
	 */
	protected final File resolveFile(String name)
	{
		if(name == null || name.length() == 0)
			return null;
		return new File(this.mediaDirectory, name);
	}
	
	
	/**
	 * An absolute URL is kept; any other name is a file of the media directory.
	 */
	protected final String resolveUrl(String name)
	{
		if(name == null || name.length() == 0)
			return null;
		if(name.indexOf("://") > 0)
			return name;
		return Uri.fromFile(resolveFile(name)).toString();
	}
	
	
	@Override
	public String toString()
	{
		// For example, "image@2/0" is the first entry of raw page 2.
		return getMediaType() + "@" + this.rawPageIndex + "/" + this.mediaIndex;
	}
}
