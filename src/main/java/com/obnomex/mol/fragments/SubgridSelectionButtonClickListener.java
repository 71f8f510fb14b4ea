/*
 * Shows the sub-grid selection mode's popup menu. The mode's onCreateActionMode creates that popup
 * and also installs this listener.
 */
package com.obnomex.mol.fragments;

import android.view.View;

final class SubgridSelectionButtonClickListener implements View.OnClickListener {
    final SubgridSelectionModeListener owner;
    
    SubgridSelectionButtonClickListener(SubgridSelectionModeListener owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.popupMenu.show();
    }

}
