/*
 * Handles the Choose button of the newspaper pick dialog. It copies the checked row's text to the
 * newspaper button, stores it as the pick and closes the dialog.
 */
package com.obnomex.mol.fragments;

import android.app.Dialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

final class NewspaperChooseListener implements View.OnClickListener {

    final SearchFragment fragment;
    final ArrayAdapter adapter;
    final ListView listView;
    final Dialog dialog;

    NewspaperChooseListener(SearchFragment fragment, ArrayAdapter adapter, ListView listView,
                            Dialog dialog) {
        this.fragment = fragment;
        this.adapter = adapter;
        this.listView = listView;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // If no row is checked, the position is -1 and getItem fails. Choosing the prompt row
        // clears the pick.
        final String item = ((String) adapter.getItem(listView.getCheckedItemPosition())).toString();
        fragment.newspaperButton.setText(item);
        // Row 0 is the prompt that loadNewspaperNames inserts, so choosing it stores null. A
        // checked row 2 stores that newspaper's name, which search later turns into a place id.
        fragment.selectedNewspaper = listView.getCheckedItemPosition() > 0 ? item : null;
        dialog.dismiss();
    }
}
