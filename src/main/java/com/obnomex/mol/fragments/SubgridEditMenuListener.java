/*
 * Handles the sub grid's selection dropdown. The select-all entry checks every sub-grid cell and
 * is reported as consumed, and any other item is left unhandled.
 */
package com.obnomex.mol.fragments;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.newscope.epaper.waz.R;

final class SubgridEditMenuListener implements PopupMenu.OnMenuItemClickListener {
    final LibraryFragment fragment;
    
    SubgridEditMenuListener(LibraryFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean consumed = false;
        
        if(item.getItemId()==R.id.libraryEditDropdownSelectAllAction){
            consumed = true;
            // Only positions 0 through count minus 1 are checked, so the -1 pseudo entry stays
            // unchecked.
            for (int i = 0; i < fragment.subAdapter.getCount(); i++) {
                fragment.subGrid.setItemChecked(i, true);
            }
        }
        
        return consumed;
    }

}
