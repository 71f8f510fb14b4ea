/*
 * A pager page that shows a single ad banner. onCreateView inflates the layout and gives the
 * banner a white background and a white rotating loader. onResume requests an ad with the stored
 * format, page and target ids, and onDestroy releases the banner. A failed load hides the banner
 * but keeps its space in the layout.
 */
package com.obnomex.pdf;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.newscope.epaper.waz.R;
import com.obnomex.pdf.engine.FragmentPage;
import com.obnomex.pdf.engine.PageFragment;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.ui.SASRotatingImageLoader;

public class SASPageFragment extends PageFragment
{	
    protected final static String TAG = SASPageFragment.class.getSimpleName();
	
	protected int formatId;
	
	protected String pageId;
	
	protected int targetId;
	
	/**
	 * Sent as the keyword string with every ad request; empty by default.
	 */
	protected String keywords = "";
	
	protected int[] pageNumbers;
	
	SASBannerView bannerView = null;
	
	public SASPageFragment(int aIndex, FragmentPage aPage, int aGroupId, String aPageId, int aTargetId)
	{
		super();
		this.pageIndex = aIndex;
		this.pageNumbers = aPage.getLogicalPages();
		this.page = aPage;
		
		this.formatId = 35176;
		this.pageId = aPageId;
		this.targetId = 12167;
	}
	
	/**
	 * No-argument constructor leaves every field unset, so onResume and onDestroy would hit a null
	 * bannerView until onCreateView runs.
	 */
	public SASPageFragment()
	{
		
	}
	
	protected SASAdView.AdResponseHandler adResponseHandler = new SASAdView.AdResponseHandler() 
	{
		
		@Override
		public void adLoadingSucceeded(SASAdElement adElement) {
			
		}
		
		@Override
		public void adLoadingFailed(Exception e) {
			// INVISIBLE rather than GONE, so the page layout does not change when no ad arrives.
			bannerView.setVisibility(View.INVISIBLE);
		}
	};
	
	@Override
	public final void onResume() 
	{
		super.onResume();
		// bannerView is created in onCreateView; this call assumes it has already run.
		bannerView.loadAd(formatId, pageId, targetId, true, keywords, adResponseHandler);
	}
	
	@Override
	public final void onDestroy()
	{
		super.onDestroy();
		// Lets the banner release its own resources when the fragment goes away.
		bannerView.onDestroy();
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState)
	{
		View view = inflater.inflate(R.layout.sas_page_fragment, container, false);
		
		this.bannerView = (SASBannerView) view.findViewById(R.id.sas_banner);
		
		this.bannerView.setBackgroundColor(Color.WHITE);
		
		// The loader gets the same white background as the banner.
		View loaderView = new SASRotatingImageLoader(getActivity());
		loaderView.setBackgroundColor(Color.WHITE);
		
		this.bannerView.setLoaderView(loaderView);
		
		return view;
	}
}
