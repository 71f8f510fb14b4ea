/*
 * Loads one issue's per-page text from a JSON file into a map keyed by raw page, all inside the
 * constructor. Callers check isLoaded, then walk positions 0..getPageCount()-1 through getRawPage
 * and getText.
 */
package com.obnomex.pdf.engine.search;

import android.util.SparseArray;

import com.obnomex.pdf.engine.PdfDocument;
import com.obnomex.util.FileUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * The server-made text of an issue's pages, TextIndex.json in the issue folder:
 * {"pages":[{"page":0,"text":"..."},...]} with page the 0-based raw page. Not loaded when the file
 * is missing or unreadable.
 */
public class TextIndexFile
{
	public static final String FILE_NAME = "TextIndex.json";
	private final PdfDocument document;
	private final SparseArray<String> texts = new SparseArray<String>();
	private boolean loaded = false;
	
	
	public TextIndexFile(File directory, PdfDocument document)
	{
		this.document = document;
		try
		{
			JSONArray pages = new JSONObject(FileUtil.readText(new File(directory, TextIndexFile.FILE_NAME))).getJSONArray("pages");
			for(int i = 0; i < pages.length(); i++)
			{
				JSONObject page = pages.getJSONObject(i);
				// SparseArray keeps its keys sorted, so positions follow raw page order. A
				// repeated page keeps the later text, and a missing text becomes an empty string.
				this.texts.put(page.getInt("page"), page.optString("text", ""));
			}
			this.loaded = true;
		}
		catch(Throwable t)
		{
			// Drops the pages read before the failure, so a broken file yields no pages at all.
			this.texts.clear();
		}
	}
	
	
	public final boolean isLoaded()
	{
		return this.loaded;
	}
	
	
	public final PdfDocument getDocument()
	{
		return this.document;
	}
	
	
	/**
	 * Pages with text, in raw page order.
	 */
	final int getPageCount()
	{
		return this.texts.size();
	}
	
	
	/**
	 * i is a position, not a page number; e.g. pages 0, 2 and 5 give getRawPage(1) == 2.
	 */
	final int getRawPage(int i)
	{
		return this.texts.keyAt(i);
	}
	
	
	final String getText(int i)
	{
		return this.texts.valueAt(i);
	}
}
