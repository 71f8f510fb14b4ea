/*
 * Calls refresh on the reader's overlay; nothing happens while the reader has no overlay yet.
 */
package com.obnomex.pdf;

/**
 * Runs on the UI thread after page bookmarks were removed, refreshing the overlay.
 */
final class PagesClearedTask implements Runnable
{
	final PdfReaderActivity activity;
	
	
	PagesClearedTask(PdfReaderActivity activity)
	{
		this.activity = activity;
	}
	
	
	@Override
	public final void run()
	{
		if(this.activity.overlay != null)
			this.activity.overlay.refresh();
	}
}
