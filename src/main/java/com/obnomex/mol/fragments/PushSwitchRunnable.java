/*
 * Posted to the push checkbox so a reported push state is applied to the box on the UI thread,
 * whichever thread delivered it.
 */
package com.obnomex.mol.fragments;

final class PushSwitchRunnable implements Runnable {
    final SettingsFragment fragment;
    final boolean checked;

    PushSwitchRunnable(final SettingsFragment fragment, final boolean checked) {
        this.fragment = fragment;
        this.checked = checked;
    }
    @Override
    public final void run() {
        fragment.pushSwitch.setChecked(checked);
    }
}
