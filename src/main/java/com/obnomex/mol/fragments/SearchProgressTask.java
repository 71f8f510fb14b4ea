/*
 * Runnable that SearchFragment.setProgressVisible posts to show or hide the search progress view
 * on the UI thread.
 */
package com.obnomex.mol.fragments;

import android.view.View;

final class SearchProgressTask implements Runnable {

    final SearchFragment fragment;
    final boolean visible;

    SearchProgressTask(SearchFragment fragment, boolean visible) {
        this.fragment = fragment;
        this.visible = visible;
    }

    @Override
    public final void run() {
        // Hiding uses INVISIBLE, which keeps the view's layout space.
        fragment.progressView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
