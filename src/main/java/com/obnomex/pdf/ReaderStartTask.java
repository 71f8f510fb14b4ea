/*
 * Runnable that holds the reader activity and, when run, asks the current page fragment to redraw
 * with no delay.
 */
package com.obnomex.pdf;

/**
 * Runs once, a second after the reader was set up: the pager has laid out its first page by then,
 * so the page shown is drawn again.
 */
final class ReaderStartTask implements Runnable
{
	final PdfReaderActivity activity;
	
	
	ReaderStartTask(PdfReaderActivity activity)
	{
		this.activity = activity;
	}
	
	
	@Override
	public final void run()
	{
		// The adapter or its current fragment may still be null; then nothing happens.
		if(this.activity.pageAdapter != null && this.activity.pageAdapter.currentFragment != null)
			this.activity.pageAdapter.currentFragment.invalidateDelayed(0);
	}
}
