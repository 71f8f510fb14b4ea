/*
 * Submits the login dialog when the password field's editor action is Done, or IME_NULL as sent
 * for the enter key. It returns true for every action, so the field consumes all editor actions,
 * including ones that do not submit.
 */
package com.obnomex.mol.fragments;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class LoginEditorActionListener implements TextView.OnEditorActionListener {
    final LoginDialogFragment dialog;

    LoginEditorActionListener(LoginDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {

            dialog.setLoading(true);
            dialog.submitLogin();
        }

        return true;
    }
}
