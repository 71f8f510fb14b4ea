/*
 * When the update tab becomes checked, shows updateWebView and makes the other two web views
 * invisible. Unchecking does nothing, because the tab that becomes checked switches the views
 * through its own listener.
 */
package com.obnomex.uilib;

import android.view.View;
import android.widget.CompoundButton;

final class SecondPageCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final InappMessageDialog dialog;

    SecondPageCheckedListener(InappMessageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView,
                                       boolean isChecked) {
        if (isChecked) {
            dialog.updateWebView.setVisibility(View.VISIBLE);
            dialog.htmlWebView.setVisibility(View.INVISIBLE);
            dialog.eolWebView.setVisibility(View.INVISIBLE);
        }

    }
}
