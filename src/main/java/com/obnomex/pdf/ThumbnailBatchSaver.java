/*
 * Saves PNG thumbnails for a set of pages into download-source placeholder files and reports when
 * the batch ends. The constructor asks the page cache to render each page whose placeholder has a
 * file, and records that file as pending. onFileSaved removes each finished file and posts the
 * completion runnable once none remain. A null file aborts the batch and posts the abort runnable
 * instead.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;

import com.obnomex.p4p.cache.CacheItem;
import com.obnomex.pdf.engine.PdfPage;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class ThumbnailBatchSaver implements FileSaveCallback
{
	final PdfReaderActivity activity;
	int[] pageIndices;

	List<File> pendingFiles;
	String namePrefix;
	
	
	public ThumbnailBatchSaver(PdfReaderActivity activity, int[] pages)
	{
		super();
		this.activity = activity;
		this.pendingFiles = new ArrayList<File>();
		this.namePrefix = "";
		this.pageIndices = pages;
		
		for(int i=0; i<pages.length; i++)
		{
			// Stops if an abort has already cleared the pending list.
			if(this.pendingFiles == null)
				break;
			PdfPage aPage = PdfReaderActivity.getPages()[pages[i]];
			// The placeholder uses the page's first index, while the render call gets the entry
			// from the pages argument.
			int pageIdx = aPage.getPageIndices()[0];
			CacheItem aCacheTarget = PdfReaderActivity.downloadSource.createPlaceholder(null, pageIdx);
			if(aCacheTarget != null && aCacheTarget.getFile() != null)
			{
				File aTargetFile = aCacheTarget.getFile();
				this.pendingFiles.add(aTargetFile);
				PdfReaderActivity.getPageCache().renderPageToFile(this.pageIndices[i],
										 aPage.isWide()? activity.sizeB : activity.sizeA,
										 activity.sizeC, 
										 aTargetFile,
										 Bitmap.CompressFormat.PNG, 100, this);
			}
		}
	}
	
	
	@Override
	public synchronized void onFileSaved(File file)
	{
		// A null file is treated as a failure of the whole batch.
		if(file == null)
		{
			this.activity.dismissProgress();
			this.activity.runOnUiThread(new BatchAbortRunnable(this));
			// After an abort both lists are null, so any later success callback is ignored.
			this.pendingFiles = null;
			this.pageIndices = null;
		}
		else if(this.pendingFiles != null)
		{
			Iterator<File> aIterator = this.pendingFiles.iterator();
			while(aIterator.hasNext())
			{
				// Removes every equal entry, so duplicate targets all count as done.
				if(file.equals(aIterator.next()))
					aIterator.remove();
			}
			if(this.pendingFiles.isEmpty())
			{
				this.activity.dismissProgress();
				this.activity.runOnUiThread(new BatchCompleteRunnable(this));
			}
		}
	}
}
