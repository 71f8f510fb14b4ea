/*
 * Drives multi-choice selection on the library's main grid of issue stacks. onCreateActionMode
 * builds the action menu and a custom view whose button opens a bulk-selection popup, and it
 * stores pendingFlag and actionMode on the fragment. As checks change, the button text shows the
 * selected count. The remove action gathers every issue of each checked stack and hands them,
 * together with the fragment's progress dialog, to an ArchiveDeleteTask. Position -1 is treated as
 * a pseudo entry that is kept out of counts and deletions.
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

import com.obnomex.mol.MOLApp;
import com.obnomex.mol.Tracker;
import com.obnomex.p4p.ArchiveDeleteTask;
import com.obnomex.p4p.billing.Issue;
import com.newscope.epaper.waz.R;

import java.util.ArrayList;

final class LibrarySelectionModeListener implements AbsListView.MultiChoiceModeListener {
    Button selectionButton;
    final LibraryFragment fragment;
    PopupMenu popupMenu;
    
    private int getSelectedCount(){
        // A checked position -1 is included in the grid's count, so one is subtracted. For
        // example, three checked cells plus -1 give four from the grid and three here.
        int ignoreAdd = fragment.mainGrid.isItemChecked(-1) ? -1 : 0;
        return fragment.mainGrid.getCheckedItemCount()+ignoreAdd;
    }
    
    LibrarySelectionModeListener(LibraryFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if(item.getItemId() == R.id.libraryRemoveSelectedAction){
            ArrayList<Issue> issuesToRemove = new ArrayList<Issue>();
            SparseBooleanArray arr = fragment.mainGrid.getCheckedItemPositions();
            // The -1 entry is removed before any adapter lookup. If nothing else is left, the
            // action is consumed without deleting anything.
            arr.delete(-1);
            if (arr.size() <= 0) {
                return true;
            }
            for (int i = 0; i < arr.size(); i++) {
                boolean isSet = arr.valueAt(i);
                int key = arr.keyAt(i);
                // Positions that were checked and later unchecked can stay in the array with a
                // false value, so only true values are collected.
                if(isSet) {
                    IssueStack stack = (IssueStack) fragment.mainAdapter.getItem(key);
                    issuesToRemove.addAll(stack.issues);
                }
            }
            // The listener is set before the dialog goes to the task, so whatever dismisses the
            // dialog triggers the main listener.
            fragment.progressDialog.setOnDismissListener(fragment.mainDismissListener);
            
            Tracker.trackIssueEvent(fragment.getActivity(), "Meine Ausgaben / Bearbeiten / Lo\u0308schen", issuesToRemove);
            new ArchiveDeleteTask(issuesToRemove, fragment.progressDialog, MOLApp.getInstance().isOfflineMode()).execute((Void)null);
            // Finishing the mode calls onDestroyActionMode, which clears pendingFlag.
            mode.finish();
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    	Tracker.trackEvent(fragment.getActivity(), "Meine Ausgaben / Bearbeiten", null, 0L);
        
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.library_edit, menu);
        View customView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.library_edit_custom_view, null);
        mode.setCustomView(customView);
        selectionButton = (Button) customView.findViewById(R.id.librarySelectionMenu);
        selectionButton.setOnClickListener(new LibrarySelectionButtonClickListener(this));

        popupMenu = new PopupMenu(fragment.getActivity(), selectionButton);
        popupMenu.inflate(R.menu.library_edit_maingrid_dropdown);
        popupMenu.setOnMenuItemClickListener(fragment.mainPopupListener);
        
        String selectionButtonText = String.format(fragment.getString(R.string.libraryRemoveMarked), getSelectedCount());
        selectionButton.setText(selectionButtonText);
        
        // pendingFlag stays true until onDestroyActionMode resets it.
        fragment.pendingFlag = true;
        fragment.actionMode = mode;
        
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        fragment.pendingFlag = false;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        String selectionButtonText = String.format(fragment.getString(R.string.libraryRemoveMarked), getSelectedCount());
        selectionButton.setText(selectionButtonText);
        // Checking a real cell clears any -1 check, so the pseudo entry and real selections are
        // not left checked together.
        if(checked && position >= 0 && fragment.mainGrid.isItemChecked(-1)){
            fragment.mainGrid.setItemChecked(-1, false);
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed here.
        return false;
    }

}
