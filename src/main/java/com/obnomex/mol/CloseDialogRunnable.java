/*
 * Deferred close action for an in-app message: run only dismisses the given dialog through
 * dismissAndDefer, so a null dialog makes it a no-op.
 */
package com.obnomex.mol;

import com.obnomex.mol.fragments.InappMessageDialog;

/**
 * Closes an in-app message dialog on the main thread after its "close://" link; the dialog may be
 * null when the link came from a web view without one.
 */
final class CloseDialogRunnable implements Runnable {

    final MOLApp app;
    final InappMessageDialog dialog;

    CloseDialogRunnable (MOLApp app, InappMessageDialog dialog) {
        this.app = app;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        if (dialog != null) {
            dialog.dismissAndDefer();
        }
    }

}
