/*
 * Posted to the app ID field after a successful lookup. It clears the entry field, shows the
 * result's app ID as the current one, and then shows the registration success alert. Running it
 * through View.post keeps every view change on the UI thread.
 */
package com.obnomex.mol.fragments;

import com.obnomex.mol.MainActivity;
import com.obnomex.p4p.PaymentsResult;
import com.newscope.epaper.waz.R;

final class RegisterSuccessRunnable implements Runnable {
    final SettingsFragment fragment;
    final PaymentsResult result;

    RegisterSuccessRunnable(final SettingsFragment fragment, final PaymentsResult result) {
        this.fragment = fragment;
        this.result = result;
    }
    @Override
    public final void run() {
        fragment.appIdEdit.clearComposingText();
        fragment.appIdEdit.setText("");
        fragment.appIdTextView.setText(result.appId);
        ((MainActivity) fragment.getActivity()).showAlert(0, R.string.settAppIdDeviceRegisterSuccess, R.string.OK, null);
    }
}
