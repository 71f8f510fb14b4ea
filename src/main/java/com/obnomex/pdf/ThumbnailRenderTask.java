/*
 * Stores one page bitmap as a thumbnail in the background, showing a progress message before and a
 * confirmation after. With logging enabled the bitmap goes to the cloud bookmarks. Otherwise it is
 * scaled down to fit sizeA by sizeC (sizeB by sizeC when wider than tall), keeping its aspect
 * ratio, and added to the download source under the page's first index.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.newscope.epaper.waz.R;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.cache.CacheItem;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarks;
import com.obnomex.pdf.engine.PdfPage;

final class ThumbnailRenderTask extends AsyncTask<Object, Object, Boolean>
{
	final PdfReaderActivity activity;
	Bitmap bitmap;
	int pageIndex;
	PdfPage page;
	
	
	public ThumbnailRenderTask(PdfReaderActivity activity, Bitmap bitmap, PdfPage page)
	{
		super();
		this.activity = activity;
		this.bitmap = bitmap;
		this.pageIndex = page.getPageIndices()[0];
		this.page = page;
	}

	
	private Boolean renderThumbnail()
	{
		if(AppConfig.loggingEnabled)
		{
			CloudBookmark aImage = CloudBookmarks.getInstance().create(this.bitmap, this.activity.getIssueId(), this.activity.getGroupId(), 
							                              this.activity.getReleaseDate(), this.page.getPageLabel());
			CloudBookmarks.prepare();
			return CloudBookmarks.add(aImage);
		}
		else if(PdfReaderActivity.downloadSource == null)
		{
			// Without a download source there is nowhere to store the image, so the task reports
			// failure.
			return Boolean.FALSE;
		}
		else
		{
			try
			{
				int aMaxW = this.activity.sizeA;
				int aMaxH = this.activity.sizeC;
				
				int aWidth = this.bitmap.getWidth();
				int aHeight = this.bitmap.getHeight();
				
				if(aWidth > aHeight)
					aMaxW = this.activity.sizeB;

				Bitmap finalImage = this.bitmap;
				// Images already within the bounds are stored at their own size.
				if(aWidth > aMaxW || aHeight > aMaxH)
				{
					float ratio = (float)aWidth/aHeight;
					// Example with bounds 200 by 300: a 600 by 900 bitmap has ratio 0.67, equal to
					// the bound ratio, so it becomes 200 by 300. A 400 by 1000 bitmap has ratio
					// 0.4, so the height rule gives 120 by 300. Integer division drops fractions.
					if(ratio >= (float)aMaxW/aMaxH)
					{	// resize based on width
						aHeight = aMaxW*aHeight/aWidth;
						aWidth = aMaxW;
						finalImage = Bitmap.createScaledBitmap(this.bitmap, aWidth, aHeight, true);
					}
					else
					{	// resize based on height
						aWidth = aWidth*aMaxH/aHeight;
						aHeight = aMaxH;
						finalImage = Bitmap.createScaledBitmap(this.bitmap, aWidth, aHeight, true);
					}
				}
				
				CacheItem aItem = PdfReaderActivity.downloadSource.addPage(finalImage, this.pageIndex);
				return aItem != null;
			}
			catch(Throwable t)
			{
				// Any error while scaling or storing becomes a failure.
				return Boolean.FALSE;
			}
		}
	}
	
	
	@Override
	protected Boolean doInBackground(Object... parameters)
	{
		return renderThumbnail();
	}

	
	@Override
	protected void onPostExecute(Boolean param)
	{
		this.activity.dismissProgress();
		// The saved message is shown only when saving succeeded.
		if(Boolean.TRUE.equals(param))
			this.activity.showMessageWithButton(0, R.string.thumbnail_saved, R.string.ok_button, null);
	}

	
	@Override
	protected void onPreExecute()
	{
		this.activity.showProgressMessage(R.string.thumbnail_saving);
	}
}
