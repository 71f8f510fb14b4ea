/*
 * Binds one issue to a reused grid cell: bind sets title, date, cover and selection background,
 * then shows the download state. Later download events keyed by the issue's display id and
 * thumbnail callbacks update the same cell. Because cells are reused, bind replaces issueKey and
 * imageRequest, and both callbacks ignore anything that does not match the current values.
 */
package com.obnomex.pdftest;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.newscope.epaper.waz.R;
import com.obnomex.events.EventListener;
import com.obnomex.events.Events;
import com.obnomex.p4p.App;
import com.obnomex.p4p.billing.MergedIssue;
import com.obnomex.util.TimeFormatter;
import com.obnomex.util.download.DownloadItem;
import com.obnomex.util.download.DownloadTask;
import com.obnomex.util.thumb.ThumbListener;
import com.obnomex.util.thumb.ThumbManager;
import com.obnomex.util.thumb.ThumbRequest;

/**
 * Cell of the issue grid: cover, title, date and download state of one issue. It listens for the
 * download events of its issue and for its cover thumbnail, and shows the selection of the delete
 * mode.
 */
final class IssueViewHolder implements EventListener, ThumbListener {
	final PageGridFragment fragment;
	final View view;
	ImageView coverImage;
	TextView titleText;
	TextView dateText;
	TextView stateText;

	MergedIssue issue;
	DownloadItem downloadState;
	String issueKey;
	ThumbRequest imageRequest;

	IssueViewHolder(PageGridFragment fragment, View view) {
		this.fragment = fragment;
		this.view = view;
		coverImage = (ImageView) view.findViewById(R.id.grid_item_cover);
		titleText = (TextView) view.findViewById(R.id.grid_item_title);
		dateText = (TextView) view.findViewById(R.id.grid_item_date);
		stateText = (TextView) view.findViewById(R.id.grid_item_state);
	}

	/**
	 * Shows the state: 0 not loaded, 1/2 loading or queued (loaded / total size), 3 loaded (or
	 * changed on the server, so a tap loads it again).
	 */
	private void updateState(DownloadItem state) {
		downloadState = state;
		// Any state other than 0 to 3 leaves the previous text in place.
		switch (downloadState.getState()) {
		case 0:
			stateText.setText(R.string.pdftest_state_download);
			break;
		case 1:
		case 2:
			DownloadTask task = downloadState.getTask();
			// A download without a task yet counts as progress 0.
			int progress = task == null ? 0 : task.getProgress();
			long total = downloadState.getTotalSize();
			if (total > 0) {
				// Progress counts in thousandths, so the loaded part is total * progress / 1000;
				// e.g. a total of 20,000,000 at progress 250 gives 5,000,000. The product is a
				// long because total is one.
				stateText.setText(String.format(fragment.pageFormat, TimeFormatter.formatSize(total * progress / 1000), TimeFormatter.formatSize(total)));
			}
			else {
				// Split issues have no size in the list.
				stateText.setText(TimeFormatter.formatProgress(progress, 1000));
			}
			break;
		case 3:
			stateText.setText(issue.isChanged() ? R.string.pdftest_state_update : R.string.pdftest_state_read);
			break;
		}
	}

	final void bind(MergedIssue issue) {
		this.issue = issue;
		// The display id is the event key of the issue's download item.
		this.issueKey = this.issue.getDisplayId();
		Events.post(this.issueKey, this);

		titleText.setText(this.issue.getName());
		dateText.setText(PageGridFragment.dateFormat.format(this.issue.getReleaseDate()));

		// The pdf update time goes with the cover url, so a changed pdf gets a new thumbnail.
		imageRequest = ThumbManager.getInstance().load(this.issue.getCoverUrl(false), Long.toString(this.issue.getPdfUpdate().getTime()), this);
		Bitmap bmp = imageRequest.getBitmap();
		// Cleared when missing, so a reused cell does not show the previous cover.
		coverImage.setImageBitmap(bmp);

		// Only in selection mode does a selected issue get the highlight. Otherwise the background
		// is reset to transparent, which also clears a highlight the reused cell still had.
		boolean selected = fragment.selectionController.isSelectionMode() && fragment.selectionController.isSelected(this.issue);
		view.setBackgroundColor(selected ? fragment.getResources().getColor(R.color.pdftest_selected) : Color.TRANSPARENT);

		// The state text is set right away from the item App.createDownload returns for this
		// issue, not left to the next event.
		updateState(App.createDownload(issue));
	}

	@Override
	public boolean onThumbLoaded(ThumbRequest request) {
		// A reused cell may get the callback of an older request; only the latest sets the cover.
		if (imageRequest == request) {
			Bitmap bmp = imageRequest.getBitmap();
			// A null bitmap leaves the current image in place.
			if (bmp != null) {
				coverImage.setImageBitmap(bmp);
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onEvent(String event, Object data) {
		if (event.equals(issueKey)) {
			updateState((DownloadItem) data);
			return true;
		}
		return false;
	}
}
