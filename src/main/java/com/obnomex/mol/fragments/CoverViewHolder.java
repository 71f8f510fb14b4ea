/*
 * Holds the views of one recycled kiosk cover and reacts to that cover's download progress,
 * thumbnail loads and cancel clicks. KioskCoverAdapter fills the view fields and rebinds item,
 * position, download and imageRequest each time the view is reused. The progress and thumbnail
 * callbacks compare against the current download and imageRequest, so events left over from an
 * earlier binding are ignored. A change that alters the cover asks an adapter to refresh this
 * position.
 */
package com.obnomex.mol.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.p4p.billing.Issue;
import com.obnomex.util.TimeFormatter;
import com.obnomex.util.download.DownloadItem;
import com.obnomex.util.download.DownloadTask;
import com.obnomex.util.download.ProgressListener;
import com.obnomex.util.thumb.ThumbListener;
import com.obnomex.util.thumb.ThumbRequest;

final class CoverViewHolder implements View.OnClickListener, ProgressListener, ThumbListener {
	ImageView coverImage;
	View overlay;
	View cancelButton;
	ProgressBar progressBar;
	TextView progressText;

	Issue item;
	int position = 0;

	DownloadItem download;

	ThumbRequest imageRequest;
	final KioskFragment fragment;
	KioskCoverAdapter adapter;

	CoverViewHolder(KioskFragment fragment, KioskCoverAdapter coverAdapter) {
		this.fragment = fragment;
		this.position = 0;
		this.adapter = coverAdapter;
	}

	@Override
	public final void onFailed(final DownloadTask task) {
    try
    { overlay.setVisibility(View.INVISIBLE);
      fragment.adapter.refreshItem(position);
    }
    catch(Throwable t){}
	}

	@Override
	public final void onProgress(final DownloadTask task, final int value, final int max) {
    try
    { 
      // A holder stays registered on the tasks of its earlier bindings; this identity check drops
      // their events.
      if (task.getItem() == download) {
          // Progress runs on a 0..1000 scale: 400 shows the text, bar and overlay, while 1000
          // means finished and hides the overlay.
          if (value < 1000) {
              progressText.setText(TimeFormatter.formatProgress(value, 1000));
              progressText.setVisibility(View.VISIBLE);
              progressBar.setVisibility(View.VISIBLE);
              overlay.setVisibility(View.VISIBLE);
          } else overlay.setVisibility(View.INVISIBLE);
          progressBar.setMax(1000);
          progressBar.setProgress(task.getProgress());
          fragment.adapter.refreshItem(position);
          fragment.updateInfo();
      }		  
    }
    catch(Throwable t){}
	}

	@Override
	public final boolean onThumbLoaded(final ThumbRequest request) {
		if (imageRequest == request) {
			final android.graphics.Bitmap bitmap = imageRequest.getBitmap();
			if (bitmap != null) {
				coverImage.setImageBitmap(bitmap);
				adapter.refreshItem(position);
			}
			return true;
		}
		return false;
	}

	@Override
	public final void onClick(final View v) {
		if (v == cancelButton) {
			// The overlay is hidden at once rather than waiting for a failure or progress
			// callback.
			download.getTask(true).abort();
			overlay.setVisibility(View.INVISIBLE);
			fragment.adapter.refreshItem(position);
		}
	}

}
