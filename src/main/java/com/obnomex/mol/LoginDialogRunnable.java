/*
 * Deferred login action for an in-app message: run closes the dialog and, only when it was hosted
 * by a MainActivity, shows the login dialog there.
 */
package com.obnomex.mol;

import android.app.Activity;

import com.obnomex.mol.fragments.InappMessageDialog;

/**
 * Closes the in-app message dialog and opens the login dialog in its activity
 * ("openloginwindow://" link).
 */
final class LoginDialogRunnable implements Runnable {

    final MOLApp app;
    final InappMessageDialog dialog;

    LoginDialogRunnable (MOLApp app, InappMessageDialog dialog) {
        this.app = app;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        // The host is read before dismissAndDefer, so the login opens in the activity the dialog
        // was shown in.
        Activity activity = dialog.getActivity();
        dialog.dismissAndDefer();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).showLogin();
        }
    }

}
