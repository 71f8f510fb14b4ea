/*
 * Shows a sorted list of articles taken from the fragment arguments, with a bold count line above
 * it, and opens the reader for a clicked article. The integer list type from the arguments decides
 * the section. A value of 1 picks radar for the page type, title and back target; any other value
 * picks search. Locked articles, meaning those whose issue the app storage does not accept, and
 * articles without content are left out of the list handed to the reader. The adapter is redrawn
 * on article-update and purchase-success events.
 */
package com.obnomex.mol.fragments;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.events.EventListener;
import com.obnomex.events.Events;
import com.obnomex.mol.MainActivity;
import com.obnomex.mol.MolBaseFragment;
import com.obnomex.mol.PageType;
import com.obnomex.mol.PdfAvActivity;
import com.obnomex.mol.xmlfeatures.Article;
import com.obnomex.p4p.App;
import com.newscope.epaper.waz.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SearchResultFragment extends MolBaseFragment implements
		AdapterView.OnItemClickListener, EventListener {

	/**
	 * Sorted in place in onCreateView; onItemClick relies on it having the same order as the
	 * adapter rows.
	 */
	List<Article> articles;
	
	TextView numberText;
	ListView resultList;
	SearchResultAdapter adapter;
	private int listType;
	
	
	/**
	 * Articles without an issue are never locked.
	 */
	static protected boolean isLocked(Article article) {
		return article.getIssue()!=null && !App.getInstance().getStorage().accepts(article.getIssue());
	}

	@Override
	public final boolean shouldInterceptBack() {
		if(listType==1) {
			((MainActivity) getActivity()).showRadar();
		} else {
			((MainActivity) getActivity()).showSearch();
		}
		return true;
	};
	
	@Override
	public final boolean onEvent(String key, Object obj) {
		// Events are ignored while detached; true is returned only when the fragment is resumed
		// and visible.
		if (isAdded()) {
			if (key.equals("EvArticlesUpdated")
					|| key.equals("evPayLibPurchaseSuccess")) {
				if (this.adapter != null) {
					this.adapter.notifyDataSetChanged();
				}
			}
			
			return (this.isResumed() && this.isVisible());
		} else {
			return false;
		}
	}

	@Override
	public final boolean isDrawerLocked() {
		// shouldInterceptBack always returns true, so the drawer is always locked here; it is not
		// called because calling it also navigates.
		return true;
	}
	
	@Override
	public final int getPageType() {
		return (listType==1 ? PageType.RADAR : PageType.SEARCH);
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.search_result_fragment, container,
				false);

		numberText = (TextView) v.findViewById(R.id.search_result_number_text);
		resultList = (ListView) v.findViewById(R.id.search_result_list);
		resultList.setOnItemClickListener(this);
		
		// The arguments must hold the article list and the list type; Collections.sort requires
		// Article to be Comparable.
		articles = getArguments().getParcelableArrayList("articles_bundle");
		Collections.sort(articles);
		
		listType = getArguments().getInt("articles_bundle_type");
		
		int number = articles.size();
		// For 12 results the line is a bold 12 followed by the searchResultNumber string.
		numberText.setText(Html.fromHtml("<b>" + number + "</b> " + getString(R.string.searchResultNumber)));
		
		adapter = new SearchResultAdapter(this, getActivity(),articles);
		resultList.setAdapter(adapter);

		this.setHasOptionsMenu(true);

		return v;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Only unlocked articles with content go to the reader. p counts the skipped ones above
		// the click, e.g. a click at 3 with one skipped above opens index 2. A click on a
		// skipped row opens nothing.
		ArrayList<Article> ls = new ArrayList<Article>(articles.size());
		int p = position;
		
		// locked articles and those without content are skipped, so the clicked index shifts
		for (int i = 0; i < articles.size(); i++) {
			Article article = articles.get(i);
			if (!isLocked(article) && article.getContent()!=null) {
				ls.add(article);
			} else {
				if (i < position) {
					p--;
				} else if (i == position) {
					return;
				}
			}
		}
		
		// p now indexes ls, which keeps the sorted order minus the skipped articles.
		PdfAvActivity.launch(getActivity(),ls, p);
	
	}

	@Override
	public final void onResume() {
		super.onResume();
		this.getActivity().getActionBar().show();
		// Posts the two keys that onEvent reacts to.
		Events.post("EvArticlesUpdated", this);
		Events.post("evPayLibPurchaseSuccess", this);
		this.getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		
		if(listType==1) {
			((MainActivity) this.getActivity()).setActionBarTitle(
					getString(R.string.menuSectionRadar), false);
		} else {
			((MainActivity) this.getActivity()).setActionBarTitle(
					getString(R.string.menuSectionSearch), false);
		}
		
		
		((MainActivity) this.getActivity()).setDrawerIndicatorEnabled(false);
	}
}
