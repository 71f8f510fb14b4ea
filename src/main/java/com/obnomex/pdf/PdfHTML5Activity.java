/*
 * Shows a local HTML5 article full screen in a WebView. launchHtml passes the article file as a
 * file URI in EXTRA_URI. onCreate reads the URI, derives baseUrl, and finishes at once when the
 * URI is missing. onStart configures the WebView and loads the URI every time the activity becomes
 * visible, and onStop clears the view and the in-memory cache.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.newscope.epaper.waz.R;

public class PdfHTML5Activity extends PdfReaderBaseActivity
{
    public static final String TAG = PdfHTML5Activity.class.getSimpleName();
    private WebView webView;
    ProgressBar progressBar;
    private String articleUri = null;
    String baseUrl = "";

    WebChromeClient chromeClient = new HtmlChromeClient(this);
    private WebViewClient webViewClient = new HtmlWebViewClient(this);

    /**
     * Launches the HTML5 native viewer for the given HTML article
     * 
     * @param activity - the current activity.
     * @param article - any article of type Html5Object
     * @return true if the native viewer was actually launched.
     */
    public static boolean launchHtml(Activity activity, com.obnomex.p4p.media.Html5Object article)
    {
        // Returns false when PdfConstants has no HTML activity configured or any step throws; the
        // throwable is only logged.
        boolean htmlActivityLaunched = false;
        try
            {
            Class<?> htmlActivity = PdfConstants.getInstance().htmlActivity;

            if (htmlActivity != null)
                {
                Uri localAppPath = Uri.fromFile(article.getFile());

                if (localAppPath != null)
                    {
                    Intent intent = new Intent(activity, htmlActivity);
                    intent.putExtra("EXTRA_URI", localAppPath.toString());
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.overlay_open_enter, 0);
                    htmlActivityLaunched = true;
                    }
                }
            }
        catch (Throwable t)
            {
            Log.e(TAG, "Error launching article", t);
            }
        return htmlActivityLaunched;
    }

    public void closeActivity(View btn)
    {
        finish();
        overridePendingTransition(0,
                R.anim.overlay_close_exit);
    }

    @Override
    public void onBackPressed()
    {
        closeActivity(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
            {
            articleUri = getIntent().getStringExtra("EXTRA_URI");
            }
        catch (Throwable t)
            {}
        try
            {
            Uri uri = Uri.parse(articleUri);
            baseUrl = articleUri.substring(0, articleUri.lastIndexOf(uri.getLastPathSegment()));
            }
        catch (Throwable t)
            {}

        // Without a URI the activity finishes before any layout is set, so webView stays null.
        if (articleUri == null)
            {
            finish();
            }
        else
            {
            setContentView(R.layout.pdf_html5);
            webView = (WebView) findViewById(R.id.html5_web_view);
            }

    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Runs on every start, so the settings are reapplied and the page reloads each time the
        // activity comes back to the foreground.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);

        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);

        // Built-in zoom ends up enabled. On API 11 and later the on-screen zoom buttons are
        // hidden, leaving pinch zoom.
        webView.getSettings().setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
            webView.getSettings().setDisplayZoomControls(false);
            }

        progressBar = (ProgressBar) findViewById(R.id.html5_progress);

        webView.loadUrl(articleUri);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        webView.clearView();
        // Passing false clears only the in-memory cache and keeps the files cached on disk.
        webView.clearCache(false);
    }
}
