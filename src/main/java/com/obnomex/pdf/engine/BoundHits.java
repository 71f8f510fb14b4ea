/*
 * Holds four edge-hit flags, left, top, right and bottom, for one PdfView; all start false and
 * toString prints them.
 */
package com.obnomex.pdf.engine;

final class BoundHits {
	final PdfView view;
	boolean left = false;
	boolean top = false;
	boolean right = false;
	boolean bottom = false;

	BoundHits(PdfView aView) {
		view = aView;
		left = false;
		top = false;
		right = false;
		bottom = false;
	}

	@Override
	public final String toString() {
		return "BoundHits [left=" + left + ", top=" + top + ", right=" + right
				+ ", bottom=" + bottom + "]";
	}
}
