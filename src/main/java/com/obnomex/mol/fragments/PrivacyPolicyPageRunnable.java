/*
 * Loads the bundled privacy policy asset page into the info dialog's web view, with no cached
 * variant.
 */
package com.obnomex.mol.fragments;

final class PrivacyPolicyPageRunnable implements Runnable {
	final InfoDialogFragment fragment;

	PrivacyPolicyPageRunnable(InfoDialogFragment fragment) {
		super();
		this.fragment = fragment;
	}
	
	@Override
	public final void run() {fragment.webView.loadUrl("file:///android_asset/privacy_policy.html");}
}
