/*
 * Handles the proceed button of the access-denied alert. It switches the login dialog to its
 * loading state, sets the force-login flag on the same ExtAbo check and runs it again in a
 * RequestTask. The result of that task goes back to the dialog's onResult.
 */
package com.obnomex.mol.fragments;

import android.content.DialogInterface;

import com.obnomex.mol.ExtAbo;
import com.obnomex.p4p.RequestTask;

final class ForceLoginClickListener implements DialogInterface.OnClickListener {
    final LoginDialogFragment dialog;
    final ExtAbo alc;

    ForceLoginClickListener(LoginDialogFragment dialog, ExtAbo alc) {
        this.dialog = dialog;
        this.alc = alc;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.setLoading(true);
        this.alc.setForceLogin(true);
        (new RequestTask(alc, this.dialog)).execute(new Void[]{null});
    }
}
