/*
 * Opens the popup menu of the owning main-grid selection mode. That popup, and this listener's
 * registration, are both created in the mode's onCreateActionMode.
 */
package com.obnomex.mol.fragments;

import android.view.View;

final class LibrarySelectionButtonClickListener implements View.OnClickListener {
    final LibrarySelectionModeListener owner;
    
    LibrarySelectionButtonClickListener(LibrarySelectionModeListener owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.popupMenu.show();
    }

}
