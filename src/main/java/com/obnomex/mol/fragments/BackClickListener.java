/*
 * Dialog button handler that runs the fragment's back handling, so pressing it leaves the current
 * settings sub-screen for the main list.
 */
package com.obnomex.mol.fragments;

import android.content.DialogInterface;

final class BackClickListener implements DialogInterface.OnClickListener {
    final SettingsFragment fragment;

    BackClickListener(final SettingsFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public final void onClick(DialogInterface dlg, int btn) {
        fragment.shouldInterceptBack();
    }
}
