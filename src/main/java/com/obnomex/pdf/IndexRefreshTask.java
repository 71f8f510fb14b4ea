/*
 * Tells the grid adapter its data changed, so cells redraw and re-check which pages can open;
 * nothing happens before the adapter exists.
 */
package com.obnomex.pdf;

/**
 * Runs on the UI thread after more pages of a split document arrived, redrawing the index grid.
 */
final class IndexRefreshTask implements Runnable
{
	final PdfIndexActivity activity;
	
	
	IndexRefreshTask(PdfIndexActivity activity)
	{
		this.activity = activity;
	}
	
	
	@Override
	public final void run()
	{
		if(this.activity.adapter != null)
			this.activity.adapter.notifyDataSetChanged();
	}
}
