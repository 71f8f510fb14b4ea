/*
 * Holds the shared state of a rendered page bitmap; subclasses fill bitmap, the two rects and the
 * page size, and tileHost gives them the reader's page set to render from. Because hostRef is
 * weak, its get() can return null, so code delivering a tile has to check for that.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.obnomex.pdf.engine.PageSet;

import java.lang.ref.WeakReference;

/**
 * Common state of a page bitmap: the raw page it shows, the page size it is rendered at, the part
 * of the page it covers (bounds, in rendered page pixels) and the part of the bitmap that holds it
 * (bitmapRect). The host is held weakly; tiles saved to a file have none.
 */
public abstract class BaseTile
{
	protected int mPageWidth;
	protected int mPageHeight;
	protected final int rawPageIdx;
	protected final Rect bounds = new Rect();
	protected final Rect bitmapRect = new Rect();
	protected Bitmap bitmap;
	protected final WeakReference<PdfHost> hostRef;
	/** A whole page at a small size, kept in the page set's thumbnail cache. */
	protected final boolean isThumb;
	/** Where the pixels come from: the page set that renders regions of the open document. */
	protected final TileSource tileHost = BaseTile.SOURCE;
	
	/**
	 * Static, so it is set before any instance field initializer runs and tileHost is never null;
	 * every tile shares this one source.
	 */
	private static final TileSource SOURCE = new TileSource();
	
	
	protected BaseTile(int rawPageIdx, PdfHost host, boolean thumb)
	{
		this.rawPageIdx = rawPageIdx;
		this.hostRef = new WeakReference<PdfHost>(host);
		this.isThumb = thumb;
	}
	
	
	public Bitmap getBitmap()
	{
		return this.bitmap;
	}
	
	
	public final int getRawPageIdx()
	{
		return this.rawPageIdx;
	}
	
	
	/**
	 * The part of the bitmap that holds the tile's region.
	 */
	public final Rect getSrcRect()
	{
		// The rect is final and changed in place, so callers get the live object and see later
		// updates.
		return this.bitmapRect;
	}
	
	
	/**
	 * Gives tiles the page set of the reader's open document, which renders their regions (a
	 * split document through the part that holds the page).
	 */
	public static final class TileSource
	{
		public final PageSet getTileCache()
		{
			return PdfReaderActivity.getPageCache();
		}
	}
}
