/*
 * Reloads the library fragment's issues whenever the dialog this listener is registered on is
 * dismissed.
 */
package com.obnomex.mol.fragments;

import android.content.DialogInterface;

final class LibraryEditDismissListener implements DialogInterface.OnDismissListener {
    final LibraryFragment fragment;
    
    LibraryEditDismissListener(LibraryFragment fragment) {
        super();
        this.fragment = fragment;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        fragment.loadIssues();
    }
}
