/*
 * Shows a tile's bitmap in the holder's single-page image; it is posted to that view so it runs on
 * the UI thread.
 */
package com.obnomex.mol;

import com.obnomex.pdf.engine.Tile;

final class SetImageRunnable implements Runnable {

	final Tile pageTile;
	final ThumbViewHolder owner;

	SetImageRunnable(ThumbViewHolder owner, Tile pageTile ) {
		this.owner = owner;
		this.pageTile = pageTile;
	}

	@Override
	public final void run() {
		owner.singlePageImage.setImageBitmap(pageTile.getBitmap());
	}
}
