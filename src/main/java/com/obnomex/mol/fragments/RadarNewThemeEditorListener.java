/*
 * Runs createTheme when the keyboard sends Done, or IME_NULL as a hardware Enter key does. It
 * returns true for every action, so the text view never handles one itself.
 */
package com.obnomex.mol.fragments;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

final class RadarNewThemeEditorListener implements OnEditorActionListener {

    final RadarNewThemeDialog fragment;

    RadarNewThemeEditorListener(RadarNewThemeDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL)
            fragment.createTheme();
        return true;
    }
}
