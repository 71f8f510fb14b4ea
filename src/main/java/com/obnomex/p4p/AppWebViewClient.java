/*
 * Lets the app decide first whether to take over a URL; if App.shouldOverrideUrl declines, the
 * default WebViewClient decision applies.
 */
package com.obnomex.p4p;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AppWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return App.getInstance().shouldOverrideUrl(view, url) || super.shouldOverrideUrlLoading(view, url);
	}
}
