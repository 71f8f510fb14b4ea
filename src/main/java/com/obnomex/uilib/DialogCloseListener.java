/*
 * Click listener for the message dialog's close button; it dismisses the dialog through
 * closeDialog.
 */
package com.obnomex.uilib;

import android.view.View;

final class DialogCloseListener implements View.OnClickListener {
    final InappMessageDialog dialog;

    DialogCloseListener(final InappMessageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View v) {
        this.dialog.closeDialog();
    }
}
