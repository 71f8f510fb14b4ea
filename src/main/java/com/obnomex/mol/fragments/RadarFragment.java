/*
 * Shows the user's saved themes from the ThemeManager singleton as a list, or an empty-state text
 * when there are none. A button opens the new-theme screen and a row click opens that theme's
 * articles. Long-press or the remove action enters a multi-select mode, run by
 * ThemeMultiChoiceListener, for deleting themes. The fragment, ThemeAdapter and that listener
 * share the package-private editing flag, action mode, list and adapter. Views are bound in
 * onCreateView, which must run before reloadThemes; onResume and ThemeManager refresh callbacks
 * both reload the list.
 */
package com.obnomex.mol.fragments;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.mol.MainActivity;
import com.obnomex.mol.MolBaseFragment;
import com.obnomex.mol.PageType;
import com.obnomex.mol.Tracker;
import com.obnomex.mol.xmlfeatures.RefreshListener;
import com.obnomex.mol.xmlfeatures.Theme;
import com.obnomex.mol.xmlfeatures.ThemeManager;
import com.newscope.epaper.waz.R;

import java.util.List;

public final class RadarFragment extends MolBaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
		RefreshListener {
	private Button radarButton;
	private TextView emptyText;
	private FrameLayout savedItemsFrame;
	ListView savedThemeList;
	ActionMode actionMode;

	ThemeAdapter themeAdapter;

	/**
	 * True while the modal selection mode is active; ThemeAdapter reads it to decide whether
	 * selection marks are shown.
	 */
	boolean editing = false;
	/**
	 * Built with the fragment itself so the listener can write actionMode and editing back here.
	 */
	AbsListView.MultiChoiceModeListener multiChoiceListener = new ThemeMultiChoiceListener(this);

	/**
	 * A null or empty theme list hides the list frame and shows the empty text; the adapter is
	 * then given null, which it treats as clearing its items.
	 */
	final void reloadThemes() {
		List<Theme> themes = ThemeManager.getInstance().getThemes();
		
		if (themes != null && themes.size() > 0) {
			this.emptyText.setVisibility(View.GONE);
			this.savedItemsFrame.setVisibility(View.VISIBLE);
			this.themeAdapter.setThemes(themes);
		} else {
			this.emptyText.setVisibility(View.VISIBLE);
			this.savedItemsFrame.setVisibility(View.GONE);
			this.themeAdapter.setThemes(null);
		}
	}
	
	/**
	 * Always consumes the back press after switching to the main screen.
	 */
	@Override
	public final boolean shouldInterceptBack() {
		((MainActivity) this.getActivity()).showMainScreen();
		return true;
	}

	@Override
	public final int getPageType() {
		return PageType.RADAR;
	}

	@Override
	public final void onRefresh() {
		// Posted to the UI thread because the reload touches views; any throwable, such as one
		// from a null activity after detaching, is dropped so a late refresh does nothing.
		try {
			this.getActivity().runOnUiThread(new ReloadThemesRunnable(this));
		} catch (Throwable t) {
		}
	}
	
	@Override
	public final void onClick(View v) {
		if (v == this.radarButton) {
			((MainActivity) this.getActivity()).showNewTheme();
			Tracker.trackEvent(this.getActivity(), "Themenradar / Neues Thema anlegen", null, 0);
		}
	}
	
	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Cleared first so only the radar menu's items remain.
		menu.clear();
		inflater.inflate(R.menu.radar_menu, menu);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.radar_fragment, container, false);

		this.radarButton = (Button) v.findViewById(R.id.radar_button);
		this.emptyText = (TextView) v.findViewById(R.id.radar_text);
		this.savedItemsFrame = (FrameLayout) v.findViewById(R.id.radar_saved_items_frame_layout);
		this.savedThemeList = (ListView) v.findViewById(R.id.radar_saved_theme_list);
		
		this.radarButton.setOnClickListener(this);

		this.themeAdapter = new ThemeAdapter(this, this.getActivity());
		this.savedThemeList.setAdapter(this.themeAdapter);
		this.savedThemeList.setMultiChoiceModeListener(this.multiChoiceListener);
		this.savedThemeList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		this.savedThemeList.setOnItemClickListener(this);
		// Registering here makes onRefresh run when ThemeManager reports changes.
		ThemeManager.getInstance().addListener(this);

		this.setHasOptionsMenu(true);

		return v;
	}
	
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tag is the ThemeViewHolder that ThemeAdapter.getView attaches to every row it
		// creates.
		ThemeViewHolder viewHolder = (ThemeViewHolder) view.getTag();
		Theme theme = (Theme) viewHolder.getTheme();
		
		// Themes without articles ignore the click; the 1 passed along is the list type
		// SearchResultFragment checks for the radar list.
		if (!theme.getArticles().isEmpty()) {
			((MainActivity) this.getActivity()).showArticles(theme.getArticles(), 1);
		}
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		if (item.getItemId() == R.id.radarRemoveAction) {
			// Checking entry -1 in the multiple-modal list starts the selection action mode;
			// ThemeMultiChoiceListener treats -1 as a non-theme entry and unchecks it once a real
			// row is checked.
			this.savedThemeList.setItemChecked(-1, true);
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	public final void onPause() {
		super.onPause();
		
		// Finishing the mode runs onDestroyActionMode, which clears editing, so the list is not
		// left in selection mode while paused.
		if (this.actionMode != null) {
			this.actionMode.finish();
		}
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		
		this.getActivity().getActionBar().show();
		((MainActivity) this.getActivity()).setDrawerIndicatorEnabled(true);
		((MainActivity) this.getActivity()).getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		((MainActivity) this.getActivity()).setActionBarTitle(this.getString(R.string.menuSectionRadar), true);
		
		// Reloads on each resume so rows and unread counts match ThemeManager's current themes.
		this.reloadThemes();
	}
}
