/*
 * Mirrors WebView load progress in the activity's progress bar, when the layout has one.
 */
package com.obnomex.pdf;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows the loading progress of the HTML5 viewer in its progress bar.
 */
final class HtmlChromeClient extends WebChromeClient
{
	final PdfHTML5Activity activity;
	
	
	HtmlChromeClient(PdfHTML5Activity activity)
	{
		this.activity = activity;
	}
	
	
	@Override
	public final void onProgressChanged(WebView view, int newProgress)
	{
		if(this.activity.progressBar != null)
		{
			this.activity.progressBar.setProgress(newProgress);
			// Shown below 100 and hidden at 100: 40 shows the bar at 40, and 100 hides it.
			this.activity.progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
		}
	}
}
