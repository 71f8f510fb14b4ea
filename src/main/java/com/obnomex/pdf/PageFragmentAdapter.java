package com.obnomex.pdf;

import android.support.v4.app.Fragment;
import android.support.v4.app.ah;
import android.view.ViewGroup;

import com.obnomex.pdf.engine.FragmentPage;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfViewPageFragment;

final class PageFragmentAdapter extends ah
{
	final PdfReaderActivity activity;
	int currentPosition;
	PageFragment currentFragment;
	
	
	public PageFragmentAdapter(PdfReaderActivity activity)
	{
		super(activity.getSupportFragmentManager());
		this.activity = activity;
		this.currentPosition = -1;
	}
	
	
	@Override
	public final int a(Object object)
	{
		// -2 is the pager's POSITION_NONE, so objects other than PageFragment are dropped and
		// recreated on data change.
		return object instanceof PageFragment ? ((PageFragment)object).indexOfPage(this.activity.pageList) : -2;
	}
	
	
	@Override
	public final Fragment a(int position)
	{
		FragmentPage page = this.activity.pageList.get(position);
		
		if(page.isCustomPage())
			return this.activity.createCustomPageFragment(position, page);
		
		return PdfReaderActivity.createPdfPageFragment(position);		
	}

	
	@Override
	public final int b()
	{
		return this.activity.getPageCount();
	}

	
	@Override
	public final void b(ViewGroup aContainer, int aPosition, Object aObject)
	{
		super.b(aContainer, aPosition, aObject);
		
		// The pager calls this repeatedly for the same position; the flag limits listeners to real
		// page changes.
		boolean aPageChange = this.currentPosition != aPosition;
		this.currentPosition = aPosition;
		
		PageFragment aPreviousFragment = this.currentFragment;
		this.currentFragment = (PageFragment)aObject;
		
		// remember which pages are currently visible
		if(aObject instanceof PdfViewPageFragment)
		{
			PdfViewPageFragment aCurrentFragment = (PdfViewPageFragment)aObject;
			this.activity.visiblePhysicalPages = aCurrentFragment.getPdfPage().getPhysicalPageIndices();
			this.activity.visibleLogicalPages = aCurrentFragment.getPdfPage().getLogicalPageIndices();
			this.activity.visibleLogicalPageNos = aCurrentFragment.getPdfPage().getLogicalPageNumbers();
			
			if(aPageChange)
				PdfReaderActivity.access$4100(this.activity, aCurrentFragment, aPosition, this.activity.visiblePhysicalPages, this.activity.visibleLogicalPages, this.activity.visibleLogicalPageNos);
		}
		else
		{
			PageFragment aCurrentFragment = (PageFragment)aObject;
			this.activity.visiblePhysicalPages = aCurrentFragment.getPage().getPhysicalPageIndices();
			this.activity.visibleLogicalPages = aCurrentFragment.getPage().getLogicalPageIndices();
			this.activity.visibleLogicalPageNos = aCurrentFragment.getPage().getLogicalPageNumbers();
			if(aPageChange)
				PdfReaderActivity.access$4000(this.activity, aCurrentFragment, aPosition);
		}

		// only notify the fragments on an actual page change
		if(aPageChange)
		{
			if(aPreviousFragment != null)
				aPreviousFragment.updateFrom(this.currentFragment);
			if(this.currentFragment != null)
				this.currentFragment.onPageHidden(aPreviousFragment);
			// Triggered on reaching the last page, or beyond it if the count shrank.
			if(aPosition >= this.activity.getPageCount()-1)
				PdfReaderActivity.access$3900(this.activity, this.currentFragment);
		}
	}
}
