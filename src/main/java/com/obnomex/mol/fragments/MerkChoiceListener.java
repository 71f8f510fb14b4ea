/*
 * Drives the multi-select action mode of the bookmark list in MerkFragment. Starting the mode
 * stores it on the fragment, inflates the edit menu and sets the fragment's editing flag, and
 * ending it clears the flag; both refresh the adapter. Checking a row swaps its selection icon.
 * The remove action collects the checked rows, removes them from BookmarkManager and from the
 * adapter's items, updates the count and closes the mode. Position -1 serves as a placeholder
 * check set by MerkFragment's remove menu item.
 */
package com.obnomex.mol.fragments;

import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;

import com.obnomex.mol.Tracker;
import com.obnomex.p4p.cache.CacheItem;
import com.obnomex.mol.xmlfeatures.BookmarkManager;
import com.newscope.epaper.waz.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class MerkChoiceListener implements AbsListView.MultiChoiceModeListener
{
	final MerkFragment fragment;
	MerkChoiceListener(MerkFragment fragment)
	{
		this.fragment = fragment;
	}
	
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) 
	{
		if(item.getItemId() == R.id.libraryRemoveSelectedAction)
		{
			List<CacheItem> toRemove = new ArrayList<CacheItem>();
			
			SparseBooleanArray checked = fragment.listView.getCheckedItemPositions();
			// -1 is the placeholder entry set by MerkFragment.onOptionsItemSelected. Deleting it
			// leaves only real rows; if none remain, the action returns without closing the mode.
			checked.delete(-1); //UseLessKey!!!!!
			if(checked.size() <= 0) { return true; }
			for(int i = 0; i < checked.size(); i++)
			{
				boolean isChecked = checked.valueAt(i);
				int key = checked.keyAt(i);
				if(isChecked)
				{
					// Checked keys are adapter positions. Entries for which getItemAt returns null
					// are skipped.
					CacheItem item2 = fragment.adapter.getItemAt(key);
					if(item2 != null) { toRemove.add(item2); }
				}
			}
			
			
			if(toRemove.size() > 0)
			{
				Tracker.trackEvent(fragment.getActivity(), "Merkzettel / Löschen", Integer.toString(toRemove.size()), 0L);				
				BookmarkManager.getInstance().removeBookmarks(toRemove);
				
				// Removing the entries from the adapter's own list updates the view at once
				// without a reload. The count then shown is the adapter's count.
				for(Iterator<CacheItem> iter = fragment.adapter.getItems().iterator(); iter.hasNext();)
				{
					CacheItem bookmark = iter.next();
					if(toRemove.contains(bookmark))
					{
						iter.remove();
					}
				}
				fragment.adapter.notifyDataSetChanged();
				fragment.updateArticleCount(fragment.adapter.getCount());				
			}
			mode.finish();
	        return true;
	    }
		else
		{
			return false;
		}			
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) 
	{
        fragment.actionMode = mode;			
        Tracker.trackEvent(fragment.getActivity(), "Merkzettel / Bearbeiten", null, 0L);
		MenuInflater inflater = mode.getMenuInflater();
	    inflater.inflate(R.menu.library_edit, menu);
	    fragment.editing = true;
	    fragment.adapter.notifyDataSetChanged();
	    return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) 
	{
		fragment.editing = false;
		fragment.adapter.notifyDataSetChanged();		
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) 
	{
		// Returning false tells the framework the menu was not changed.
		return false;
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position,
			long id, boolean checked) 
	{		
		if(position == -1) { return; }
		// getChildAt takes an index among the visible children, so position 12 with first visible
		// position 10 gives child 2.
		int firstVisible = fragment.listView.getFirstVisiblePosition();
		View view = fragment.listView.getChildAt(position - firstVisible);
		SearchResultViewHolder holder = (SearchResultViewHolder) view.getTag();
		if(checked)
		{			
			holder.selectMark.setImageDrawable(fragment.getResources().getDrawable(R.drawable.selection_filled));					
		}
		else 
		{
			holder.selectMark.setImageDrawable(fragment.getResources().getDrawable(R.drawable.selection_empty));						
		}
		holder.selectMark.postInvalidate();
		
		// Once a real row is checked, the -1 placeholder is unchecked so it no longer counts as a
		// selection.
		if(checked && position >= 0 && fragment.listView.isItemChecked(-1) == true)
		{
			fragment.listView.setItemChecked(-1, false);
		}				
	}
}
