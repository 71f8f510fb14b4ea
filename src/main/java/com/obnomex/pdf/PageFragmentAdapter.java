/*
 * Feeds the reader's page list to the view pager and tracks the page the pager settles on. getItem
 * builds a gallery fragment or a plain page fragment for each entry. setPrimaryItem records the
 * shown fragment and copies its physical and logical page numbers onto the activity. Only when the
 * position really changes does it raise the activity's page callbacks and let the old and new
 * fragments update each other. clearFragments and reload detach and reattach the adapter so every
 * item is rebuilt.
 */
package com.obnomex.pdf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.obnomex.pdf.engine.FragmentPage;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfViewPageFragment;

final class PageFragmentAdapter extends FragmentStatePagerAdapter
{
	final PdfReaderActivity activity;
	int currentPosition;
	PageFragment currentFragment;
	
	
	public PageFragmentAdapter(PdfReaderActivity activity)
	{
		super(activity.getSupportFragmentManager());
		this.activity = activity;
		// -1 matches no position, so the first setPrimaryItem always counts as a page change.
		this.currentPosition = -1;
	}
	
	
	/**
	 * Takes every page fragment off the pager; reload puts the adapter back, so all items are made
	 * again from the page list.
	 */
	final void clearFragments(ViewPager pager)
	{
		pager.setAdapter(null);
		this.currentFragment = null;
		this.currentPosition = -1;
	}
	
	
	final void reload()
	{
		this.activity.viewPager.setAdapter(this);
	}
	
	
	@Override
	public final int getItemPosition(Object object)
	{
		// -2 is PagerAdapter.POSITION_NONE, so any object that is not a PageFragment is dropped on
		// notifyDataSetChanged. A PageFragment moves to its index in the current page list.
		return object instanceof PageFragment ? ((PageFragment)object).indexOfPage(this.activity.pageList) : -2;
	}
	
	
	@Override
	public final Fragment getItem(int position)
	{
		FragmentPage page = this.activity.pageList.get(position);
		
		if(page.isGallery())
			return this.activity.createGroupFragment(position, page);
		
		return PdfReaderActivity.createPageFragment(position);		
	}

	
	@Override
	public final int getCount()
	{
		return this.activity.getPageCount();
	}

	
	@Override
	public final void setPrimaryItem(ViewGroup aContainer, int aPosition, Object aObject)
	{
		super.setPrimaryItem(aContainer, aPosition, aObject);
		
		boolean aPageChange = this.currentPosition != aPosition;
		this.currentPosition = aPosition;
		
		PageFragment aPreviousFragment = this.currentFragment;
		// The cast needs every item to be a PageFragment or null.
		this.currentFragment = (PageFragment)aObject;
		
		// remember which pages are currently visible
		if(aObject instanceof PdfViewPageFragment)
		{
			PdfViewPageFragment aCurrentFragment = (PdfViewPageFragment)aObject;
			this.activity.visiblePhysicalPages = aCurrentFragment.getPage().getPhysicalPages();
			this.activity.visibleLogicalPages = aCurrentFragment.getPage().getLogicalPages();
			this.activity.visibleLogicalPageNos = aCurrentFragment.getPage().getLogicalPageNos();
			
			// A PdfViewPageFragment gets onPageShown with the visible page arrays; any other page
			// fragment gets onPageFragmentUpdated instead.
			if(aPageChange)
				PdfReaderActivity.onPageShown(this.activity, aCurrentFragment, aPosition, this.activity.visiblePhysicalPages, this.activity.visibleLogicalPages, this.activity.visibleLogicalPageNos);
		}
		else if(aObject != null)
		{
			PageFragment aCurrentFragment = (PageFragment)aObject;
			this.activity.visiblePhysicalPages = aCurrentFragment.getPage().getPhysicalPages();
			this.activity.visibleLogicalPages = aCurrentFragment.getPage().getLogicalPages();
			this.activity.visibleLogicalPageNos = aCurrentFragment.getPage().getLogicalPageNos();
			if(aPageChange)
				PdfReaderActivity.onPageFragmentUpdated(this.activity, aCurrentFragment, aPosition);
		}

		// only notify the fragments on an actual page change
		if(aPageChange)
		{
			// The previous fragment is updated from the new one before the new one's onPageHidden
			// runs with the previous one.
			if(aPreviousFragment != null)
				aPreviousFragment.updateFrom(this.currentFragment);
			if(this.currentFragment != null)
				this.currentFragment.onPageHidden(aPreviousFragment);
			// With 12 pages, reaching position 11 calls onPageFragmentLoaded.
			if(aPosition >= this.activity.getPageCount()-1)
				PdfReaderActivity.onPageFragmentLoaded(this.activity, this.currentFragment);
		}
	}
}
