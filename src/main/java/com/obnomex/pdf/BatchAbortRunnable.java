/*
 * Posted to the UI thread when a thumbnail batch save fails; it redraws the activity's overlay if
 * one exists.
 */
package com.obnomex.pdf;

final class BatchAbortRunnable implements Runnable
{
	final ThumbnailBatchSaver batch;
	
	
	BatchAbortRunnable(ThumbnailBatchSaver batch)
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
