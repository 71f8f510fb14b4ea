/*
 * Keeps one issue row of a stack's detail list in step with that issue's cover image and download
 * state. bind fills title, date and size, asks ThumbManager for the cover and shows it if it is
 * already available, and passes the issue's display id and this holder to Events. onEvent then
 * applies DownloadItem updates whose event name equals that id, and onThumbLoaded applies the
 * cover once the pending request finishes. updateState maps the download state to the visibility
 * of the progress, overlay and button views, and the cancel button aborts the running task.
 */
package com.obnomex.mol.fragments;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.events.EventListener;
import com.obnomex.events.Events;
import com.obnomex.mol.MolBaseFragment;
import com.obnomex.p4p.App;
import com.obnomex.p4p.billing.MergedIssue;
import com.obnomex.util.TimeFormatter;
import com.obnomex.util.download.DownloadItem;
import com.obnomex.util.download.DownloadTask;
import com.obnomex.util.thumb.ThumbListener;
import com.obnomex.util.thumb.ThumbManager;
import com.obnomex.util.thumb.ThumbRequest;
import com.newscope.epaper.waz.R;

final class MagItemViewHolder implements View.OnClickListener, EventListener, ThumbListener
{
	final LibraryFragment fragment;
	ImageView coverImage;
	TextView titleText;
	TextView dateText;
	TextView sizeText;
	TextView progressText;
	
	ProgressBar progressBar;
	
	View overlay;
	View updateLabel;
	TextView downloadButton;
	View cancelButton;
	
	MergedIssue issue;
	String issueKey;
	ThumbRequest imageRequest;
	
	MagItemViewHolder(LibraryFragment fragment, View view)
	{
		this.fragment = fragment;
		coverImage = (ImageView)view.findViewById(R.id.libraryMagImg);
		titleText = (TextView) view.findViewById(R.id.libraryMagTitleText);
		dateText = (TextView) view.findViewById(R.id.libraryMagDateText);
		sizeText = (TextView) view.findViewById(R.id.libraryMagSizeText);
		overlay = view.findViewById(R.id.libraryMagOverlay);
		updateLabel = view.findViewById(R.id.libraryMagItemUpdateLabel);
		progressText = (TextView) view.findViewById(R.id.libraryMagProgressText);
		progressBar = (ProgressBar) view.findViewById(R.id.libraryMagProgressBar);		
		downloadButton = (TextView)view.findViewById(R.id.libraryMagDownloadBtn);		
		
		cancelButton = view.findViewById(R.id.libraryMagDownloadCancelBtn);
		cancelButton.setOnClickListener(this);		
	}
		
	/**
	 * Set by every updateState call and read by onClick to reach the task to abort.
	 */
	DownloadItem downloadState;
	private void updateState(DownloadItem state)
	{
		downloadState = state;
		// Each call first hides the update label and the cancel button, so only the state 1/2
		// branch needs to show cancel again. States outside 0 to 3 leave the other views as they
		// were.
		updateLabel.setVisibility(View.GONE);		
		cancelButton.setVisibility(View.GONE);
		// 0: not loaded, 1/2: queued or loading, 3: loaded
		switch(downloadState.getState())
		{
		case 0:
			progressText.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			overlay.setVisibility(View.VISIBLE);
			downloadButton.setVisibility(View.VISIBLE);
			break;
		case 1:
		case 2:
			DownloadTask pdfTask = downloadState.getTask();
			if(pdfTask == null)
			{
				// Without a task the bar shows empty on the 0 to 1000 scale. With a task, a
				// progress of 500 fills half the bar.
				progressText.setText(TimeFormatter.formatProgress(0, 1000));
    			progressBar.setMax(1000);
    			progressBar.setProgress(0);							
			}
			else
			{
				progressText.setText(TimeFormatter.formatProgress(pdfTask.getProgress(), 1000));
    			progressBar.setMax(1000);
    			progressBar.setProgress(pdfTask.getProgress());
			}
			progressText.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.invalidate();
			cancelButton.setVisibility(View.VISIBLE);
			overlay.setVisibility(View.VISIBLE);
			downloadButton.setVisibility(View.GONE);			
			break;
		case 3:
			downloadButton.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			// INVISIBLE rather than GONE keeps the overlay's space in the layout.
			overlay.setVisibility(View.INVISIBLE);				
			break;
		}		
	}
	
	final void bind(MergedIssue issue)
	{				
		this.issue = issue;						
		this.issueKey = this.issue.getDisplayId();
		// The key is stored before posting so onEvent can match events for this issue. On a reused
		// row the key is replaced, so events for the previously bound issue no longer match.
		Events.post(this.issueKey, this);
		
		titleText.setText(this.issue.getName());
		dateText.setText(MolBaseFragment.weekdayDateFormat.format(this.issue.getReleaseDate()));
		sizeText.setText(TimeFormatter.formatSize(this.issue.getPdfSize()));
		
		// The PDF update time is passed along with the cover URL as a decimal millisecond string.
		imageRequest = ThumbManager.getInstance().load(this.issue.getCoverUrl(false), Long.toString(this.issue.getPdfUpdate().getTime()), this);
		Bitmap bmp = imageRequest.getBitmap();
		// A null bitmap clears the view, so a reused row does not keep the previous issue's cover
		// until onThumbLoaded delivers the new one.
		if(bmp == null)
		{
			coverImage.setImageBitmap(null);					
		}
		else 
		{
			coverImage.setImageBitmap(bmp);
		}
		updateState(App.getInstance().createDownload(issue));
	}

	@Override
	public boolean onThumbLoaded(ThumbRequest request) 
	{
		// The identity check drops results of requests from an earlier bind of this holder. The
		// method returns true only for the current request.
		if(imageRequest == request)
		{
			Bitmap bmp = imageRequest.getBitmap();
			if(bmp != null)
			{
				coverImage.setImageBitmap(bmp);							
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onEvent(String event, Object data) 
	{
		if(event.equals(issueKey))
		{
			updateState((DownloadItem)data);
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) 
	{
		if(v == cancelButton)
		{
			// Here the task comes from getTask(true), unlike getTask() in updateState. After the
			// abort the views switch straight back to the not-loaded look, without waiting for a
			// state event.
			DownloadTask task = downloadState.getTask(true);
			task.abort();
			
			progressText.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			overlay.setVisibility(View.VISIBLE);
			downloadButton.setVisibility(View.VISIBLE);
		}
	}		
}
