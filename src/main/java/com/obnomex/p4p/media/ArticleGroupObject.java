/*
 * Reads the article ids of a group entry and, given the media entries of its page, redirects its
 * media index to the first entry that names one of those articles.
 */
package com.obnomex.p4p.media;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * An area covering several articles ("article_group"): "article_ids" lists them. It opens the
 * article view at the first of them found on the same page.
 */
public class ArticleGroupObject extends PageSource
{
	private final JSONArray pageMedia;
	
	
	public ArticleGroupObject(JSONObject json, int rawPageIndex, int mediaIndex, File mediaDirectory, JSONArray pageMedia)
	{
		super(json, rawPageIndex, mediaIndex, mediaDirectory);
		this.pageMedia = pageMedia;
	}
	
	
	public final int[] getArticleIds()
	{
		JSONArray ids = this.json.optJSONArray("article_ids");
		// A missing "article_ids" gives an empty array; an item that is not a number becomes -1,
		// which getMediaIndex skips.
		int[] result = new int[ids == null ? 0 : ids.length()];
		for(int i = 0; i < result.length; i++)
			result[i] = ids.optInt(i, -1);
		return result;
	}
	
	
	/**
	 * The media index of the first listed article on the page, so the article view starts there;
	 * the group's own index when none is found.
	 */
	@Override
	public final int getMediaIndex()
	{
		int[] ids = getArticleIds();
		for(int i = 0; this.pageMedia != null && i < this.pageMedia.length(); i++)
		{
			JSONObject entry = this.pageMedia.optJSONObject(i);
			if(entry == null)
				continue;
			int articleId = entry.optInt("article_id", entry.optInt("articleId", -1));
			for(int j = 0; j < ids.length; j++)
			{
				// Page order decides, not the order of the ids, and the group's own entry is
				// skipped: ids {9,7} with entry 2 holding article 7 and entry 4 holding article 9
				// return 2.
				if(ids[j] >= 0 && ids[j] == articleId && i != this.mediaIndex)
					return i;
			}
		}
		return this.mediaIndex;
	}
}
