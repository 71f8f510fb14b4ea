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
        // always returns true. Progress is shown even if the input turns out to be empty, and
        // search() does not hide it again in that case.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            SearchFragment.hideKeyboard(fragment.getActivity());
            fragment.setProgressVisible(true);
            fragment.search();
        }
        return true;
    }
}
