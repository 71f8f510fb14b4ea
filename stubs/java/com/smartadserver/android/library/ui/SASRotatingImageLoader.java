/*
 * Stand-in for the Smart AdServer SDK (not available here): the loading indicator view.
 */
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * The view shown while an ad loads: a plain spinning progress indicator.
 */
public class SASRotatingImageLoader extends ProgressBar
{
	public SASRotatingImageLoader(Context context)
	{
		super(context);
		setIndeterminate(true);
	}
}
