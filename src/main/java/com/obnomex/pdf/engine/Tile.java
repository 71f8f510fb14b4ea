/*
 * Renders a page region into one bitmap and tracks its state for the render and loader threads.
 * Depending on the constructor, the tile covers the page (scaled down when needed) and follows the
 * viewport, renders its page into a file and reports to a callback, or is decoded from an image
 * file. Thumbnails are also stored in and loaded from the engine's bitmapCache. Each fill path
 * sets rendered and notifies the host, and getBitmap and draw show nothing until then.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.obnomex.pdf.BaseTile;
import com.obnomex.pdf.FileSaveCallback;
import com.obnomex.pdf.PdfHost;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class Tile extends BaseTile {
	
	/**
	 * Quality passed to Bitmap.compress; the save constructor replaces this default.
	 */
	protected int quality = 80;
	protected File outputFile;
	protected Bitmap.CompressFormat format;
	protected WeakReference<FileSaveCallback> callbackRef;
	/**
	 * TileLoaderThread places tiles with higher values earlier in its queue.
	 */
	protected int priority = 0;
	protected AtomicBoolean cancelled = new AtomicBoolean(false);
	protected AtomicBoolean rendered = new AtomicBoolean(false);
	protected AtomicBoolean allocated = new AtomicBoolean(false);
	/**
	 * Key in engine.tileCache; TileLoaderThread also uses it to replace a queued tile with the
	 * same key.
	 */
	protected Long cacheKey;
	Rect scratchRect = new Rect();
	Rect tmpRect = new Rect();
	final PageSet engine;

	/**
	 * Pages that PageSet says need scaling get a size within engine.maxSize, and bounds covers
	 * that scaled page, while the cache key still uses the requested size. aInitialViewport is not
	 * used.
	 */
	protected Tile(PageSet aEngine, int aPriority, int aRawPageIdx,
			int aPageWidth, int aPageHeight, Rect aInitialViewport,
			boolean aIsBackground, PdfHost aHost) {
		super(aRawPageIdx, aHost, aIsBackground);

		engine = aEngine;
		
		priority = aPriority;
		mPageWidth = aPageWidth;
		mPageHeight = aPageHeight;
		
		if (PageSet.needsScaling(aEngine, aPageWidth, aPageHeight)) {
			Point p = PageSet.scaledSize(aEngine, aPageWidth, aPageHeight,
					aEngine.maxSize);
			mPageWidth = p.x;
			mPageHeight = p.y;
			bounds.set(0, 0, p.x, p.y);
		} else {
			bounds.set(0, 0, aPageWidth, aPageHeight);
		}
		cacheKey = PageSet.makeCacheKey(aRawPageIdx, aPriority, aPageWidth,
				aPageHeight);
	}

	/**
	 * Tile that is rendered into a bitmap and saved to a file. The priority
	 * argument is not used; these tiles always get priority 4.
	 */
	protected Tile(PageSet aRenderer, int aPriority, int aRawPageIdx, int aPageWidth,
			int aPageHeight, File aOutputFile, Bitmap.CompressFormat aFormat,
			int aQuality, FileSaveCallback aCallback) {
		super(aRawPageIdx, null, true);
		engine = aRenderer;
		callbackRef = new WeakReference<FileSaveCallback>(aCallback);
		outputFile = aOutputFile;
		format = aFormat;
		quality = aQuality;
		mPageWidth = aPageWidth;
		mPageHeight = aPageHeight;
		bounds.set(0, 0, mPageWidth, mPageHeight);
		priority = 4;
		cacheKey = PageSet.makeCacheKey(aRawPageIdx, 4L, aPageWidth, aPageHeight);
	}

	/**
	 * Tile that is loaded from an image file. The priority argument is not
	 * used; these tiles always get priority 6.
	 */
	protected Tile(PageSet aEngine, int aPriority, int aRawPageIdx, int aPageWidth,
			int aPageHeight, File aOutputFile, PdfHost aHost) {
		super(aRawPageIdx, aHost, true);
		engine = aEngine;

		// No bounds are set; loadFromFile takes the decoded bitmap's own size for bitmapRect.
		cacheKey = PageSet.makeFileCacheKey(aOutputFile.getAbsolutePath(),
				aPageWidth, aPageHeight);
		priority = 6;
		mPageWidth = aPageWidth;
		mPageHeight = aPageHeight;
		outputFile = aOutputFile;
	}

	/**
	 * Subclasses such as CompoundTile set size, bounds, priority and key themselves.
	 */
	protected Tile(PageSet aEngine, int aRawPageIdx, PdfHost aHost,
			boolean aIsBackground) {
		super(aRawPageIdx, aHost, aIsBackground);
		engine = aEngine;
	}

	/**
	 * Renders the full bounds into the bitmap and writes it to outputFile in the chosen format and
	 * quality, calls the callback if it is still reachable, and then recycles the bitmap. Returns
	 * 0 when compress succeeds, -2 when no bitmap could be allocated, and -3 otherwise.
	 */
	private int saveToFile() {
		FileOutputStream fos = null;
		try {
			if (!allocateBitmap()) {
				return -2;
			}
			
			this.tileHost.getTileCache().renderRegion(rawPageIdx, bitmap, mPageWidth, mPageHeight, bounds.left, bounds.top, bounds.width(), bounds.height());
			
			bitmapRect.set(0, 0, bounds.width(), bounds.height());
			
			fos = new FileOutputStream(outputFile);
			boolean isSaved = bitmap.compress(format, quality, fos);
			FileSaveCallback aCallback = callbackRef.get();
			if (aCallback != null) {
				int bitmapHeight = bitmap.getHeight();
				int bitmapWidth = bitmap.getWidth();
				aCallback.onFileSaved(outputFile);
			}
			recycleBitmap();

			return isSaved ? 0 : -3;
		} catch (Throwable e) {
			return -3;
		} finally {
			try {
				fos.close();
			} catch (Throwable e) {
			}
		}
	}

	@Override
	public final Bitmap getBitmap() {
		// Null until rendered is set; recycleBitmap clears the flag first, so a recycled bitmap is
		// not handed out.
		return rendered.get() ? super.getBitmap() : null;
	}

	public final void setPriority(int aPriority) {
		priority = aPriority;
	}

	/**
	 * Moves bounds, keeping its size, so that its centre matches d's, then shifts it back inside
	 * the page. Example: page 1000 by 800, bounds 400 by 400 at the origin, d centred at (950,
	 * 100): the move gives left 750, right 1150, top -100, and the clamps then shift by -150 and
	 * +100, leaving (600, 0, 1000, 400). The right and bottom clamps run last, so they win when
	 * bounds is larger than the page.
	 */
	public void setViewport(Rect d) {
		rendered.set(false);
		bounds.offset(d.centerX() - bounds.centerX(), d.centerY()
				- bounds.centerY());
		if (bounds.left < 0) {
			bounds.offset(-bounds.left, 0);
		}
		if (bounds.right > mPageWidth) {
			bounds.offset(mPageWidth - bounds.right, 0);
		}
		if (bounds.top < 0) {
			bounds.offset(0, -bounds.top);
		}
		if (bounds.bottom > mPageHeight) {
			bounds.offset(0, mPageHeight - bounds.bottom);
		}
	}

	/**
	 * Scales the bitmapRect part of the bitmap into aSrcRect; returns false while nothing is
	 * rendered.
	 */
	public boolean draw(Canvas aCanvas, Rect aSrcRect, Paint aDrawPaint) {
		if (getBitmap() == null) {
			return false;
		}
		aCanvas.drawBitmap(getBitmap(), bitmapRect, aSrcRect, aDrawPaint);
		return true;
	}

	/**
	 * A plain tile has one bitmap, so the rectangle is not looked at.
	 */
	public boolean isAreaRendered(Rect aTileBounds) {
		return rendered.get();
	}

	//
	// INTERNALS
	//

	protected int getMemorySize() {
		// Without a bitmap, the estimate uses 4 bytes per pixel, matching the ARGB_8888 bitmaps
		// allocated here; for 400 by 300 bounds that is 480000 bytes.
		return bitmap != null ? bitmap.getWidth() * bitmap.getHeight() * engine.bytesPerPixel
				: bounds == null ? 0 : bounds.width() * bounds.height() * 4;
	}
	
	/**
	 * Return codes: -1 cancelled, or neither host nor thumbnail; -2 no memory; -3 exception; 0
	 * done. Any tile with an outputFile goes through saveToFile instead.
	 */
	protected synchronized int render() {
		if (cancelled.get()) {
			return -1;
		}
		if (outputFile != null) {
			return saveToFile();
		}
		// Cleared first so getBitmap returns null while the bitmap is being repainted.
		rendered.set(false);
		try {
			if (this.hostRef.get() != null || this.isThumb) {
				if (this.hostRef.get() != null) {
					engine.activeTile = this;
					// Put early into cache.
					engine.tileCache.put(cacheKey, this);
				}
				if (!allocateBitmap()) {
					return -2;
				}
				if (engine.needsPageLoad(rawPageIdx)) {
					this.tileHost.getTileCache().loadPage(rawPageIdx);
				}

				this.tileHost.getTileCache().renderRegion(rawPageIdx, bitmap, this.mPageWidth, this.mPageHeight,
						bounds.left, bounds.top, bounds.width(), bounds.height());
				bitmapRect.set(0, 0, bounds.width(), bounds.height());
				rendered.set(true);
				
				PdfHost aHost = this.hostRef.get();
				if (aHost != null) {
					aHost.onTileReady(this);
				}
				if (isThumb) {
					// Thumbnails are kept in bitmapCache. A thumbnail with no host then
					// drops its reference, leaving the bitmap stored in the cache.
					engine.bitmapCache.put(rawPageIdx, bitmap);
					if (this.hostRef.get() == null) {
						rendered.set(false);
						bitmap = null;
					}
				}
				return 0;
			}
			return -1;
		} catch (Throwable e) {
			// Removes the early cache entry so that a failed tile is not left in the cache.
			engine.tileCache.remove(cacheKey);
			return -3;
		}
	}

	/**
	 * Keeps the current bitmap when it is live and matches bounds, and otherwise allocates a new
	 * one sized to bounds; on OutOfMemoryError it clears allocated and returns false.
	 */
	protected boolean allocateBitmap() {
		try {
			// Allocate only once, unless there's a change of size
			if (bitmap == null || bitmap.isRecycled()
					|| bitmap.getWidth() != bounds.width()
					|| bitmap.getHeight() != bounds.height()) {
				bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(),
						Bitmap.Config.ARGB_8888);
				allocated.set(bitmap != null);
				return bitmap != null;
			} else {
				allocated.set(true);
			}
			return true;
		} catch (OutOfMemoryError e) {
			Log.e(PageSet.TAG, "NO MEMORY FOR TILE: ["
					+ rawPageIdx + ","
					+ bounds.width() + "," + bounds.height() + "]");
			allocated.set(false);
			return false;
		}
	}

	protected synchronized void recycleBitmap() {
		rendered.set(false);
		if (bitmap != null) {
			bitmap.recycle();
		}
		bitmap = null;
	}

	public final int getPriority() {
		return priority;
	}

	public final boolean isRendered() {
		return rendered.get();
	}

	protected final Long getCacheKey() {
		return cacheKey;
	}

	/**
	 * render returns -1 at its start when this is set; CompoundTile also checks it between cells.
	 */
	public final void cancel() {
		cancelled.set(true);
	}

	/**
	 * Only thumbnails use bitmapCache; a false result makes TileLoaderThread queue the tile for
	 * rendering.
	 */
	protected final boolean loadFromCache() {
		if (!isThumb || !engine.bitmapCache.contains(rawPageIdx)) {
			return false;
		}
		bitmap = engine.bitmapCache.get(rawPageIdx);
		if (bitmap != null) {
			// A cached thumbnail of a different size is accepted only for split or unknown
			// documents and is drawn scaled through bitmapRect. Otherwise it is dropped and the
			// caller renders it again.
			if (bitmap.getWidth() != mPageWidth
					|| bitmap.getHeight() != mPageHeight) {
				PdfDocument aPdfDoc = PageSet.getPageInfo(engine, rawPageIdx).getDocument();
				if (aPdfDoc == null || aPdfDoc instanceof SplitPdfDocument) {
					bitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
					rendered.set(true);
					PdfHost aHost = this.hostRef.get();
					if (aHost != null) {
						engine.tileCache.put(cacheKey, this);
						aHost.onTileReady(this);
					}
					return true;
				} else {
					bitmap = null;
					rendered.set(false);
					return false;
				}
			} else {
				bitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
				rendered.set(true);
				PdfHost aHost = this.hostRef.get();
				if (aHost != null) {
					engine.tileCache.put(cacheKey, this);
					aHost.onTileReady(this);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Decodes outputFile at the file's own size; on failure the tile is cleared and
	 * TileLoaderThread queues it for rendering.
	 */
	protected final boolean loadFromFile() {
		bitmap = BitmapFactory.decodeFile(outputFile.getAbsolutePath());
		if (bitmap != null) {
			bitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
			rendered.set(true);
			PdfHost aHost = this.hostRef.get();
			if (aHost != null) {
				engine.tileCache.put(cacheKey, this);
				aHost.onTileReady(this);
			}
			return true;
		} else {
			recycleBitmap();
			rendered.set(false);
		}
		return false;
	}

	@Override
	public String toString() {
		return "Tile [mPrio=" + priority + ", mIsThumb=" + isThumb
				+ ", mRawPageIdx=" + rawPageIdx + ", mPageWidth=" + mPageWidth
				+ ", mPageHeight=" + mPageHeight + "]";
	}
}
