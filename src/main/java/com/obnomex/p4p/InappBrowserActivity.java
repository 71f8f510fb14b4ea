/*
 * Displays a URL or inline HTML in a WebView inside an activity with a title bar and open and
 * close animations. launch packs the URL, an optional title and a zoom flag into extras that
 * onCreate reads; when no URL is given, the HTML in EXTRA_DATA is loaded. The static browserClass
 * decides which class launch starts and ensureDeclared checks, and setBrowserClass can replace it
 * with a subclass. onStart and onStop report to GlobalAppMonitor, so an open browser counts as an
 * active component.
 */
package com.obnomex.p4p;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.resources.Anim;
import com.obnomex.resources.Id;
import com.obnomex.resources.Layout;
import com.obnomex.util.ManifestUtils;

@SuppressLint("SetJavaScriptEnabled")
public class InappBrowserActivity extends Activity {
	private WebView webView;
	private String currentUrl = null;//url entered/loaded initially
	String title = null;
	TextView titleView;
	ProgressBar progressBar;
	
	HistoryWebViewClient webClient;
	
	/**
	 * Shared by all callers; setBrowserClass changes it for every later launch and manifest check.
	 */
	private static Class<?> browserClass = InappBrowserActivity.class;
	
	public InappBrowserActivity() {
		super();

		webClient = new HistoryWebViewClient(this);
	}
	
	public static UrlInterceptClient setupWebViewClient(WebView webView, String hostName,  boolean externalOnly) {
		UrlInterceptClient c = new UrlInterceptClient(null, true);

		webView.setWebViewClient(c);
		return c; 
	}
	
	/**
	 * Throws IllegalStateException when the current browserClass is not declared in the manifest.
	 */
	public static void ensureDeclared(Context c) {
		if( !ManifestUtils.isActivityDeclared(c, browserClass) ) {
			throw new IllegalStateException("\n\nInappBrowserActivity NOT declared in Manifest, copy from P4PLib Manifest..\n\n");
		}
	}
	
	public static void launch(Context c, String url, String title, boolean zoomEnabled) {
		// The intent is built from the application context; callers that are not an Activity get a new task.
		Intent i = new Intent( c.getApplicationContext(), browserClass );
		i.putExtra("EXTRA_URL", url);
		if( title != null ) 
			i.putExtra("EXTRA_TITLE", title);
				
		i.putExtra("EXTRA_ZOOM_ALLOWED", zoomEnabled );
		if( !(c instanceof Activity) )
			i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		
		c.startActivity( i );
		// Only an Activity caller can override the opening transition.
		if( c instanceof Activity ) {
			((Activity)c).overridePendingTransition( Anim.browserOpen, 0 );
		}
	}

	public static void setBrowserClass(Class<? extends InappBrowserActivity> clazz) {
		browserClass = clazz;
	}
	
	public void closeActivity(View v) {
		// Loading stops before the activity finishes, and the close animation replaces the default
		// exit transition.
		webView.stopLoading();
		finish();
		overridePendingTransition(0, Anim.browserClose);
	}
	
	@Override
	public void onBackPressed() {
		// Back closes the browser rather than going back through the page history.
		closeActivity(null);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Layout.inappBrowser);
		
		webView = (WebView) findViewById(Id.webView);		
		webView.setWebViewClient(webClient);
		webView.getSettings().setJavaScriptEnabled(true);
		
		int ver = Build.VERSION.SDK_INT;

		// Zoom is allowed unless the caller passed false.
		webView.getSettings().setBuiltInZoomControls( getIntent().getBooleanExtra("EXTRA_ZOOM_ALLOWED", true) );		
		
		// From Honeycomb on, the on-screen zoom buttons are hidden while pinch zoom stays as set
		// above.
		if(ver >= Build.VERSION_CODES.HONEYCOMB){
			webView.getSettings().setDisplayZoomControls(false);
		}		
		
		progressBar = (ProgressBar) findViewById(Id.progressBar);
		titleView = ((TextView) (findViewById(Id.titleText)));

		if (getIntent().hasExtra("EXTRA_TITLE")) {
			title = getIntent().getStringExtra("EXTRA_TITLE");
		}

		// Without an EXTRA_TITLE the title stays null, which leaves the title view empty.
		titleView.setText(title);
		currentUrl = getIntent().getStringExtra("EXTRA_URL");
		if (currentUrl != null) {
			webView.loadUrl(currentUrl);
		} else {
			String html = getIntent().getStringExtra("EXTRA_DATA");
			webView.loadData(html, "text/html; charset=UTF-8", null);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		GlobalAppMonitor.notifyComponentStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		GlobalAppMonitor.notifyComponentStop(this);
	}
	
}
