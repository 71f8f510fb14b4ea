/*
 * Posted to the UI thread once every pending file of a thumbnail batch is saved; it redraws the
 * activity's overlay if one exists.
 */
package com.obnomex.pdf;

final class BatchCompleteRunnable implements Runnable
{
	final ThumbnailBatchSaver batch;
	
	
	BatchCompleteRunnable(ThumbnailBatchSaver batch)
	{
		this.batch = batch;
	}
	
	
	@Override
	public final void run()
	{
		if(this.batch.activity.overlay != null)
			this.batch.activity.overlay.refresh();
	}
}
