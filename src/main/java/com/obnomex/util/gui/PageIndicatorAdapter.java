package com.obnomex.util.gui;

import android.view.View;

/**
 * Supplies the indicator views and is notified when the user taps one.
 */
public interface PageIndicatorAdapter 
{
	/** returns the view used as indicator for one page **/
	abstract View createIndicatorView();
	
	public void onPageSelected(int position);
}
