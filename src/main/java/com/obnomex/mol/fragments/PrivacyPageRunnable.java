/*
 * Loads the cached privacy HTML into the info dialog's web view, or the bundled asset page when no
 * cached text exists.
 */
package com.obnomex.mol.fragments;

final class PrivacyPageRunnable implements Runnable {
	final InfoDialogFragment fragment;
	PrivacyPageRunnable(InfoDialogFragment fragment, String data) {
		super();
		this.fragment = fragment;
		this.data = data;
	}

	final String data;
	
	@Override
	public final void run() {
		if(data == null) fragment.webView.loadUrl("file:///android_asset/privacy.html");
		else fragment.webView.loadData(data, "text/html; charset=UTF-8", null);
	}
}
