package com.obnomex.p4p;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;

import com.obnomex.resources.Strings;

import java.util.HashMap;
import java.util.Stack;

/**
 * Records followed URLs in a stack and page titles by URL, and drives the activity's progress bar
 * and title.
 */
final class HistoryWebViewClient extends AppWebViewClient {

	// web view client that records the visited urls

	final InappBrowserActivity activity;

	HistoryWebViewClient(InappBrowserActivity activity) {
		this.activity = activity;
	}

	// add url to local history on override
	private Stack<String> history = new Stack<String>();
	private HashMap<String,String> titles = new HashMap<String,String>();

	// check whether we have history still
	public final synchronized boolean hasHistory() {
		return !history.isEmpty();
	}

	@Override
	public final void onPageFinished(WebView view, String url) {

		// hide progress bar and set correct title
		activity.progressBar.setVisibility(View.INVISIBLE);
		// Page titles are shown and recorded only when the activity has no fixed title.
		if (activity.title == null) {
			activity.titleView.setText(view.getTitle());
			titles.put(url, view.getTitle());
		}
	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		activity.progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

		// display error message
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// A null description falls back to the generic unknown-error text.
		String message = description == null ? activity.getString(Strings.unknownError) : description;
		builder.setMessage(activity.getString(Strings.errorMessage, message))
				.setCancelable(false)
				.setNeutralButton(activity.getString(Strings.close), new NoOpClickListener(this));
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {

		// check that we did not just push this
		synchronized (history) {

			// A URL equal to the top of the stack is not pushed again, which avoids duplicates
			// when the same link is followed twice.
			if (!history.empty() && history.peek().equals(url)) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			// record with history
			history.push(url);
		}
		activity.runOnUiThread(new BrowserActionRunnable(activity));

		return super.shouldOverrideUrlLoading(view, url);
	}
}
