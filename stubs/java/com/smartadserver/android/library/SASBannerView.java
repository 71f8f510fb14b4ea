/*
 * Stand-in for the Smart AdServer SDK (not available here): a banner that never loads an ad.
 */
package com.smartadserver.android.library;

import android.content.Context;
import android.util.AttributeSet;

import com.smartadserver.android.library.ui.SASAdView;

/**
 * A banner ad view of the stand-in SDK; see SASAdView.
 */
public class SASBannerView extends SASAdView
{
	public SASBannerView(Context context)
	{
		super(context);
	}
	
	
	public SASBannerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
