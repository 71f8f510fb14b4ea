/*
 * Calls onPagesLoaded on the reader unless it is already finishing, so a closing activity is not
 * updated.
 */
package com.obnomex.pdf;

/**
 * Runs on the UI thread when the last page of the reader was reached and the reader asked for it
 * (shouldRefreshPages).
 */
final class PageLoadedTask implements Runnable
{
	final PdfReaderActivity activity;
	
	
	PageLoadedTask(PdfReaderActivity activity)
	{
		this.activity = activity;
	}
	
	
	@Override
	public final void run()
	{
		if(!this.activity.isFinishing())
			this.activity.onPagesLoaded();
	}
}
