/*
 * Recomputes one row's unread badge with the same rule as ThemeViewHolder.setTheme. It uses
 * whatever theme the holder has when it runs, so a row rebound in the meantime shows its new
 * theme's count.
 */
package com.obnomex.mol.fragments;

import android.view.View;

final class UpdateNotificationRunnable implements Runnable {
	
	final ThemeViewHolder holder;

	UpdateNotificationRunnable(ThemeViewHolder holder) {
		
		this.holder = holder;
	}

	@Override
	public final void run() {
		int unread = this.holder.theme.countUnread();
		
		if (unread > 0) {
			this.holder.notificationText.setVisibility(View.VISIBLE);
			this.holder.notificationText.setText(unread + "");
		} else {
			this.holder.notificationText.setVisibility(View.INVISIBLE);
		}
	}
}
