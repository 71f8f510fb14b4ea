/*
 * Yes button of the unregister-this-device confirmation. It starts the loading state, then runs a
 * task with the current account ID and the fragment as listener. UnregisterDeviceRunnable later
 * ends the loading state.
 */
package com.obnomex.mol.fragments;

import android.content.DialogInterface;

import com.obnomex.mol.MainActivity;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.p4p.StatusLoadTask;

final class UnregisterDeviceListener implements DialogInterface.OnClickListener {
    final SettingsFragment fragment;

    UnregisterDeviceListener(final SettingsFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ((MainActivity) fragment.getActivity()).onLoadStart();
        new StatusLoadTask(DeviceSettings.getInstance().getAccountId(), fragment).execute((Void) null);

    }
}
