/*
 * Yes button of the unregister-all confirmation. It starts the activity's loading state, then runs
 * a task with the current account ID and the fragment as listener. UnregisterAllRunnable later
 * ends the loading state.
 */
package com.obnomex.mol.fragments;

import android.content.DialogInterface;

import com.obnomex.mol.MainActivity;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.p4p.FlagCheckTask;

final class UnregisterAllDevicesListener implements DialogInterface.OnClickListener {
    final SettingsFragment fragment;

    UnregisterAllDevicesListener(final SettingsFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ((MainActivity) fragment.getActivity()).onLoadStart();
        new FlagCheckTask(DeviceSettings.getInstance().getAccountId(), fragment).execute((Void) null);
    }
}
