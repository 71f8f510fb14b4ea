/*
 * Supplies article pages to a view pager. Each position gets a fresh fragment from the activity,
 * tagged with its index, and the page the pager settles on becomes the activity's current
 * fragment.
 */
package com.obnomex.pdf;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.obnomex.pdf.PdfArticleViewActivity.ArticleFragment;

public final class ArticlePagerAdapter extends FragmentStatePagerAdapter
{
	final PdfArticleViewActivity activity;
	

	public ArticlePagerAdapter(PdfArticleViewActivity activity, FragmentManager fm)
	{
		super(fm);
		this.activity = activity;
	}

	@Override
	public final Fragment getItem(int aPosition)
	{
		ArticleFragment aFragment = activity.createFragment();
		Bundle aData = new Bundle();
		// The index is stored under the key "fragmentIdxARG", so code reading the fragment's
		// arguments must use that same key.
		aData.putInt("fragmentIdxARG", aPosition);
		aFragment.setArguments(aData);
		return aFragment;
	}

	@Override
	public final int getCount()
	{
		return activity.articles.size();
	}
	
	
	@Override
	public final void setPrimaryItem(ViewGroup aContainer, int aPosition, Object aObject)
	{
		super.setPrimaryItem(aContainer, aPosition, aObject);
		// A null object leaves the activity's current fragment as it was; otherwise the new
		// current fragment gets a chance to refresh for a font change.
		if(aObject != null)
		{
			this.activity.currentFragment = (ArticleFragment)aObject;
			this.activity.currentFragment.refreshIfFontChanged();
		}
	}
}
