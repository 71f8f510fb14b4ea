/*
 * Turns the media JSON of a document into PageSource objects, one list per raw page, and keeps
 * each list once it is built. getSources looks in the cache first. On a miss it asks getMediaJson
 * for the page's array and hands it to loadPages, which calls createSource for each element.
 * createSource picks the subclass from media_type, and every entry gets the same media directory.
 * The cache is guarded by the object's lock in getSources.
 */
package com.obnomex.p4p.media;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The media of a document's pages: element i of the media JSON is the array of entries of raw page
 * i; the files they name are in the media directory. A page's entries are built once and kept.
 */
public class PageRepository
{
	private final File mediaDirectory;
	private final JSONArray pages;
	/**
	 * Lists already built, keyed by raw page; only pages that had a media array ever get an entry
	 * here.
	 */
	private final SparseArray<List<PageSource>> sources = new SparseArray<List<PageSource>>();
	
	
	public PageRepository(File mediaDirectory, JSONArray pages)
	{
		this.mediaDirectory = mediaDirectory;
		this.pages = pages;
	}
	
	
	public final File getMediaDirectory()
	{
		return this.mediaDirectory;
	}
	
	
	/**
	 * The media array of a raw page, null when the page has none.
	 */
	public final JSONArray getMediaJson(int rawPage)
	{
		// optJSONArray gives null for an index past the end or for an element that is not an
		// array, so such pages count as having no media.
		return this.pages == null ? null : this.pages.optJSONArray(rawPage);
	}
	
	
	/**
	 * The entries of a raw page, null when the page has none.
	 */
	public final synchronized List<PageSource> getSources(int rawPage)
	{
		List<PageSource> result = this.sources.get(rawPage);
		// A page without media is never cached, so each call for it reads the JSON again and
		// returns null.
		if(result == null)
		{
			JSONArray media = getMediaJson(rawPage);
			if(media != null)
			{
				result = loadPages(media, rawPage);
				this.sources.put(rawPage, result);
			}
		}
		return result;
	}
	
	
	/**
	 * One entry per element of the array, in its order, so an entry's position is its media index.
	 */
	public final List<PageSource> loadPages(JSONArray media, int rawPage)
	{
		List<PageSource> result = new ArrayList<PageSource>(media.length());
		for(int i = 0; i < media.length(); i++)
		{
			JSONObject entry = media.optJSONObject(i);
			// A non-object element still takes its slot as an empty entry, which becomes a plain
			// PageSource with zero bounds, so later entries keep their media index.
			if(entry == null)
				entry = new JSONObject();
			result.add(createSource(entry, rawPage, i, media));
		}
		return result;
	}
	
	
	private PageSource createSource(JSONObject entry, int rawPage, int index, JSONArray media)
	{
		// A missing media_type reads as the empty string and, like any unknown type, falls through
		// to a plain PageSource; only the article group gets the whole array.
		String type = entry.optString("media_type");
		if("article_json".equals(type))
			return new RenderedArticle(entry, rawPage, index, this.mediaDirectory);
		if("article_url".equals(type))
			return new TextArticle(entry, rawPage, index, this.mediaDirectory);
		if("article_group".equals(type))
			return new ArticleGroupObject(entry, rawPage, index, this.mediaDirectory, media);
		if("html5".equals(type))
			return new Html5Object(entry, rawPage, index, this.mediaDirectory);
		if("image".equals(type))
			return new SinglePageSource(entry, rawPage, index, this.mediaDirectory);
		if("gallery".equals(type))
			return new MultiPageSource(entry, rawPage, index, this.mediaDirectory);
		if("page_link".equals(type))
			return new PageLinkObject(entry, rawPage, index, this.mediaDirectory);
		if("url".equals(type))
			return new UrlObject(entry, rawPage, index, this.mediaDirectory);
		if("share".equals(type))
			return new ShareObject(entry, rawPage, index, this.mediaDirectory);
		if("action".equals(type))
			return new ActionObject(entry, rawPage, index, this.mediaDirectory);
		return new PageSource(entry, rawPage, index, this.mediaDirectory);
	}
}
