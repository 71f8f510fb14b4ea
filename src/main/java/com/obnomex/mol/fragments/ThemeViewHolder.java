/*
 * Binds one Theme to a saved-theme row: its title, its keywords line and an unread badge that
 * appears when countUnread() is above zero. Every holder registers with ThemeManager and
 * ArticleManager. When an article in this holder's theme is read, the badge is recomputed on the
 * UI thread through UpdateNotificationRunnable.
 */
package com.obnomex.mol.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.mol.xmlfeatures.Article;
import com.obnomex.mol.xmlfeatures.ArticleManager;
import com.obnomex.mol.xmlfeatures.ArticleReadListener;
import com.obnomex.mol.xmlfeatures.RefreshListener;
import com.obnomex.mol.xmlfeatures.Theme;
import com.obnomex.mol.xmlfeatures.ThemeManager;
import com.newscope.epaper.waz.R;

final class ThemeViewHolder implements RefreshListener, ArticleReadListener {
	
	final ThemeAdapter owner;
	
	ImageView selectMark;
	private TextView titleView;
	TextView notificationText;
	private TextView keyWordsView;
	
	/**
	 * Package-private so UpdateNotificationRunnable reads it when it runs, not when it is posted.
	 */
	Theme theme;
	
	public ThemeViewHolder(ThemeAdapter owner, final View v) {
		
		this.owner = owner;
		this.selectMark = (ImageView) v.findViewById(R.id.radarSelectMark);
		this.titleView = ((TextView) v.findViewById(R.id.radar_saved_theme_title));
		this.notificationText = ((TextView) v.findViewById(R.id.radar_notification_text));
		this.keyWordsView = ((TextView) v.findViewById(R.id.radar_saved_theme_key_words));
		
		ThemeManager.getInstance().addListener(this);
		ArticleManager.getInstance().addReadListener(this);
	}
	
	@Override
	public final void onRefresh() {}

	/**
	 * Returned as Object; RadarFragment casts it back to Theme.
	 */
	public final Object getTheme() { return this.theme; }

	@Override
	public final void onArticleRead(Article article) {
		// Matches when the article's section equals this theme, and needs a live, non-finishing
		// activity, which it reaches through the adapter's owning fragment.
		if (article != null && article.getSection() != null && article.getSection().equals(this.theme)
				&& this.owner.owner.getActivity() != null && !this.owner.owner.getActivity().isFinishing()) {
			
			this.owner.owner.getActivity().runOnUiThread(new UpdateNotificationRunnable(this));
		}
	}

	public final void setTheme(Theme theme) {
		this.theme = theme;
		
		if (this.theme != null) {
			this.titleView.setText(this.theme.getName());
			// For example, 3 unread shows "3"; zero hides the badge but keeps its space, since
			// INVISIBLE still takes up layout.
			int unread = this.theme.countUnread();
			
			if (unread > 0) {
				this.notificationText.setVisibility(View.VISIBLE);
				this.notificationText.setText(unread + "");
			} else {
				this.notificationText.setVisibility(View.INVISIBLE);
			}
			
			this.keyWordsView.setText("Suchwort: " + this.theme.getKeywords());
		} else {
			// A null theme clears the title and hides the badge; the keywords line keeps its
			// previous text.
			this.titleView.setText(null);
			this.notificationText.setVisibility(View.INVISIBLE);
		}
	}
}
