package com.obnomex.mol.fragments;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

/**
 * Editor action handler for the search field.
 */
final class SearchEditorListener implements OnEditorActionListener {

    final SearchFragment fragment;

    SearchEditorListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Search action starts a search. Every action is consumed because the method
        // always returns true. search() shows the progress only for a non-empty input.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            SearchFragment.hideKeyboard(fragment.getActivity());
            fragment.search();
        }
        return true;
    }
}
