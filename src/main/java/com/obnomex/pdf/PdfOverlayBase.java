/*
 * Builds the overlay lazily, the first time show, hide or refresh runs, and tracks its visibility,
 * the page list and the selected physical pages. The page list comes from the reader's static
 * getPages. Each thumbnail binds through a PdfThumbHolderBase kept in the view tag, and clicks
 * jump to a page via showPage. Bookmark state and changes go to the reader's arePagesLoaded,
 * isPageLoaded, downloadPages and clearPages. Subclasses extend it through createOverlayView,
 * createThumbHolder and the shown and hidden hooks.
 */
package com.obnomex.pdf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.newscope.epaper.waz.R;
import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.uilib.HorizontalListView;

/**
 * The reader's overlay over the pages: its view (made once by createOverlayView), the thumbnails of
 * the pages (this adapter, one item per page) and the pages shown. Subclasses build the panels and
 * buttons; the base only tracks the state and offers the bookmark helpers.
 */
public class PdfOverlayBase extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener
{
	/** The document's pages, one per thumbnail. */
	protected PdfPage[] pages;
	/** The physical pages shown. */
	protected int[] selectedPages;
	protected String singlePageFormat;
	protected String pagePairFormat;
	/** The overlay's view as createOverlayView made it; null when there is none. */
	protected View searchContainer;
	protected InputMethodManager inputMethodManager;
	/**
	 * The base never assigns thumbsList, searchList, panoramaBtn or the goto and extra views; they
	 * stay null unless other code sets them.
	 */
	protected HorizontalListView thumbsList;
	protected ListView searchList;
	protected ImageView bookmarkBtn;
	protected View panoramaBtn;
	protected View closeBtn;
	protected View bookmarkAddPanel;
	protected View bookmarkRemovePanel;
	protected View bookmarkAddBtn;
	protected View bookmarkRemoveBtn;
	protected View shareBtn;
	protected View sharePanel;
	protected View shareConfirmBtn;
	protected View gotoBtn;
	protected View gotoPanel;
	protected View gotoNextBtn;
	protected View gotoPrevBtn;
	protected View extraPanel;
	/** Largest width of a single page image (share, bookmark). */
	protected int placeholderFull;
	/** Largest width of a two-page image. */
	protected int placeholderPartial;
	/** Largest height of a page image. */
	protected int shareSize;
	/**
	 * The state requested by show and hide, kept even before the view exists.
	 */
	private boolean visible = false;
	/**
	 * Set once and never reset, so the views are looked up a single time.
	 */
	private boolean created = false;
	
	
	public PdfOverlayBase()
	{
		super();
	}
	
	
	public final PdfReaderActivity getActivity()
	{
		// May be null; ensureCreated then waits for a later call before building.
		return PdfReaderActivity.getInstance();
	}
	
	
	/**
	 * Makes the overlay's view on first use, after the reader has set its layout, and starts it
	 * hidden.
	 */
	private void ensureCreated()
	{
		if(this.created || getActivity() == null)
			return;
		// Set before any lookup so that a createOverlayView calling refresh, show or hide does not
		// build twice.
		this.created = true;
		PdfReaderActivity activity = getActivity();
		this.singlePageFormat = activity.getString(R.string.page_number_format);
		this.pagePairFormat = activity.getString(R.string.page_range_format);
		this.inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		this.placeholderFull = activity.sizeA;
		this.placeholderPartial = activity.sizeB;
		this.shareSize = activity.sizeC;
		// the page bookmark and share panels of the reader's layout (a subclass wires bookmarkBtn)
		this.bookmarkBtn = (ImageView)activity.findViewById(R.id.pdfOverlayBookmarkBtn);
		this.bookmarkAddPanel = activity.findViewById(R.id.pdfOverlayBookmarkAddPanel);
		this.bookmarkAddBtn = listenTo(activity.findViewById(R.id.pdfOverlayBookmarkAddBtn));
		this.bookmarkRemovePanel = activity.findViewById(R.id.pdfOverlayBookmarkRemovePanel);
		this.bookmarkRemoveBtn = listenTo(activity.findViewById(R.id.pdfOverlayBookmarkRemoveBtn));
		this.shareBtn = listenTo(activity.findViewById(R.id.pdfOverlayShareBtn));
		if(this.shareBtn != null && !activity.canSendPageByEmail())
			this.shareBtn.setVisibility(View.GONE);
		this.sharePanel = activity.findViewById(R.id.pdfOverlaySharePanel);
		this.shareConfirmBtn = listenTo(activity.findViewById(R.id.pdfOverlayShareConfirmBtn));
		this.closeBtn = listenTo(activity.findViewById(R.id.pdfOverlayCloseBtn));
		this.searchContainer = createOverlayView();
		// Trace: the first show() builds while visible is still false, so the view is hidden and
		// onOverlayHidden runs; show then makes it visible and calls onOverlayShown, so subclasses
		// see a hidden state before any shown one.
		if(!this.visible)
		{
			if(this.searchContainer != null)
				this.searchContainer.setVisibility(View.GONE);
			onOverlayHidden();
		}
	}
	
	
	/**
	 * Makes this overlay the view's click listener; the view may be absent (null).
	 */
	private View listenTo(View view)
	{
		if(view != null)
			view.setOnClickListener(this);
		// Returning the view lets each lookup be assigned in one line.
		return view;
	}
	
	
	/**
	 * Builds the overlay's view from the reader's layout; the base uses its overlay container.
	 */
	protected View createOverlayView()
	{
		return getActivity().findViewById(R.id.pdfReaderOverlayViewContainer);
	}
	
	
	protected PdfThumbHolderBase createThumbHolder(View thumb)
	{
		return new PdfThumbHolderBase(this, thumb);
	}
	
	
	public final void show(int[] physicalPages)
	{
		ensureCreated();
		this.visible = true;
		// The caller's array is kept, not copied, so later changes to it show up in the selection.
		this.selectedPages = physicalPages;
		if(this.searchContainer != null)
			this.searchContainer.setVisibility(View.VISIBLE);
		onOverlayShown();
		// Notifies the adapter so the thumbnails redraw with the new selection.
		refreshSelection();
	}
	
	
	public final void hide()
	{
		ensureCreated();
		this.visible = false;
		if(this.searchContainer != null)
			this.searchContainer.setVisibility(View.GONE);
		onOverlayHidden();
	}
	
	
	public final boolean isVisible()
	{
		return this.visible;
	}
	
	
	/**
	 * Reloads the pages (e.g. after bookmarks changed) and redraws the thumbnails.
	 */
	public final void refresh()
	{
		ensureCreated();
		// Without a document the list is emptied, and getCount gives 0.
		this.pages = PdfReaderActivity.getDocument() == null ? null : PdfReaderActivity.getPages();
		notifyDataSetChanged();
		// This notifies the adapter a second time when a selection exists.
		refreshSelection();
	}
	
	
	/**
	 * Back while the overlay shows.
	 */
	public final void goBack()
	{
		closeOverlay();
	}
	
	
	/**
	 * The reader shows other pages.
	 */
	public final void setCurrentPages(int[] physicalPages)
	{
		// Unlike show, this leaves visibility and creation untouched.
		updateSelectedPages(physicalPages);
	}
	
	
	public void updateSelectedPages(int[] selectedPages)
	{
		this.selectedPages = selectedPages;
		notifyDataSetChanged();
	}
	
	
	public void refreshSelection()
	{
		// No selection yet means nothing to redraw.
		if(this.selectedPages != null)
			updateSelectedPages(this.selectedPages);
	}
	
	
	/**
	 * A result for the reader; true when the overlay handled it.
	 */
	public boolean onActivityResult(int requestCode, int resultCode)
	{
		// The base claims no result.
		return false;
	}
	
	
	protected void onOverlayShown()
	{
	}
	
	
	protected void onOverlayHidden()
	{
	}
	
	
	public boolean isSearchVisible()
	{
		// False while no overlay view exists.
		return this.searchContainer != null && this.searchContainer.getVisibility() == View.VISIBLE;
	}
	
	
	public void closeOverlay()
	{
		hideOverlay();
	}
	
	
	/**
	 * Hides the overlay through the reader, which also moves its progress view.
	 */
	protected final void hideOverlay()
	{
		// Nothing happens without a reader instance.
		if(getActivity() != null)
			getActivity().hideOverlay();
	}
	
	
	/**
	 * Shows the thumbnail at the given position.
	 */
	protected boolean goToPage(int position, boolean animated)
	{
		// For example, with 10 pages, position 3 asks the reader to show pages[3].getIndex(); -1,
		// 10 or a missing list give false without calling the reader. Otherwise the result is
		// showPage's.
		return this.pages != null && position >= 0 && position < this.pages.length
				&& getActivity().showPage(this.pages[position].getIndex(), animated);
	}
	
	
	protected boolean isPageSelected(PdfPage pageInfo)
	{
		// The null check in the loop condition makes a missing selection match nothing.
		for(int i = 0; this.selectedPages != null && i < this.selectedPages.length; i++)
		{
			if(this.selectedPages[i] == pageInfo.getIndex())
				return true;
		}
		return false;
	}
	
	
	/**
	 * "Seite 3" for one page, "Seiten 4 - 5" for two.
	 */
	public String formatPageLabel(int[] pageNumbers)
	{
		// Needs at least one number; from a longer array only the first two are used.
		return pageNumbers.length == 1 ? String.format(this.singlePageFormat, pageNumbers[0])
				: String.format(this.pagePairFormat, pageNumbers[0], pageNumbers[1]);
	}
	
	
	/**
	 * True when all the given physical pages have a bookmark.
	 */
	protected final boolean isBookmarked(int[] physicalPages)
	{
		// Answered by the reader's arePagesLoaded for the whole array.
		return getActivity().arePagesLoaded(physicalPages);
	}
	
	
	public final boolean isPageBookmarked(PdfPage pageInfo)
	{
		return getActivity().isPageLoaded(pageInfo);
	}
	
	
	/**
	 * Adding and removing go through the reader's downloadPages and clearPages; the overlay keeps
	 * no bookmark state of its own.
	 */
	protected final void addBookmark(int[] physicalPages)
	{
		getActivity().downloadPages(physicalPages);
	}
	
	
	protected final void removeBookmark(int[] physicalPages)
	{
		getActivity().clearPages(physicalPages);
	}
	
	
	@Override
	public int getCount()
	{
		return this.pages == null ? 0 : this.pages.length;
	}
	
	
	@Override
	public Object getItem(int position)
	{
		return this.pages[position];
	}
	
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	
	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		if(view == null)
		{
			// The base thumbnail is a plain TextView. Its holder, from createThumbHolder, is kept
			// in the tag so recycled views rebind without a new holder.
			view = new TextView(parent.getContext());
			view.setTag(createThumbHolder(view));
		}
		((PdfThumbHolderBase)view.getTag()).bind(this.pages[position], position);
		return view;
	}
	
	
	/**
	 * The base has no buttons of its own.
	 */
	@Override
	public void onClick(View view)
	{
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// A tap jumps to the page without animation.
		goToPage(position, false);
	}
}
