/*
 * Closes its dialog on click; SearchFragment attaches one to the close icon of both its pick
 * dialogs.
 */
package com.obnomex.mol.fragments;

import android.app.Dialog;
import android.view.View;

final class DialogDismissListener implements View.OnClickListener {

    final SearchFragment fragment;
    final Dialog dialog;

    DialogDismissListener(SearchFragment fragment, Dialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
