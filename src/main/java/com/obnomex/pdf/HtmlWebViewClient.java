/*
 * Decides for each link whether the WebView loads it itself (false) or an outside app opens it
 * (true), and hides the progress bar when a page finishes.
 */
package com.obnomex.pdf;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the pages of the HTML5 piece (below its base URL) in the viewer and opens any other link
 * in the browser.
 */
final class HtmlWebViewClient extends WebViewClient
{
	final PdfHTML5Activity activity;
	
	
	HtmlWebViewClient(PdfHTML5Activity activity)
	{
		this.activity = activity;
	}
	
	
	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		if(url == null || url.startsWith(this.activity.baseUrl))
			return false;
		try
		{
			this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		catch(ActivityNotFoundException e)
		{
			// No app handles the link, so returning false lets the WebView load it instead of
			// dropping it.
			return false;
		}
		return true;
	}
	
	
	@Override
	public final void onPageFinished(WebView view, String url)
	{
		if(this.activity.progressBar != null)
			this.activity.progressBar.setVisibility(View.GONE);
	}
}
