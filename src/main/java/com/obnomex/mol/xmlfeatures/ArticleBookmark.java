/*
 * Binds a cached bookmark file to the article stored in it: the article id comes from the file
 * name, the rest from the file contents. If the file cannot be read, or its article id, page or
 * document id differ from the name-derived values, a text-less placeholder replaces it, so
 * getArticle never returns null.
 */
package com.obnomex.mol.xmlfeatures;

import com.obnomex.p4p.cache.BitmapCache;
import com.obnomex.p4p.cache.CacheItem;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public final class ArticleBookmark extends CacheItem {
	int articleId;

	
	Article article = null;
	
	ArticleBookmark(File file, BitmapCache cache) {
		super(file, cache);
		
		// the fifth "_"-separated part of the file name is the article id in base 36
		String str = file.getName().substring(1);
		String[] parts = str.split("_");
		// A part "1z" gives 71; fewer than five parts or a part that is not base 36 makes the
		// constructor throw.
		articleId = Integer.parseInt(parts[4], 36);

    article = readArticle();		
	}
	
	private Article readArticle() {
		DataInputStream stream = null;
		FileInputStream fis = null;
		Article article = null;
		try {
			fis = new FileInputStream(file);
			stream = new DataInputStream(fis);
			article = new Article(stream);
		}
		catch (Throwable thr) {
		}
		try {
			fis.close();
			stream.close();
		}
		catch (Throwable thr) {
		}
		
		if (article == null || article.getArticleId() != articleId || article.getPage() != pageNumber || article.getDocumentId() != subId) {
		  return new Article(articleId, subId, pageNumber);
		}
		return article;
	}

	@Override
	protected final int getPartCount() {
		return 5;
	}

	public final Article getArticle() {
		return article;
	}
	
	@Override
	public final String toString() {
		StringBuilder sBuf = new StringBuilder();
		sBuf.append("[ArticleBookmark ");
		sBuf.append(subId);
		sBuf.append(" ");
		sBuf.append(pageNumber);
		sBuf.append(" ");
		sBuf.append(groupId);
		sBuf.append(" ");
		sBuf.append(articleId);
		
		sBuf.append("]");
		return sBuf.toString();
	}
}
