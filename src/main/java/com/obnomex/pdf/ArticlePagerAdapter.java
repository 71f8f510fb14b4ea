package com.obnomex.pdf;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ah;
import android.view.ViewGroup;

import com.obnomex.pdf.PdfArticleViewActivity.ArticleFragment;

public final class ArticlePagerAdapter extends ah
{
	final PdfArticleViewActivity activity;
	

	public ArticlePagerAdapter(PdfArticleViewActivity activity, FragmentManager fm)
	{
		super(fm);
		this.activity = activity;
	}

	@Override
	public final Fragment a(int aPosition)
	{
		ArticleFragment aFragment = activity.createFragment();
		Bundle aData = new Bundle();
		// The position goes in the arguments bundle so the fragment can recover its article after
		// being recreated.
		aData.putInt("fragmentIdxARG", aPosition);
		aFragment.e(aData);
		return aFragment;
	}

	@Override
	public final int b()
	{
		return activity.articles.size();
	}
	
	
	@Override
	public final void b(ViewGroup aContainer, int aPosition, Object aObject)
	{
		super.b(aContainer, aPosition, aObject);
		if(aObject != null)
		{
			// The object given for the position becomes the activity's current fragment and is
			// refreshed so a font change made elsewhere shows.
			this.activity.currentFragment = (ArticleFragment)aObject;
			this.activity.currentFragment.refreshIfFontChanged();
		}
	}
}
