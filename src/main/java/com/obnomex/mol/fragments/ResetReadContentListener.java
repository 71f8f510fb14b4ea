/*
 * Positive button of the reset-read-content confirmation. It clears the stored read article IDs
 * and then sends a tracking event with value 1.
 */
package com.obnomex.mol.fragments;

import android.content.DialogInterface;

import com.obnomex.mol.Tracker;
import com.obnomex.mol.xmlfeatures.ArticleManager;

final class ResetReadContentListener implements DialogInterface.OnClickListener {
    final SettingsFragment fragment;

    ResetReadContentListener(final SettingsFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Any throwable from clearing is caught and dropped, so the tracking event below is sent
        // whether or not clearing worked.
        try {
            ArticleManager.getInstance().clearReadIds();
        } catch (final Throwable e) {

        }
        Tracker.trackEvent(fragment.getActivity(), "Einstellungsmen\u00fc / Gelesene Inhalte zur\u00fccksetzen", "Ja", 1L);
    }
}
