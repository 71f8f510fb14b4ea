/*
 * When the eol tab becomes checked, shows eolWebView and makes the other two web views invisible.
 * Unchecking does nothing, because the tab that becomes checked switches the views through its own
 * listener.
 */
package com.obnomex.uilib;

import android.view.View;
import android.widget.CompoundButton;

final class ThirdPageCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final InappMessageDialog dialog;

    ThirdPageCheckedListener(InappMessageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView,
                                       boolean isChecked) {
        if (isChecked) {
            dialog.updateWebView.setVisibility(View.INVISIBLE);
            dialog.htmlWebView.setVisibility(View.INVISIBLE);
            dialog.eolWebView.setVisibility(View.VISIBLE);
        }

    }
}
