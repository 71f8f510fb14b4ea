/*
 * Runs the radar list's multi-select action mode for deleting themes. Creating the mode stores it
 * on the fragment, sets editing and redraws so the marks appear. Checking a row swaps that row's
 * mark directly. The remove action collects the checked themes, logs them, deletes them through
 * ThemeManager, drops them from the adapter's live list and finishes the mode, whose destroy
 * callback clears editing again.
 */
package com.obnomex.mol.fragments;

import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;

import com.obnomex.mol.Tracker;
import com.obnomex.mol.xmlfeatures.Theme;
import com.obnomex.mol.xmlfeatures.ThemeManager;
import com.newscope.epaper.waz.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class ThemeMultiChoiceListener implements AbsListView.MultiChoiceModeListener {
	
	final RadarFragment fragment;

	ThemeMultiChoiceListener(RadarFragment fragment) {
		
		this.fragment = fragment;
	}

	@Override
	public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean handled = false;
		
		if (item.getItemId() == R.id.libraryRemoveSelectedAction) {
			List<Theme> themes = new ArrayList<Theme>();
			SparseBooleanArray positions = this.fragment.savedThemeList.getCheckedItemPositions();
			
			// -1 marks the header entry, not a theme
			positions.delete(-1);
			
			// With nothing checked, the click counts as handled and the mode stays open.
			if (positions.size() <= 0) {
				handled = true;
			} else {
				// The event label lists each name followed by ", " with the count put in front, so
				// themes A and B give "2 : A, B, ".
				StringBuilder sb = new StringBuilder(" : ");
				
				for (int i = 0; i < positions.size(); i++) {
					boolean isChecked = positions.valueAt(i);
					int pos = positions.keyAt(i);

					if (isChecked) {
						Theme theme = this.fragment.themeAdapter.getThemeAt(pos);
						
						sb.append(theme.getName());
						sb.append(", ");
						themes.add(theme);
					}
				}
				
				if (themes.size() > 0) {
					sb.insert(0, themes.size());
					Tracker.trackEvent(this.fragment.getActivity(), "Themenradar / L\u00f6schen", sb.toString(), 0);
					ThemeManager.getInstance().deleteThemes(null, themes);
					
					// Removes the same themes from the adapter's own list so the rows disappear
					// without a reload.
					for (Iterator<Theme> iterator = this.fragment.themeAdapter.getThemes().iterator(); iterator.hasNext();) {
						if (themes.contains(iterator.next())) {
							iterator.remove();
						}
					}
					
					this.fragment.themeAdapter.notifyDataSetChanged();
				}
				
				// Finishing triggers onDestroyActionMode, which resets editing.
				mode.finish();
				
				handled = true;
			}
		}

		return handled;
	}

	@Override
	public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Stored so RadarFragment.onPause can finish the mode.
		this.fragment.actionMode = mode;
		Tracker.trackEvent(this.fragment.getActivity(), "Themenradar / Bearbeiten", null, 0);
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.library_edit, menu);
		this.fragment.editing = true;
		this.fragment.themeAdapter.notifyDataSetChanged();
		return true;
	}

	@Override
	public final void onDestroyActionMode(ActionMode mode) {
		this.fragment.editing = false;
		this.fragment.themeAdapter.notifyDataSetChanged();

	}

	@Override
	public final void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean isChecked) {
		if (position != -1) {
			// getChildAt takes an index among the visible rows, so position 7 with first visible
			// position 5 is child 2.
			ThemeViewHolder viewHolder = (ThemeViewHolder) this.fragment.savedThemeList.getChildAt(
					position - this.fragment.savedThemeList.getFirstVisiblePosition()).getTag();
			
			if (isChecked) {
				viewHolder.selectMark.setImageDrawable(this.fragment.getResources().getDrawable(
						R.drawable.selection_filled));
			} else {
				viewHolder.selectMark.setImageDrawable(this.fragment.getResources().getDrawable(
						R.drawable.selection_empty));
			}

			viewHolder.selectMark.postInvalidate();
		}
		
		// Checking a real row unchecks entry -1, the one onOptionsItemSelected checks to open the
		// mode.
		if (isChecked && position >= 0 && this.fragment.savedThemeList.isItemChecked(-1)) {
			this.fragment.savedThemeList.setItemChecked(-1, false);
		}
	}

	/**
	 * Returning false leaves the menu unchanged when the mode is prepared.
	 */
	@Override
	public final boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
}
