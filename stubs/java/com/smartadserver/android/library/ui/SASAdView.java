/*
 * Stand-in for the Smart AdServer SDK (not available here): a view that never loads an ad. Only
 * the members the app uses exist.
 */
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.smartadserver.android.library.model.SASAdElement;

/**
 * An ad view of the stand-in SDK: loadAd reports a failure to the handler, on the UI thread.
 */
public class SASAdView extends FrameLayout
{
	/** Told how an ad request ended. */
	public interface AdResponseHandler
	{
		void adLoadingSucceeded(SASAdElement adElement);
		
		void adLoadingFailed(Exception e);
	}
	
	
	private View loaderView;
	
	
	public SASAdView(Context context)
	{
		super(context);
	}
	
	
	public SASAdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	
	/**
	 * The stand-in has no ad server: the handler is told that no ad was loaded.
	 */
	public void loadAd(int formatId, String pageId, int targetId, boolean master, String target, final AdResponseHandler handler)
	{
		if(handler == null)
			return;
		post(new Runnable()
		{
			@Override
			public void run()
			{
				handler.adLoadingFailed(new Exception("No ad (Smart AdServer stand-in)"));
			}
		});
	}
	
	
	/**
	 * The view shown while an ad loads; the stand-in never shows it.
	 */
	public void setLoaderView(View loaderView)
	{
		this.loaderView = loaderView;
	}
	
	
	public void onDestroy()
	{
		this.loaderView = null;
		removeAllViews();
	}
}
