/*
 * Runs multi-choice selection on the library's sub grid, which lists the single issues of one open
 * stack. Like the main-grid mode, onCreateActionMode builds the menu and a custom view with a
 * bulk-selection popup, and sets the fragment's pendingFlag and actionMode. The button shows the
 * checked count, and position -1 is kept out of counts and deletions. On remove, the checked
 * issues are taken out of the open stack, and the progress dialog's dismiss listener is chosen by
 * whether the sub adapter is now empty. An ArchiveDeleteTask then deletes the issues.
 */
package com.obnomex.mol.fragments;

import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.PopupMenu;

import com.obnomex.mol.Tracker;
import com.obnomex.p4p.ArchiveDeleteTask;
import com.obnomex.p4p.billing.Issue;
import com.newscope.epaper.waz.R;

import java.util.ArrayList;

final class SubgridSelectionModeListener implements AbsListView.MultiChoiceModeListener {
    final LibraryFragment fragment;
    PopupMenu popupMenu;
    Button selectionButton;
    
    SubgridSelectionModeListener(LibraryFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean finished = false;
        if(item.getItemId() == R.id.libraryRemoveSelectedAction){
            ArrayList<Issue> issuesToRemove = new ArrayList<Issue>();
            SparseBooleanArray arr = fragment.subGrid.getCheckedItemPositions();
            // The -1 entry is removed before any lookup. If nothing else is left, the action is
            // still consumed but nothing is removed.
            arr.delete(-1);
            if (arr.size() > 0) {
                for (int i = 0; i < arr.size(); i++) {
                    boolean isSet = arr.valueAt(i);
                    int key = arr.keyAt(i);
                    // Unchecked positions can remain in the array with false values, so only
                    // checked ones are collected.
                    if(isSet) {
                        issuesToRemove.add((Issue) fragment.subAdapter.getItem(key));
                    }
                }
                // The issues leave the open stack, whose list the sub adapter shows. An empty sub
                // adapter sends the dismiss to the main reload, otherwise only the sub grid is
                // refreshed.
                ((IssueStack) fragment.subGrid.getTag()).issues.removeAll(issuesToRemove);
                // This is read after removeAll, so it sees the stack without the chosen issues.
                // For example, removing all three issues of a three-issue stack leaves zero, and
                // the main listener is chosen.
                if (fragment.subAdapter.getCount() == 0) {
                    fragment.progressDialog.setOnDismissListener(fragment.mainDismissListener);
                } else {
                    fragment.progressDialog.setOnDismissListener(fragment.subDismissListener);
                }
                
                Tracker.trackIssueEvent(fragment.getActivity(), "Meine Ausgaben / Bearbeiten / Lo\u0308schen", issuesToRemove);
                // Here the third argument is always true, whereas the main grid passes the app's
                // offline mode.
                new ArchiveDeleteTask(issuesToRemove, fragment.progressDialog, true).execute((Void)null);
                // Finishing the mode triggers onDestroyActionMode, which clears pendingFlag.
                mode.finish();
                finished = true;
            } else {
                finished = true;
            }
        }
        // This is false only for items other than remove; the remove action is always consumed,
        // even when nothing was checked.
        return finished;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    	Tracker.trackEvent(fragment.getActivity(), "Meine Ausgaben Detailansicht / Bearbeiten", null, 0L);
        
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.library_edit, menu);
        View customView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.library_edit_custom_view, null);
        mode.setCustomView(customView);
        selectionButton = (Button) customView.findViewById(R.id.librarySelectionMenu);
        selectionButton.setOnClickListener(new SubgridSelectionButtonClickListener(this));

        popupMenu = new PopupMenu(fragment.getActivity(), selectionButton);
        popupMenu.inflate(R.menu.library_edit_subgrid_dropdown);
        popupMenu.setOnMenuItemClickListener(fragment.subPopupListener);
        
        String selectionButtonText = String.format(fragment.getString(R.string.libraryRemoveMarked), getSelectedCount());
        selectionButton.setText(selectionButtonText);
        
        fragment.pendingFlag = true;
        fragment.actionMode = mode;
        
        return true;
    }

    private int getSelectedCount() {
        // A checked -1 is included in the grid's count and is subtracted here. For example, two
        // real cells plus -1 give three from the grid and two here.
        int ignoreAdd = fragment.subGrid.isItemChecked(-1) ? -1 : 0;
        return fragment.subGrid.getCheckedItemCount()+ignoreAdd;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        fragment.pendingFlag = false;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        String selectionButtonText = String.format(fragment.getString(R.string.libraryRemoveMarked), getSelectedCount());
        selectionButton.setText(selectionButtonText);
        // Checking a real cell unchecks -1, so the pseudo entry and real cells are not left
        // checked together.
        if(checked && position >= 0 && fragment.subGrid.isItemChecked(-1)){
            fragment.subGrid.setItemChecked(-1, false);
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // No menu changes are made at prepare time, which the false return reports.
        return false;
    }

}
