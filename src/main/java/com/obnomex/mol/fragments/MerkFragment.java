/*
 * Screen listing the article bookmarks taken from BookmarkManager, with tap to open and
 * multi-select removal. onCreateView wires the list, its modal multi-choice listener and a
 * SearchFragmentAdapter, and registers with BookmarkManager. reloadArticles copies the manager's
 * items, keeps only ArticleBookmark entries, hands them to the adapter and updates the count text.
 * It runs on resume, on the bookmark and article update events, and through refresh on the UI
 * thread. Back always returns to the library.
 */
package com.obnomex.mol.fragments;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.Html;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.obnomex.mol.xmlfeatures.ArticleBookmark;
import com.obnomex.mol.xmlfeatures.BookmarkManager;
import com.obnomex.mol.xmlfeatures.Refreshable;
import com.obnomex.p4p.cache.CacheItem;
import com.newscope.epaper.waz.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class MerkFragment extends MolBaseFragment implements AdapterView.OnItemClickListener, EventListener, Refreshable
{
	ListView listView;
	SearchFragmentAdapter adapter;
	/**
	 * Filtered list shown by the adapter. onItemClick indexes into it with the tapped row
	 * position.
	 */
	private List<CacheItem> articles = new ArrayList<CacheItem>();
	/**
	 * Set while the action mode is active; MerkChoiceListener toggles it and refreshes the
	 * adapter.
	 */
	boolean editing = false;
	private TextView articleCountText;
    ActionMode actionMode;
	
	@Override
	public boolean shouldInterceptBack()
	{
		((MainActivity)getActivity()).showLibrary();
		return true;
	}
	
    /**
     * The cast is unchecked. Callers pass only entries kept by reloadArticles, which are all
     * ArticleBookmark.
     */
    static Article toArticle(CacheItem bm)
    {
    	return ((ArticleBookmark)bm).getArticle();
    }
    
    void updateArticleCount(int count)
    {
		// Renders the count in bold followed by the localized label, for example "<b>3</b> " plus
		// the string.
		articleCountText.setText(Html.fromHtml("<b>" + count + "</b> " + this.getString(R.string.merkt_article_number)));			
    }

    AbsListView.MultiChoiceModeListener choiceListener = new MerkChoiceListener(this);

    @Override
    public boolean onEvent(String event, Object data)
    {
    	// Events that arrive when the fragment is not added are ignored, since reloadArticles
    	// needs the adapter and string resources.
    	if(isAdded() == false)
    	{
    		return false;
    	}
    	
    	if(event.equals("EvMerkzettelUpdated") || event.equals("EvArticlesUpdated"))
    	{
    	   	reloadArticles();
    	}
    	// The result is true only while the fragment is resumed and visible, whatever the event
    	// was.
    	return isResumed() && isVisible();
    }	
    
    @Override
    public final int getPageType() { return PageType.MERKZETTEL; }
    
    public void reloadArticles()
    {
    	// A new list is built each time, so the filter below does not change the manager's own
    	// collection.
    	articles = new ArrayList<CacheItem>(BookmarkManager.getInstance().getItems());    	
    	// The list shows article bookmarks only; page bookmarks belong to the reader.
    	for (Iterator<CacheItem> it = articles.iterator(); it.hasNext();)
    	{
    		if (!(it.next() instanceof ArticleBookmark)) { it.remove(); }
    	}
    	adapter.setItems(articles);
		updateArticleCount(articles.size());
    }    
    
    @Override
    public final void refresh()
    {
		// Failures while posting, for example with no activity attached, are swallowed, and the
		// refresh is then dropped.
		try
		{
			getActivity().runOnUiThread(new RefreshRunnable(this));
		}
		catch(Throwable t) {}
    }    
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Clearing first drops menu items added elsewhere, so only merk_menu remains.
		menu.clear();
		inflater.inflate(R.menu.merk_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{		
		View root = inflater.inflate(R.layout.merk_fragment, container, false);		
    	articleCountText = (TextView) root.findViewById(R.id.articleNumberText);

		listView = (ListView) root.findViewById(R.id.merk_article_list);
        listView.setOnItemClickListener(this);
    	listView.setMultiChoiceModeListener(choiceListener);
    	listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        
        BookmarkManager.getInstance().addListener(this);
    	setHasOptionsMenu(true);

		adapter = new SearchFragmentAdapter(this, getActivity());		
		listView.setAdapter(adapter);
				
		return root;
	}
	
	   
    @Override
    public void onItemClick(AdapterView<?> listView, View itemView, int itemIndex, long rowId) 
    {
    	// Clicks past the end of the list are ignored. Otherwise every bookmark is converted, and
    	// the reader starts at the tapped index so it can page through all of them.
    	if(itemIndex < articles.size())
    	{
        	List<Article> articlesToShow = new ArrayList<Article>();    		    	
        	for(int i = 0; i < articles.size(); i++) 
        	{ 
        		articlesToShow.add(MerkFragment.toArticle(articles.get(i))); 
        	}
        	PdfAvActivity.launch(getActivity(), articlesToShow, itemIndex);	
    	}        
    }  	
    	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle item selection
		if(item.getItemId() == R.id.merkRemoveAction) 
		{
			// Checking placeholder position -1 puts the modal list into action mode without
			// selecting a real row. MerkChoiceListener ignores this check and clears it later.
			listView.setItemChecked(-1, true);
		    return true;
		}
		else
		{ 
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onResume() 
	{		
		super.onResume();
		Events.post("EvMerkzettelUpdated", this);
		Events.post("EvArticlesUpdated", this);
		this.getActivity().getActionBar().show();		
		((MainActivity)getActivity()).setDrawerLocked(true);
		((MainActivity)getActivity()).getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);		
		((MainActivity)getActivity()).setActionBarTitle(getString(R.string.menuSectionMerk),true);	
		// The explicit reload runs after the action bar setup, so the list is current even if no
		// update event arrives.
		this.reloadArticles();		    	
	}
}
