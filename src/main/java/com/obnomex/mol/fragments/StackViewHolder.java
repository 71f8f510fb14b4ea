/*
 * Renders one stack tile of the library grid. A stack of one issue behaves like an issue row: it
 * listens for download events under the issue's display id and shows progress, download and cancel
 * controls through updateState. A stack of several issues shows a stacked frame, hides the
 * download overlay, and shows or hides a cover overlay based on IssueStack.downloading. In both
 * cases the title uses the first issue's catalog name, and the cover, date and size come from the
 * first issue.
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

final class StackViewHolder implements View.OnClickListener, EventListener, ThumbListener
{
	final LibraryFragment fragment;
	/**
	 * Recomputed on every bind from the stack size.
	 */
	boolean singleIssue;
	ImageView coverImage;
	TextView titleText;
	TextView dateText;
	TextView sizeText;
	TextView progressText;
	
	View imageFrame;
	
	ProgressBar progressBar;
	
	View stackOverlayCover;
	View overlay;
	View updateLabel;
	TextView downloadButton;
	View cancelButton;
	
	MergedIssue issue;
	String issueKey;
	ThumbRequest imageRequest;	
	IssueStack stack;
	
	public StackViewHolder(LibraryFragment fragment, View view)
	{
		this.fragment = fragment;
		this.singleIssue = false;
		coverImage = (ImageView)view.findViewById(R.id.libraryStackImg);
		titleText = (TextView) view.findViewById(R.id.libraryStackTitleText);
		dateText = (TextView) view.findViewById(R.id.libraryStackDateText);
		sizeText = (TextView) view.findViewById(R.id.libraryStackSizeText);		
		stackOverlayCover = view.findViewById(R.id.libraryStackOverlayCover);		
		overlay = view.findViewById(R.id.libraryMagOverlay);
		imageFrame = view.findViewById(R.id.libraryStackImageFrame);
		updateLabel = view.findViewById(R.id.libraryMagItemUpdateLabel);
		progressText = (TextView) view.findViewById(R.id.libraryMagProgressText);
		progressBar = (ProgressBar) view.findViewById(R.id.libraryMagProgressBar);		
		downloadButton = (TextView)view.findViewById(R.id.libraryMagDownloadBtn);		
		
		cancelButton = view.findViewById(R.id.libraryMagDownloadCancelBtn);
		cancelButton.setOnClickListener(this);					
	}
		
	DownloadItem downloadState;
	private void updateState(DownloadItem state)
	{
		downloadState = state;
		// Unlike MagItemViewHolder, views are hidden with INVISIBLE, so the tile keeps its
		// measured layout in every state.
		updateLabel.setVisibility(View.INVISIBLE);		
		cancelButton.setVisibility(View.GONE);
		// 0: not loaded, 1/2: queued or loading, 3: loaded
		switch(downloadState.getState())
		{
		case 0:
			progressText.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			overlay.setVisibility(View.VISIBLE);
			downloadButton.setVisibility(View.VISIBLE);
			break;
		case 1:
		case 2:
			// No task yet shows an empty bar. With a task, a progress of 250 on the 0 to 1000
			// scale shows a quarter-full bar and matching text.
			DownloadTask pdfTask = downloadState.getTask();
			if(pdfTask == null)
			{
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
			downloadButton.setVisibility(View.INVISIBLE);			
			break;
		case 3:
			downloadButton.setVisibility(View.INVISIBLE);
			progressText.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			overlay.setVisibility(View.INVISIBLE);				
			break;
		}		
	}
	
	public final void bind(IssueStack stack)
	{				
		this.stack = stack;
		// Only single issues register for download events; a multi issue stack drops the old
		// issueKey, so events of a previous bind of this holder no longer reach the tile.
		singleIssue = this.stack.issues.size() == 1;
		if(singleIssue)
		{
			imageFrame.setBackgroundResource(R.drawable.library_issue_bg);			
			// The holder may have shown a multi-issue stack before, where overlay and
			// stackOverlayCover had the opposite visibility, so both are set again here.
			overlay.setVisibility(View.VISIBLE);
			stackOverlayCover.setVisibility(View.INVISIBLE);
			issue = this.stack.getFirstIssue();					
			issueKey = issue.getDisplayId();
			sizeText.setVisibility(View.VISIBLE);
			Events.post(this.issueKey, this);			
			// The download item is read directly, so the tile is correct before any event arrives.
			updateState(App.getInstance().createDownload(issue));
		}
		else 
		{
			imageFrame.setBackgroundResource(R.drawable.library_stack_bg);
			issueKey = null;
			// The flag is recomputed here rather than taken from the last regroup, so it reflects
			// downloads that finished since then.
			this.stack.updateDownloading();
			overlay.setVisibility(View.INVISIBLE);
			// The cover overlay is hidden when any issue in the stack is in state 3, and shown
			// otherwise.
			stackOverlayCover.setVisibility(stack.downloading ? View.INVISIBLE : View.VISIBLE);
			// A later single issue bind shows it again.
			sizeText.setVisibility(View.INVISIBLE);
			// updateState is not called for stacks of several issues, so cancel is hidden here and
			// downloadState keeps whatever an earlier single-issue bind set.
			cancelButton.setVisibility(View.GONE);
		}		
		
		// The title uses the catalog name, not the issue name as MagItemViewHolder does.
		titleText.setText(stack.getFirstIssue().getCatalog().getName());
		dateText.setText(MolBaseFragment.weekdayDateFormat.format(stack.getFirstIssue().getReleaseDate()));
		// The size text is set for multi-issue stacks too, but stays hidden there.
		sizeText.setText(TimeFormatter.formatSize(stack.getFirstIssue().getPdfSize()));
				
		// The cover request is replaced on each bind. onThumbLoaded compares against it, so a late
		// result for an earlier stack is not drawn.
		imageRequest = ThumbManager.getInstance().load(this.stack.getFirstIssue().getCoverUrl(false), 
				Long.toString(this.stack.getFirstIssue().getPdfUpdate().getTime()), this);
		Bitmap bmp = imageRequest.getBitmap();
		if(bmp == null)
		{
			coverImage.setImageBitmap(null);					
		}
		else 
		{
			coverImage.setImageBitmap(bmp);
		}
	}

	@Override
	public boolean onThumbLoaded(ThumbRequest request) 
	{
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
		// issueKey is null for multi-issue stacks, so equals returns false and every event is
		// declined.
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
			// Unlike MagItemViewHolder, the overlay is left as it is; the loading state had
			// already made it visible.
			DownloadTask task = downloadState.getTask(true);
			task.abort();
			
			progressText.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			downloadButton.setVisibility(View.VISIBLE);
		}
	}		
}
