/*
 * Backs the index grid with the activity's pdfEngines array, one cell per page. getView binds a
 * cell and asks the reader's page set for its thumbnail, passing the cell's holder as host. A
 * cached bitmap is shown at once; otherwise the holder gets onTileReady on another thread and
 * posts the bitmap to the UI thread.
 */
package com.obnomex.pdf;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.newscope.epaper.waz.R;
import com.obnomex.pdf.engine.PageSet;
import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.pdf.engine.Tile;

/**
 * The pages of the index grid: the thumbnail and the page label of each page. A page of a split
 * document that is not on the device yet is shown dimmed and cannot be chosen.
 */
final class IndexAdapter extends BaseAdapter
{
	final PdfIndexActivity activity;
	
	
	IndexAdapter(PdfIndexActivity activity)
	{
		this.activity = activity;
	}
	
	
	@Override
	public final int getCount()
	{
		// No pages yet gives an empty grid.
		return this.activity.pdfEngines == null ? 0 : this.activity.pdfEngines.length;
	}
	
	
	@Override
	public final Object getItem(int position)
	{
		return this.activity.pdfEngines[position];
	}
	
	
	@Override
	public final long getItemId(int position)
	{
		return position;
	}
	
	
	@Override
	public final boolean isEnabled(int position)
	{
		return PdfIndexActivity.canOpen(this.activity.pdfEngines[position]);
	}
	
	
	@Override
	public final View getView(int position, View view, ViewGroup parent)
	{
		if(view == null)
		{
			view = LayoutInflater.from(this.activity).inflate(R.layout.pdf_index_item, parent, false);
			// The holder stays in the tag, so a recycled cell reuses it.
			view.setTag(new IndexThumbHolder(view));
		}
		IndexThumbHolder holder = (IndexThumbHolder)view.getTag();
		PdfPage page = this.activity.pdfEngines[position];
		// Set before the thumbnail request so onTileReady recognises tiles for this page.
		holder.position = position;
		holder.label.setText(this.activity.formatSelection(page.getPageNumbers()));
		view.setAlpha(isEnabled(position) ? 1f : 0.4f);
		
		// The thumbnail may still be rendered; onTileReady then shows it.
		holder.image.setImageBitmap(null);
		PageSet pageSet = PdfReaderActivity.getPageCache();
		// Without a page set there is no thumbnail, and the cell keeps its empty image.
		Tile tile = pageSet == null ? null : pageSet.getThumbnail(position, holder);
		if(tile != null && tile.getBitmap() != null)
			holder.image.setImageBitmap(tile.getBitmap());
		return view;
	}
	
	
	/**
	 * The views of one grid cell; the host its thumbnail reports to.
	 */
	static final class IndexThumbHolder implements PdfHost, Runnable
	{
		final ImageView image;
		final TextView label;
		/**
		 * -1 matches no page, so tiles arriving before the first bind are ignored.
		 */
		int position = -1;
		Tile tile;
		
		
		IndexThumbHolder(View view)
		{
			this.image = (ImageView)view.findViewById(R.id.pdf_index_thumb);
			this.label = (TextView)view.findViewById(R.id.pdf_index_label);
		}
		
		
		/**
		 * Called off the UI thread; a cell that shows another page by now ignores the tile.
		 */
		@Override
		public final void onTileReady(Tile tile)
		{
			if(tile.getRawPageIdx() == this.position && tile.getBitmap() != null)
			{
				this.tile = tile;
				// post hands run() to the UI thread, since views may only change there.
				this.image.post(this);
			}
		}
		
		
		@Override
		public final void run()
		{
			// Checked again because the cell may be rebound between post and run.
			if(this.tile != null && this.tile.getRawPageIdx() == this.position)
				this.image.setImageBitmap(this.tile.getBitmap());
		}
	}
}
