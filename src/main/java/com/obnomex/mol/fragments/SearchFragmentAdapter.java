/*
 * Turns a list of CacheItem entries into search_list_row rows for a MerkFragment. The owner
 * converts each entry to an Article. Each row shows an info line, a title and a body rendered from
 * HTML, with a progress bar while the body is null. While the owner is editing, a selection mark
 * reflects whether the owner's list has that position checked.
 */
package com.obnomex.mol.fragments;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obnomex.mol.xmlfeatures.Article;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.cache.CacheItem;
import com.obnomex.util.TimeFormatter;
import com.newscope.epaper.waz.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

final class SearchFragmentAdapter extends BaseAdapter {
	
	/**
	 * Supplies toArticle, the editing flag and the listView that getView reads.
	 */
	final MerkFragment owner;
	
	private Context context;
	/**
	 * setItems clears this list and copies entries in, so later changes to the caller's list do
	 * not reach the adapter.
	 */
	private List<CacheItem> articles;

	public SearchFragmentAdapter(final MerkFragment owner, Context context) {
		this.owner = owner;
		this.context = context;
		articles = new ArrayList<CacheItem>();
	};
	
	
	/**
	 * Joins issue name, release date as day.month.year and category with " | ". Any exception
	 * stops the join and returns what was built so far; a null issue throws on getName and gives
	 * an empty string.
	 */
	private static String buildInfoLine(Article article) {
		String s = "";
		
		Issue issue=article.getIssue();
		try {
			s += issue.getName();
			
			SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
			s += " | " + df.format(issue.getReleaseDate());
			s += " | " + article.getCategory();
		} catch (Throwable t) {
		}
	
		return s;
	}
	
	/**
	 * Out-of-range positions give null instead of throwing.
	 */
	public final CacheItem getItemAt(int position) {
		if(position>=0 && position < articles.size())
			return articles.get(position);
		else
			return null;
	}
	
	public final List<CacheItem> getItems(){
		// Returns the live internal list, not a copy.
		return articles;
	}

	public final void setItems(final List<CacheItem> articles) {
		this.articles.clear();
		if (articles != null && articles.size() > 0) {
			this.articles.addAll(articles);
		}
		this.notifyDataSetChanged();
	}

	@Override
	public final int getCount() {
		return articles.size();
	}

	@Override
	public final Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public final long getItemId(int position) {
		// Ids are the positions themselves; position -1 maps to 0.
		if(position == -1)
			return 0;
		else
			return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		SearchResultViewHolder mrvh;
		
		// lets see if we have got a previous view (the convertView). if not then create a new one
		if(convertView != null && convertView.getTag() instanceof SearchResultViewHolder) {
			// does the old view already contain ViewHolder? -> use it instead of creating a new View
			mrvh = (SearchResultViewHolder) convertView.getTag();
		} else {
			// create a new ViewHolder
			LayoutInflater inflater = LayoutInflater.from(context);
			
			convertView = inflater.inflate(R.layout.search_list_row,parent,false);
			
			// create a new ViewHolder and immediately store it into the view for future use
			mrvh = new SearchResultViewHolder(this,convertView);
			convertView.setTag(mrvh);
		}
		
		// Fill the ViewHolder with data
		Article merk = owner.toArticle(getItemAt(position));
		mrvh.setArticle(merk);
		
		// Marks are visible only while the owner is editing, and the checked state is read from
		// the owner's list on every bind, so recycled rows show the right mark.
		if(owner.editing) {
			mrvh.selectMark.setVisibility(View.VISIBLE);
			
			// shall we check the box?
			if(owner.listView.isItemChecked(position))
				mrvh.selectMark.setImageResource(R.drawable.selection_filled);
			else
				mrvh.selectMark.setImageResource(R.drawable.selection_empty);
			
		} else {
			mrvh.selectMark.setVisibility(View.INVISIBLE);
		}
		
		String zeitungbuch = buildInfoLine(merk); // newspaper name, release date and category
		mrvh.newspaperInfo.setText(zeitungbuch);

		// A null title shows empty text instead of being passed to Html.fromHtml.
		mrvh.titleView.setText(merk.getTitle() == null ? "" : Html.fromHtml(merk.getTitle()));
		
		// A null body shows the progress bar and an empty description; a present body is prepared
		// and formatted by TimeFormatter, then rendered as HTML.
		if (merk.getBody() == null) {
			mrvh.descriptionView.setText("");
			mrvh.progressBar.setVisibility(View.VISIBLE);
		} else {
			mrvh.progressBar.setVisibility(View.INVISIBLE);
			String body = TimeFormatter.prepareText(merk.getBody());
			body = TimeFormatter.formatBody(body);
			mrvh.descriptionView.setText(Html.fromHtml(body));
		}
		
		return convertView;
	}
}
