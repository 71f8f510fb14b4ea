/*
 * When its dialog is dismissed, tells the library fragment's sub adapter that its data changed,
 * then refreshes the fragment's views.
 */
package com.obnomex.mol.fragments;

import android.content.DialogInterface;

final class SubgridEditDismissListener implements DialogInterface.OnDismissListener {
    final LibraryFragment fragment;
    
    SubgridEditDismissListener(LibraryFragment fragment) {
        super();
        this.fragment = fragment;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        fragment.subAdapter.notifyDataSetChanged();
        fragment.refreshViews();
    }
}
