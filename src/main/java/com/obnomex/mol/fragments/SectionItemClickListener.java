/*
 * Ticks the CheckedTextView of the tapped row in the section pick dialog. SectionChooseListener
 * reads the pick from the list's checked position, not from this view.
 */
package com.obnomex.mol.fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;

import com.newscope.epaper.waz.R;

final class SectionItemClickListener implements AdapterView.OnItemClickListener {

    final SearchFragment fragment;

    SectionItemClickListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((CheckedTextView)view.findViewById(R.id.searchDialogCheckedText)).setChecked(true);
    }
}
