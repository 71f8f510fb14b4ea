/*
 * Web view client for the message dialog. Links that the base AppWebViewClient does not handle are
 * opened as ACTION_VIEW intents started from the dialog. It returns true when the base handled the
 * link or an intent was started. It returns false, leaving the load to the web view, for a null
 * URL or when starting fails, for example when no app can open it.
 */
package com.obnomex.uilib;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.obnomex.p4p.AppWebViewClient;

final class InappWebViewClient extends AppWebViewClient {
    final InappMessageDialog dialog;

    private InappWebViewClient(final InappMessageDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * The byte argument is ignored; this is the constructor the dialog uses.
     */
    InappWebViewClient(final InappMessageDialog dialog, final byte b) {
        this(dialog);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        if (!super.shouldOverrideUrlLoading(view, url)) {
            try {
                if (url != null) {
                    final Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    InappWebViewClient.this.dialog.startActivity(webIntent);
                    return true;
                }
            } catch (final Throwable e) {
            }
            return false;
        } else {
            return true;
        }
    }
}
