package com.obnomex.p4p;

import android.content.Context;
import android.webkit.WebView;

// opens http urls in the in-app browser unless a filter or the default handling consumes them
public final class UrlInterceptClient extends AppWebViewClient {

		protected boolean openExternal;
		protected String title;
		protected UrlFilter filter;

		public UrlInterceptClient(String title, boolean openExternal) {
			this.title = title;
			this.openExternal = openExternal;
		}

		public final void setFilter(UrlFilter filter) {
			this.filter = filter;
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {

			// check for custom filter match
			boolean consumed = this.filter != null && this.filter.accept(url);
			if (consumed) return true;

			// de-reference if any default override applies
			if (super.shouldOverrideUrlLoading(view, url)) return true;

			// consume on HTTP urls
			if (url.startsWith("http")) {

				// open inapp browser activity
				Context context = App.getInstance().getActivity();
				if (context == null) context = view.getContext();
				InappBrowserActivity.launch(context, url, this.title, this.openExternal);
				return true;
			}

			// Returning false lets the web view load other schemes itself.
			return false;
		}
	}
