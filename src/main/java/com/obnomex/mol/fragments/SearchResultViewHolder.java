/*
 * Holds the views of one search_list_row so SearchFragmentAdapter can fill them without repeated
 * lookups. The view fields are package-private and written directly by the adapter. setArticle
 * only records the row's current article.
 */
package com.obnomex.mol.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.mol.xmlfeatures.Article;
import com.obnomex.mol.xmlfeatures.BookmarkManager;
import com.obnomex.mol.xmlfeatures.Refreshable;
import com.newscope.epaper.waz.R;

final class SearchResultViewHolder implements Refreshable {
		
	final SearchFragmentAdapter owner;
	
	TextView newspaperInfo; // newspaper name, release date and category
	TextView titleView;
	TextView descriptionView;
	private Button buyButton;
	ImageView selectMark;
	ProgressBar progressBar;
	
	private Article article;
	
	public SearchResultViewHolder(SearchFragmentAdapter owner, final View v) {
		this.owner = owner;
		newspaperInfo = ((TextView)v.findViewById(R.id.search_result_newspaperInfo));
		titleView = ((TextView)v.findViewById(R.id.search_result_articleTitle));
		descriptionView = ((TextView)v.findViewById(R.id.search_result_articleDescription));
		buyButton = ((Button) v.findViewById(R.id.search_result_buyButton));
		selectMark = (ImageView) v.findViewById(R.id.merkSelectMark);
		progressBar = ((ProgressBar)v.findViewById(R.id.search_result_progressBar));
		
		// Every holder created registers itself with the BookmarkManager singleton; its refresh
		// callback does nothing.
		BookmarkManager.getInstance().addListener(this);
	}
	
	public final void setArticle(Article currentArticle) {
		this.article = currentArticle;
	}
	
	@Override
	public final void refresh() {
	}
}
