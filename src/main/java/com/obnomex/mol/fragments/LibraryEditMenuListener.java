/*
 * Handles the selection dropdown of the library's main grid. One entry checks every stack released
 * before a cutoff seven days back and unchecks all the others. Another entry checks every stack.
 * Only these two items are reported as consumed, so any other item is passed on.
 */
package com.obnomex.mol.fragments;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.obnomex.util.CalendarUtils;
import com.newscope.epaper.waz.R;

import java.util.Calendar;
import java.util.Date;

final class LibraryEditMenuListener implements PopupMenu.OnMenuItemClickListener {
    final LibraryFragment fragment;
    
    LibraryEditMenuListener(LibraryFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean consumed = false;
        
        if(item.getItemId()==R.id.libraryEditDropdownSelectOlderThan7Action){
            consumed = true;
            
            // The cutoff is the normalized current calendar moved back seven days. A stack is
            // checked when its first issue's release date lies strictly before that moment.
            Calendar calc = CalendarUtils.normalize(Calendar.getInstance());
            calc.add(Calendar.DAY_OF_YEAR, -7);
            Date olderThan = calc.getTime();
            
            for (int i = 0; i < fragment.mainAdapter.getCount(); i++) {
                IssueStack is = (IssueStack) fragment.mainAdapter.getItem(i);
                if(is.getFirstIssue().getReleaseDate().before(olderThan)){
                    fragment.mainGrid.setItemChecked(i, true);
                } else {
                    fragment.mainGrid.setItemChecked(i, false);
                }
            }
        } else if(item.getItemId()==R.id.libraryEditDropdownSelectAllAction){
            consumed = true;
            for (int i = 0; i < fragment.mainAdapter.getCount(); i++) {
                fragment.mainGrid.setItemChecked(i, true);
            }
        }
        
        return consumed;
    }

}
