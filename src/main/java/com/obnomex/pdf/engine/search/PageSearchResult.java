/*
 * Runs a case-insensitive full-text search and backs the result list. A query comes from the
 * search field's editor action or a direct search call, and is matched over each page text of a
 * TextIndexFile. Each page with a match becomes one Hit holding its raw page, its match count and
 * an excerpt around the first match. The ListView shows those hits through this adapter, and
 * clicking one asks the reader activity to show that page. setSearchEdit and setResultList wire
 * the views to this object, so they must be called before input or clicks reach it.
 */
package com.obnomex.pdf.engine.search;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.newscope.epaper.waz.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfDocument;
import com.obnomex.pdf.engine.PdfPage;

import java.util.ArrayList;

/**
 * The full-text search of the reader: runs the query typed into the search field over the page
 * texts, lists one hit per page with the text around its first match, and shows the page of a hit
 * picked from the list.
 */
public class PageSearchResult extends BaseAdapter implements TextView.OnEditorActionListener, AdapterView.OnItemClickListener
{
	/** Characters shown on each side of a match. */
	private static final int CONTEXT_CHARS = 40;
	/**
	 * Null when built from a PdfDocument, so search then always finds nothing.
	 */
	private final TextIndexFile index;
	/**
	 * Used only to turn raw pages into page labels; it may be null.
	 */
	private final PdfDocument document;
	private final ArrayList<Hit> hits = new ArrayList<Hit>();
	private EditText searchEdit;
	private ListView resultList;
	
	
	/**
	 * Searches the server-made page texts.
	 */
	public PageSearchResult(TextIndexFile index)
	{
		this.index = index;
		this.document = index.getDocument();
	}
	
	
	/**
	 * Searches the document's own text layer; the engine's documents give no page text, so
	 * nothing is found.
	 */
	public PageSearchResult(PdfDocument document)
	{
		this.index = null;
		this.document = document;
	}
	
	
	public final void setSearchEdit(EditText edit)
	{
		this.searchEdit = edit;
		if(edit != null)
		{
			// Makes the keyboard offer a search key, so that onEditorAction receives
			// IME_ACTION_SEARCH.
			edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			edit.setOnEditorActionListener(this);
		}
	}
	
	
	public final void setResultList(ListView list)
	{
		this.resultList = list;
		if(list != null)
		{
			// The list both reads its rows from this adapter and reports clicks to it.
			list.setAdapter(this);
			list.setOnItemClickListener(this);
		}
	}
	
	
	/**
	 * Case-insensitive; an empty query clears the list. Returns the number of pages found.
	 */
	public final int search(String query)
	{
		// Hits of the previous query are dropped first, so an empty query still leaves an empty
		// list.
		this.hits.clear();
		String text = query == null ? "" : query.trim();
		if(text.length() > 0 && this.index != null)
		{
			for(int i = 0; i < this.index.getPageCount(); i++)
			{
				String pageText = this.index.getText(i);
				int first = -1;
				int count = 0;
				// Matches are counted without overlap: "aa" in "aaaa" matches at 0, then the jump
				// below moves the scan to 2, giving count 2 and first 0.
				for(int at = 0; at + text.length() <= pageText.length(); at++)
				{
					if(pageText.regionMatches(true, at, text, 0, text.length()))
					{
						if(first < 0)
							first = at;
						count++;
						at += text.length() - 1;
					}
				}
				if(first >= 0)
					this.hits.add(new Hit(this.index.getRawPage(i), count, excerpt(pageText, first, text.length())));
			}
		}
		// Called on every path, so the list redraws even when nothing was found.
		notifyDataSetChanged();
		return this.hits.size();
	}
	
	
	/**
	 * The match with up to CONTEXT_CHARS on each side, white space collapsed, "…" where cut.
	 */
	private static String excerpt(String text, int start, int length)
	{
		// For start 100, length 5 and a text of 120 characters: from is 60 and to is min(120, 145)
		// = 120, so there is a leading "…" but no trailing one.
		int from = Math.max(0, start - PageSearchResult.CONTEXT_CHARS);
		int to = Math.min(text.length(), start + length + PageSearchResult.CONTEXT_CHARS);
		String excerpt = text.substring(from, to).replaceAll("\\s+", " ").trim();
		return (from > 0 ? "…" : "") + excerpt + (to < text.length() ? "…" : "");
	}
	
	
	/**
	 * The page label of a raw page ("5", "6-7").
	 */
	private String labelOf(int rawPage)
	{
		// Falls back to rawPage + 1 when there is no document, the page is out of range or getPage
		// answers null.
		PdfPage page = this.document == null || rawPage < 0 || rawPage >= this.document.getPageCount() ? null : this.document.getPage(rawPage);
		return page == null ? String.valueOf(rawPage + 1) : page.getPageLabel();
	}
	
	
	@Override
	public final boolean onEditorAction(TextView view, int actionId, KeyEvent event)
	{
		// Enter is handled only on key-down, so its matching key-up returns false.
		if(actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
				|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN))
		{
			search(view.getText().toString());
			PdfReaderActivity reader = PdfReaderActivity.getInstance();
			if(reader != null)
				reader.hideKeyboard(view);
			// Returning true consumes the action, so the field does not also act on it itself.
			return true;
		}
		return false;
	}
	
	
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		PdfReaderActivity reader = PdfReaderActivity.getInstance();
		// Positions past the current hits are ignored.
		if(reader != null && position < this.hits.size())
		{
			if(this.searchEdit != null)
				reader.hideKeyboard(this.searchEdit);
			reader.showPagesAt(new int[] { this.hits.get(position).rawPage }, false);
			reader.hideOverlay();
		}
	}
	
	
	@Override
	public final int getCount()
	{
		return this.hits.size();
	}
	
	
	@Override
	public final Object getItem(int position)
	{
		return this.hits.get(position);
	}
	
	
	@Override
	public final long getItemId(int position)
	{
		// The raw page serves as the row id, which is unique because each page adds at most one
		// hit.
		return this.hits.get(position).rawPage;
	}
	
	
	@Override
	public final View getView(int position, View view, ViewGroup parent)
	{
		// Recycled rows are reused; simple_list_item_1 is a single TextView, which is what makes
		// the cast below hold.
		if(view == null)
			view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
		Hit hit = this.hits.get(position);
		((TextView)view).setText(parent.getContext().getString(R.string.pdf_search_hit_format, labelOf(hit.rawPage), hit.excerpt));
		return view;
	}
	
	
	/**
	 * The matches on one raw page.
	 */
	static final class Hit
	{
		final int rawPage;
		final int count;
		final String excerpt;
		
		
		Hit(int rawPage, int count, String excerpt)
		{
			this.rawPage = rawPage;
			this.count = count;
			this.excerpt = excerpt;
		}
		
		
		@Override
		public final String toString()
		{
			return this.rawPage + ": " + this.count + " × " + this.excerpt;
		}
	}
}
