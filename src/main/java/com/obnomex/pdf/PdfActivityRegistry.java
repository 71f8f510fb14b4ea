/*
 * Collects the reader class and the optional index, article and HTML5 activity classes through
 * chained setters. register then copies them into the PdfConstants singleton and records the
 * context's files directory for the page map and templates.
 */
package com.obnomex.pdf;

import android.content.Context;

/**
 * Registers the app's reader activities in PdfConstants; the app calls it while it builds its
 * config.
 */
public final class PdfActivityRegistry
{
	private final Context context;
	private final Class<?> readerActivity;
	private Class<?> indexActivity = null;
	private Class<?> articleActivity = null;
	private Class<?> htmlActivity = null;
	
	
	public PdfActivityRegistry(Context context, Class<?> readerActivity)
	{
		this.context = context;
		this.readerActivity = readerActivity;
	}
	
	
	/**
	 * The page index (panorama) activity.
	 */
	public final PdfActivityRegistry setOverviewActivityClass(Class<?> indexActivity)
	{
		this.indexActivity = indexActivity;
		return this;
	}
	
	
	public final PdfActivityRegistry setArticleActivityClass(Class<?> articleActivity)
	{
		this.articleActivity = articleActivity;
		return this;
	}
	
	
	public final PdfActivityRegistry setHtml5ActivityClass(Class<?> htmlActivity)
	{
		this.htmlActivity = htmlActivity;
		return this;
	}
	
	
	/**
	 * Puts the classes into PdfConstants; an activity not set is not offered.
	 */
	public final void register()
	{
		PdfConstants config = PdfConstants.getInstance();
		// All four are written, so an optional class not set here clears one registered before to
		// null.
		config.readerActivity = this.readerActivity;
		config.indexActivity = this.indexActivity;
		config.articleActivity = this.articleActivity;
		config.htmlActivity = this.htmlActivity;
		// Needed before the page map or template files resolve under the app's files directory.
		PdfConstants.filesDirectory = this.context.getFilesDir();
	}
}
