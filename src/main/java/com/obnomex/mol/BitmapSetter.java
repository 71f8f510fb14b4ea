/*
 * Runnable that puts a tile's current bitmap into a thumbnail holder's double-page image; run
 * touches the view directly, so it must be posted to that view's thread.
 */
package com.obnomex.mol;

import com.obnomex.pdf.engine.Tile;

/**
 * Sets a loaded thumbnail on the double-page image from the view's own thread.
 */
final class BitmapSetter implements Runnable {

	final Tile pageTile;
	final ThumbViewHolder owner;

	BitmapSetter(ThumbViewHolder owner, Tile pageTile) {
		this.owner = owner;
		this.pageTile = pageTile;
	}

	@Override
	public final void run() {
		owner.doublePageImage.setImageBitmap(pageTile.getBitmap());
	}
}
