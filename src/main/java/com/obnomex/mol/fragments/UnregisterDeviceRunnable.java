/*
 * Posted from the fragment's onStatus. It ends the loading state and clears the app ID field. On
 * failure nothing else happens.
 */
package com.obnomex.mol.fragments;

import com.obnomex.mol.MainActivity;
import com.obnomex.p4p.DeviceSettings;
import com.newscope.epaper.waz.R;

final class UnregisterDeviceRunnable implements Runnable {
    final SettingsFragment fragment;
    final boolean success;

    UnregisterDeviceRunnable(final SettingsFragment fragment, final boolean success) {
        this.fragment = fragment;
        this.success = success;
    }
    @Override
    public final void run() {
        ((MainActivity) fragment.getActivity()).onLoadEnd();
        fragment.appIdEdit.clearComposingText();
        fragment.appIdEdit.setText("");
        // On success the account ID is read again from device settings, so the label shows the ID
        // now in effect before the success alert appears.
        if (success) {
            //set new ID
            fragment.appIdTextView.setText(DeviceSettings.getInstance().getAccountId());
            ((MainActivity) fragment.getActivity()).showAlert(0, R.string.settAppIdUnregisterDeviceSuccess, 0, null);
        }
    }
}
