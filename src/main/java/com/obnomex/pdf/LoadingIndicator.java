/*
 * Shows a progress bar with a "current / max" label in two places, a primary view and a view
 * looked up by the overlay id, and keeps at most one of them visible. setProgress updates both
 * copies, then updateVisibility picks which one shows from the busy flag and whether the overlay
 * is shown. hide clears the busy flag and hides both.
 */
package com.obnomex.pdf;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.newscope.epaper.waz.R;

public final class LoadingIndicator
{
	/**
	 * True while progress is below its maximum; updateVisibility hides both views when it is
	 * false.
	 */
	private boolean busy;
	final PdfReaderActivity activity;
	private View primaryView;
	private ProgressBar primaryBar;
	private TextView primaryLabel;
	private View secondaryView;
	private ProgressBar secondaryBar;
	private TextView secondaryLabel;

	
	public LoadingIndicator(PdfReaderActivity activity, int primary, int overlay)
	{
		super();
		this.activity = activity;
		this.busy = false;
		primaryView = activity.findViewById(primary);
		if(primaryView != null)
		{
			primaryBar = (ProgressBar) primaryView.findViewById(R.id.progress_bar);
			primaryLabel = (TextView) primaryView.findViewById(R.id.progress_text);
		}
		secondaryView = activity.findViewById(overlay);
		if(secondaryView != null)
		{
			secondaryBar = (ProgressBar) secondaryView.findViewById(R.id.progress_bar);
			secondaryLabel = (TextView) secondaryView.findViewById(R.id.progress_text);
		}
	}

	
	public void hide()
	{
		this.busy = false;
		if(primaryView != null)
			primaryView.setVisibility(View.GONE);
		if(secondaryView != null)
			secondaryView.setVisibility(View.GONE);
	}
	
	
	public void setProgress(int aMax, int aCurrent)
	{
		this.busy = aCurrent < aMax;
		
		// Unlike hide and updateVisibility, this assumes both views and their bars and labels were
		// found.
		primaryBar.setMax(aMax);
		primaryBar.setProgress(aCurrent);
		
		secondaryBar.setMax(aMax);
		secondaryBar.setProgress(aCurrent);
		
		// For example, max 10 and current 4 gives "4 / 10" and keeps busy set; current 10 clears
		// busy and hides both views.
		String aText = aCurrent + " / " + aMax;
		primaryLabel.setText(aText);
		secondaryLabel.setText(aText);
		updateVisibility(activity.isOverlayShown());
	}

	
	public void updateVisibility(boolean animate)
	{
		if(!this.busy)
		{
			if(this.primaryView != null)
				this.primaryView.setVisibility(View.GONE);
			if(this.secondaryView != null)
				this.secondaryView.setVisibility(View.GONE);
		}
		else if(animate)
		{
			// While busy, the overlay copy shows when animate is true (setProgress passes whether
			// the overlay is shown), otherwise the primary copy.
			if(this.primaryView != null)
				this.primaryView.setVisibility(View.GONE);
			if(this.secondaryView != null)
				this.secondaryView.setVisibility(View.VISIBLE);
		}
		else
		{
			if(this.primaryView != null)
				this.primaryView.setVisibility(View.VISIBLE);
			if(this.secondaryView != null)
				this.secondaryView.setVisibility(View.GONE);
		}
	}
}
