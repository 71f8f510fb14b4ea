/*
 * Negative button of the reset-read-content confirmation. It changes nothing and only sends a
 * tracking event with value 0, the counterpart of the Yes button's value 1.
 */
package com.obnomex.mol.fragments;

import android.content.DialogInterface;

import com.obnomex.mol.Tracker;

final class ResetReadCancelListener implements DialogInterface.OnClickListener {
    final SettingsFragment fragment;

    ResetReadCancelListener(final SettingsFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        Tracker.trackEvent(fragment.getActivity(), "Einstellungsmen\u00fc / Gelesene Inhalte zur\u00fccksetzen", "Nein", 0L);
    }
}
