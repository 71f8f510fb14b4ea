/*
 * Deferred buy action for an in-app message. run closes the message dialog and then shows the
 * purchase offers for the open document, but only when the host is a MainActivity and the app
 * state holds a document.
 */
package com.obnomex.mol;

import android.app.Activity;

import com.obnomex.mol.fragments.InappMessageDialog;

/**
 * Closes the in-app message dialog and opens the purchase offers for the current issue in its
 * activity ("openbuywindow://" link).
 */
final class BuyDialogRunnable implements Runnable {

    final MOLApp app;
    final InappMessageDialog dialog;

    BuyDialogRunnable (MOLApp app, InappMessageDialog dialog) {
        this.app = app;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        Activity activity = dialog.getActivity();
        dialog.dismissAndDefer();
        // Both getState and getDocument are checked for null. With no state, no document or a host
        // other than MainActivity, the dialog just closes and nothing else opens.
        if (activity instanceof MainActivity && app.getState() != null && app.getState().getDocument() != null) {
            ((MainActivity) activity).buyIssue(app.getState().getDocument());
        }
    }

}
