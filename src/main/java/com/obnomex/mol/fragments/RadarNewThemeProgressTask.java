/*
 * Runnable that RadarNewThemeDialog posts to show or hide its progress view on the UI thread.
 */
package com.obnomex.mol.fragments;

import android.view.View;

final class RadarNewThemeProgressTask implements Runnable {

    final RadarNewThemeDialog fragment;
    final boolean visible;

    RadarNewThemeProgressTask(RadarNewThemeDialog fragment, boolean visible) {
        this.fragment = fragment;
        this.visible = visible;
    }

    @Override
    public final void run() {
        // INVISIBLE keeps the view's layout space, so nothing around it shifts.
        fragment.progressView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
