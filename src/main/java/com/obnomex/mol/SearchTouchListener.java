/*
 * Hides the soft keyboard whenever the search result list is touched; returning false leaves the
 * event unconsumed, so the list still scrolls and handles taps.
 */
package com.obnomex.mol;

import android.view.MotionEvent;
import android.view.View;

final class SearchTouchListener implements View.OnTouchListener{

 	final PdfOverlayController owner;

SearchTouchListener(PdfOverlayController owner) {
  this.owner = owner;
}

 	@Override
 	public final boolean onTouch(View v, MotionEvent event) {
 		owner.activity.hideKeyboard(owner.searchEdit);
 		return false;
}
}
