/*
 * Posted by the fragment when the unregister-all result arrives. It ends the loading state started
 * by the confirmation button and clears the app ID field. It shows an alert only on success; a
 * failure shows nothing.
 */
package com.obnomex.mol.fragments;

import com.obnomex.mol.MainActivity;
import com.newscope.epaper.waz.R;

final class UnregisterAllRunnable implements Runnable {
    final SettingsFragment fragment;
    final boolean success;

    UnregisterAllRunnable(final SettingsFragment fragment, final boolean success) {
        this.fragment = fragment;
        this.success = success;
    }
    @Override
    public final void run() {
        ((MainActivity) fragment.getActivity()).onLoadEnd();
        fragment.appIdEdit.clearComposingText();
        fragment.appIdEdit.setText("");
        if (success) {
            ((MainActivity) fragment.getActivity()).showAlert(0, R.string.settAppIdUnregisterAllDevicesSuccess, 0, null);
        }
    }
}
