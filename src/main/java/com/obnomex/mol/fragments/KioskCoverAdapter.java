/*
 * Feeds a list of issues to the cover-flow base class and turns cover events into kiosk actions.
 * getCoverView binds a recycled CoverViewHolder to the issue at an index, starts its thumbnail
 * request and, for a running download, registers the holder for progress and shows the overlay. A
 * click on the selected cover opens, downloads or buys that issue depending on storage acceptance
 * and download state. A selection change refreshes the fragment's info panel and page indicator. A
 * null or empty list counts as no covers.
 */
package com.obnomex.mol.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.mol.MainActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.billing.MergedIssue;
import com.obnomex.uilib.CoverFlowAdapter;
import com.obnomex.util.TimeFormatter;
import com.obnomex.util.download.DownloadItem;
import com.obnomex.util.download.DownloadTask;
import com.obnomex.util.thumb.ThumbManager;
import com.newscope.epaper.waz.R;

import java.util.List;

final class KioskCoverAdapter extends CoverFlowAdapter {
	final KioskFragment fragment;

	private List<Issue> items;

	public KioskCoverAdapter(KioskFragment fragment, List<Issue> items) {
		super();
		this.fragment = fragment;
		this.items = items;
	}
	
	@Override
	public final View getCoverView(final int index, View v, final ViewGroup parentView) {
		CoverViewHolder holder;
		// First use of a view: inflate it and store a new holder in its tag; later calls reuse
		// that holder and only rebind it.
		if (v == null) {
			v = LayoutInflater.from(parentView.getContext()).inflate(R.layout.kiosk_cover, parentView, false);
			holder = new CoverViewHolder(fragment, this);
			holder.coverImage = (ImageView) v.findViewById(R.id.kioskCoverImg);
			holder.overlay = v.findViewById(R.id.kioskCoverOverlay);
			holder.progressBar = (ProgressBar) v.findViewById(R.id.kioskCoverProgressBar);
			holder.progressText = (TextView) v.findViewById(R.id.kioskCoverProgressText);
			holder.cancelButton = v.findViewById(R.id.kioskDownloadCancelBtn);
			holder.cancelButton.setOnClickListener(holder);

			v.setTag(holder);
		} else holder = (CoverViewHolder) v.getTag();
		holder.position = index;

		holder.item = items.get(index);
		// The cover URL is requested with the PDF update time in milliseconds as a string; a
		// cached bitmap may come back at once, otherwise the holder's onThumbLoaded sets it.
		holder.imageRequest = ThumbManager.getInstance().load(holder.item.getCoverUrl(true), Long.toString(holder.item.getPdfUpdate().getTime()), holder);
		final android.graphics.Bitmap bmp = holder.imageRequest.getBitmap();
		if (bmp != null) holder.coverImage.setImageBitmap(bmp);
		// download is reassigned on each binding, and CoverViewHolder compares progress events
		// against it.
		holder.download = App.createDownload(holder.item);
		// states 1 and 2: download in progress
		if (holder.download.getState() == 1 || holder.download.getState() == 2) {
			final DownloadTask task = holder.download.getTask(true);
			task.addListener(holder);
			// Same 0..1000 progress scale as CoverViewHolder.onProgress.
			holder.progressText.setText(TimeFormatter.formatProgress(task.getProgress(), 1000));
			holder.progressBar.setMax(1000);
			holder.progressBar.setProgress(task.getProgress());
			holder.progressText.setVisibility(View.VISIBLE);
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.overlay.setVisibility(View.VISIBLE);
		} else holder.overlay.setVisibility(View.INVISIBLE);
		return v;
	}

	@Override
	protected final void onCoverClicked() {
		final Issue i = getSelectedIssue();

		if (App.get().getStorage().accepts(i)) {
			final DownloadItem download = App.createDownload(i);
			// State 3 means downloaded; changed merged issues go through dispatchAction instead of
			// opening directly.
			if (download.getState() == 3) {
				// open issue
				if (i instanceof MergedIssue && ((MergedIssue) i).isChanged()) {fragment.dispatchAction((MergedIssue) i, download);}
				else ((MainActivity) fragment.getActivity()).showIssue(i, 0, false);
			} else {
				// download issue
				if (App.get().downloadIssue(i)) fragment.coverFlow.post(new CoverScrollRunnable(this));
			}
		} else ((MainActivity) fragment.getActivity()).buyIssue(getSelectedIssue());
	}

	@Override
	public final void onCoverSelected(final int index) {
		fragment.updateInfo();
		// Keeps the page indicator in step with the cover flow.
		fragment.timeMachineHelper.select(index, false);
	}

	public final Issue getSelectedIssue() {
		// Returns null for a null or empty list; otherwise the base class's selected index must
		// lie within the list.
		return items == null || items.isEmpty() ? null : items.get(getSelectedIndex());
	}

	public final List<Issue> getItems() {
		
		return items;
	}


	@Override
	public final void onCoversShown() {
		KioskFragment.doNothing();
		
	}

	@Override
	public final int getCoverCount() {
		return items == null ? 0 : items.size();
	}

}
