/*
 * Skips the relayout when the reader is finishing or has no document or page list. Otherwise it
 * copies visibleLogicalPages into lastLogicalPages, rebuilds the page list only outside portrait
 * mode, and refreshes the pages.
 */
package com.obnomex.pdf;

/**
 * Lays the pages out again after the zoom mode (landscape50zoom) changed: the page list is rebuilt
 * and the pager returns to the pages shown.
 */
final class DelayedPagesTask implements Runnable
{
	final PdfReaderActivity activity;
	final int newUnitsAvailable;
	
	
	DelayedPagesTask(PdfReaderActivity activity, int newUnitsAvailable)
	{
		this.activity = activity;
		this.newUnitsAvailable = newUnitsAvailable;
	}
	
	
	@Override
	public final void run()
	{
		if(this.activity.isFinishing() || PdfReaderActivity.document == null || this.activity.pageList == null)
			return;
		this.activity.lastLogicalPages = this.activity.visibleLogicalPages;
		if(!this.activity.isPortraitMode())
			this.activity.pageList = this.activity.buildPageList(PdfReaderActivity.document);
		this.activity.refreshPages();
	}
}
