/*
 * Reads a gallery entry's image names and captions. getFiles maps each name through the inherited
 * resolveFile, and the captions are lined up with the images.
 */
package com.obnomex.p4p.media;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * A gallery on the page ("gallery"): "files" lists its images in the media directory, "captions"
 * the text shown under each image (missing entries are null).
 */
public class MultiPageSource extends PageSource
{
	public MultiPageSource(JSONObject json, int rawPageIndex, int mediaIndex, File mediaDirectory)
	{
		super(json, rawPageIndex, mediaIndex, mediaDirectory);
	}
	
	
	/**
	 * The images, or null when the entry lists none.
	 */
	public final File[] getFiles()
	{
		String[] names = getAlternateNames();
		// Returns null rather than an empty array when there are no images, so callers must check
		// for it.
		if(names.length == 0)
			return null;
		File[] files = new File[names.length];
		for(int i = 0; i < names.length; i++)
			files[i] = resolveFile(names[i]);
		return files;
	}
	
	
	/**
	 * The caption of each image, as many as there are images.
	 */
	public final String[] getFileNames()
	{
		JSONArray captions = this.json.optJSONArray("captions");
		// Sized by the image count, so extra captions are dropped and missing ones stay null; an
		// empty caption also becomes null. Example: 3 files with captions ["A",""] give ["A",
		// null, null].
		String[] result = new String[getAlternateNames().length];
		for(int i = 0; captions != null && i < result.length && i < captions.length(); i++)
		{
			String caption = captions.optString(i, null);
			result[i] = caption == null || caption.length() == 0 ? null : caption;
		}
		return result;
	}
	
	
	/**
	 * The image names as the entry gives them.
	 */
	public final String[] getAlternateNames()
	{
		JSONArray files = this.json.optJSONArray("files");
		String[] result = new String[files == null ? 0 : files.length()];
		for(int i = 0; i < result.length; i++)
			result[i] = files.optString(i);
		return result;
	}
}
