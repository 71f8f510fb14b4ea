/*
 * A DrawerLayout that remembers whether a child has asked it not to intercept touches, and drops
 * that request while it dispatches events with more than one pointer. This lets the drawer still
 * act on multitouch gestures. requestDisallowInterceptTouchEvent records the flag that
 * dispatchTouchEvent reads.
 */
package com.obnomex.util.gui;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FixedDrawerLayout extends DrawerLayout {
	
	private boolean disallowIntercept = false;
	
	public FixedDrawerLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public FixedDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// on multitouch, temporarily allow interception again while dispatching, then restore the child's request
		if(event.getPointerCount() > 1 && disallowIntercept) {
			requestDisallowInterceptTouchEvent(false);
			boolean handled = super.dispatchTouchEvent(event);
			requestDisallowInterceptTouchEvent(true);
			return handled;
		} else {
			return super.dispatchTouchEvent(event);
		}
	}

	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		// The flag is stored before forwarding so that the next dispatch knows whether a child's
		// request is active. The calls made inside dispatchTouchEvent also pass through here,
		// which leaves the flag true again after the restore.
		this.disallowIntercept = disallowIntercept;
		super.requestDisallowInterceptTouchEvent(disallowIntercept);
	}
}
