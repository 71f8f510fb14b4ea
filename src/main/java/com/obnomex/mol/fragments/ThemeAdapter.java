/*
 * Backs the radar list with an internal list of Theme objects and binds each one to a
 * radar_fragment_saved_theme_row through a ThemeViewHolder. Selection marks depend on the owning
 * RadarFragment's editing flag and on its list's checked positions. ThemeMultiChoiceListener edits
 * the list returned by getThemes directly and then notifies.
 */
package com.obnomex.mol.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obnomex.mol.xmlfeatures.Theme;
import com.newscope.epaper.waz.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class ThemeAdapter extends BaseAdapter {
	
	final RadarFragment owner;
	
	private Context context;
	private List<Theme> themes;

	public ThemeAdapter(RadarFragment owner, Context context) {
		
		this.owner = owner;
		this.context = context;
		this.themes = new ArrayList<Theme>();
	}

	/**
	 * No bounds check: an out-of-range position throws IndexOutOfBoundsException.
	 */
	public final Theme getThemeAt(int position) { return this.themes.get(position); }
	/**
	 * Returns the live list, so removals by callers change what is shown after
	 * notifyDataSetChanged.
	 */
	public final List<Theme> getThemes() { return this.themes; }

	public final void setThemes(Collection<Theme> themes) {
		this.themes.clear();
		
		if (themes != null && themes.size() > 0) {
			this.themes.addAll(themes);
		}
		
		this.notifyDataSetChanged();
	}

	public final int getCount() { return this.themes.size(); }
	public final Object getItem(int position) { return this.getThemeAt(position); }

	/**
	 * Ids come from the themes; -1, the non-theme entry used by the modal list, maps to 0.
	 */
	public final long getItemId(int position) {
		if (position == -1) {
			return 0;
		} else {
			return this.themes.get(position).getId();
		}
	}

	public final View getView(int position, View view, ViewGroup root) {
		ThemeViewHolder viewHolder;
		
		if (view != null && view.getTag() instanceof ThemeViewHolder) {
			viewHolder = (ThemeViewHolder) view.getTag();
		} else {
			LayoutInflater inflater = LayoutInflater.from(this.context);
			view = inflater.inflate(R.layout.radar_fragment_saved_theme_row, root, false);
			viewHolder = new ThemeViewHolder(this, view);
			view.setTag(viewHolder);
		}
		
		if (this.owner.editing) {
			viewHolder.selectMark.setVisibility(View.VISIBLE);
			viewHolder.selectMark.setImageDrawable(this.owner.getResources().getDrawable(
					this.owner.savedThemeList.isItemChecked(position) ? R.drawable.selection_filled : R.drawable.selection_empty));
		} else {
			// The mark is reset to empty even while hidden, so a recycled row does not show a
			// stale filled mark when editing starts again.
			viewHolder.selectMark.setImageDrawable(this.owner.getResources().getDrawable(
					R.drawable.selection_empty));
			viewHolder.selectMark.setVisibility(View.INVISIBLE);
		}
		
		viewHolder.setTheme(this.getThemeAt(position));
		
		return view;
	}
}
