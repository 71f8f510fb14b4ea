/*
 * When the hello tab becomes checked, shows htmlWebView and makes the other two web views
 * invisible. Unchecking does nothing, because the tab that becomes checked switches the views
 * through its own listener.
 */
package com.obnomex.uilib;

import android.view.View;
import android.widget.CompoundButton;

final class FirstPageCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final InappMessageDialog dialog;

    FirstPageCheckedListener(final InappMessageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onCheckedChanged(final CompoundButton buttonView,
            final boolean isChecked) {
        if (isChecked) {
            this.dialog.htmlWebView.setVisibility(View.VISIBLE);
            this.dialog.updateWebView.setVisibility(View.INVISIBLE);
            this.dialog.eolWebView.setVisibility(View.INVISIBLE);
        }
    }
}
