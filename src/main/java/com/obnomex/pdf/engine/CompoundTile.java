/*
 * Renders one page as a grid of cell bitmaps instead of one large bitmap. The constructor cuts the
 * page into rows and columns of about the tile size. setViewport marks as visible the cells that
 * meet the viewport, plus a ring grown around them while a byte budget lasts. allocateBitmap gives
 * visible cells bitmaps, and render paints them in two steps: the viewport cells first, then the
 * rest on a later call. draw paints each finished cell at its page position.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.obnomex.pdf.PdfHost;
import com.obnomex.pdf.PdfConstants;

import java.lang.reflect.Array;
import java.util.ArrayList;

public final class CompoundTile extends Tile {

	/**
	 * All grids are indexed [row][column]; the rectangles of tileRects together cover the page in
	 * page pixels.
	 */
	protected Rect[][] tileRects;
	protected boolean[][] tileVisible;
	/**
	 * True once a cell's bitmap holds its page region; draw and isAreaRendered depend on it.
	 */
	protected boolean[][] tileRendered;
	protected Bitmap[][] tileBitmaps;
	/**
	 * Byte size of the whole page, summed over every cell whether visible or not.
	 */
	protected int totalBytes = 0;
	protected Rect srcRect = new Rect();
	/**
	 * Latest viewport; render compares its own snapshot with it to notice a change while painting.
	 */
	protected Rect visibleRect = new Rect();
	protected RectF boundsF = new RectF();
	final PageSet engine;

	/**
	 * aPriority and aIsBackground are not used: priority starts at 3 and false is passed as the
	 * background flag. Page width and height must be positive, since the cell counts are used as
	 * divisors.
	 */
	protected CompoundTile(PageSet aRenderer, int aPriority,
			int aRawPageIdx, int aPageWidth, int aPageHeight,
			Rect aInitialViewport, boolean aIsBackground, PdfHost aHost) {
		super(aRenderer, aRawPageIdx, aHost, false);
		engine = aRenderer;
		priority = 3;
		mPageWidth = aPageWidth;
		mPageHeight = aPageHeight;
		int aTileWidth = PdfConstants.TILE_SIZE;
		int aTileHeight = PdfConstants.TILE_SIZE;
		int[] aTilesXY = new int[2];
		int[] aRenderedXY = new int[2];
		int[] aVisibleXY = new int[2];
		int[] aRectsXY = new int[2];
		// Counts round up: with a tile size of 256 and a page 1000 by 1001, this gives 4 columns
		// of 250 and 4 rows of 250, 250, 250 and 251.
		int aTileXCount = mPageWidth / aTileWidth
				+ (mPageWidth % aTileWidth > 0 ? 1 : 0);
		int aTileYCount = mPageHeight / aTileHeight
				+ (mPageHeight % aTileHeight > 0 ? 1 : 0);
		int aRowHeight = mPageHeight / (aTileYCount);
		int aColumnWidth = mPageWidth / (aTileXCount);
		// The last row and column take the remainder of the page.
		int aLastRowHeight = mPageHeight - (aRowHeight * (aTileYCount - 1));
		int aLastColumnWidth = mPageWidth - (aColumnWidth * (aTileXCount - 1));

		aRectsXY[0] = aTileYCount;
		aRectsXY[1] = aTileXCount;
		tileRects = (Rect[][]) Array.newInstance(Rect.class, aRectsXY);
		aVisibleXY[0] = aTileYCount;
		aVisibleXY[1] = aTileXCount;
		tileVisible = (boolean[][]) Array.newInstance(boolean.class, aVisibleXY);
		aRenderedXY[0] = aTileYCount;
		aRenderedXY[1] = aTileXCount;
		tileRendered = (boolean[][]) Array
				.newInstance(boolean.class, aRenderedXY);
		aTilesXY[0] = aTileYCount;
		aTilesXY[1] = aTileXCount;
		tileBitmaps = (Bitmap[][]) Array.newInstance(Bitmap.class, aTilesXY);

		for (int t = 0; t < aTileYCount; t++) {
			for (int u = 0; u < aTileXCount; u++) {
				Rect aRect = new Rect(u * aColumnWidth, t * aRowHeight, u
						* aColumnWidth + aColumnWidth, t * aRowHeight
						+ aRowHeight);
				if (u == aTileXCount - 1) {
					aRect.right = aRect.left + aLastColumnWidth;
				}
				if (t == aTileYCount - 1) {
					aRect.bottom = aRect.top + aLastRowHeight;
				}
				tileRects[t][u] = aRect;
				tileRendered[t][u] = false;
				totalBytes += aRect.width() * aRect.height()
						* aRenderer.bytesPerPixel;
			}
		}
		setViewport(aInitialViewport);
		// The key uses the fixed priority 3, not the current priority, which render later lowers
		// to 2.
		cacheKey = PageSet.makeCacheKey(aRawPageIdx, 3L, aPageWidth,
				aPageHeight);
	}

	@Override
	public final void setViewport(Rect d) {
		// Clearing allocated makes the next render reallocate for the new visible set, and makes a
		// render in progress return 1 after its current cell.
		allocated.set(false);
		setPriority(3);

		visibleRect.set(d);
		rendered.set(false);

		boolean aIsWide = mPageWidth > mPageHeight;

		// aMaxPx is a byte budget, since each cell's area is multiplied by bytesPerPixel before
		// being subtracted; pages wider than tall get twice engine.maxSize.
		int aMaxPx = aIsWide ? engine.maxSize << 1 : engine.maxSize;

		// The index defaults describe the whole grid, so when no cell meets the viewport, bounds
		// becomes the whole page while no cell is visible.
		int aLeft = Integer.MAX_VALUE;
		int aTop = Integer.MAX_VALUE;
		int aRight = Integer.MIN_VALUE;
		int aBottom = Integer.MIN_VALUE;
		int aStartX = 0;
		int aStartY = 0;
		int aEndX = tileRects[0].length - 1;
		int aEndY = tileRects.length - 1;

		for (int t = 0; t < tileRects.length; t++) {
			for (int i = 0; i < tileRects[t].length; i++) {
				Rect aRect = tileRects[t][i];
				if (Rect.intersects(aRect, d)) {
					tileVisible[t][i] = true;
					aMaxPx -= (aRect.width() * aRect.height()) * engine.bytesPerPixel;
					if (aRect.left < aLeft) {
						aLeft = aRect.left;
						aStartX = i;
					}
					if (aRect.top < aTop) {
						aTop = aRect.top;
						aStartY = t;
					}
					if (aRect.right > aRight) {
						aRight = aRect.right;
						aEndX = i;
					}
					if (aRect.bottom > aBottom) {
						aBottom = aRect.bottom;
						aEndY = t;
					}
				} else {
					// A cell outside the viewport loses its rendered flag, so it is painted again
					// if the growth below makes it visible.
					tileVisible[t][i] = false;
					tileRendered[t][i] = false;
				}
			}
		}

		// Grow the visible tile set on all sides while the memory budget allows.
		// aLimits collects the edges (bits 1, 2, 4, 8) that cannot grow any more.
		int aMinPx = PdfConstants.TILE_SIZE * PdfConstants.TILE_SIZE * engine.bytesPerPixel;
		// Example: with rows 1-2 and columns 1-2 of a 4 by 4 grid visible, one round adds row 3
		// and then row 0 across columns 1-2, then columns 3 and 0 across rows 0-3.
		int aLimits = 0;
		// A whole row or column is charged before the budget is checked, so the budget can end
		// below aMinPx.
		while (aMaxPx > aMinPx && aLimits != 15) {
			if (aEndY < tileRects.length - 1) {
				aEndY++;
				for (int s = aStartX; s <= aEndX; s++) {
					Rect aRect = tileRects[aEndY][s];
					tileVisible[aEndY][s] = true;
					aMaxPx -= (aRect.width() * aRect.height()) * engine.bytesPerPixel;
				}
			} else {
				aLimits |= 1;
			}
			if (aMaxPx < aMinPx) {
				break;
			}

			if (aStartY > 0) {
				aStartY--;
				for (int s = aStartX; s <= aEndX; s++) {
					Rect aRect = tileRects[aStartY][s];
					tileVisible[aStartY][s] = true;
					aMaxPx -= (aRect.width() * aRect.height()) * engine.bytesPerPixel;
				}
			} else {
				aLimits |= 2;
			}
			if (aMaxPx < aMinPx) {
				break;
			}

			if (aEndX < tileRects[0].length - 1) {
				aEndX++;
				for (int s = aStartY; s <= aEndY; s++) {
					Rect aRect = tileRects[s][aEndX];
					tileVisible[s][aEndX] = true;
					aMaxPx -= (aRect.width() * aRect.height()) * engine.bytesPerPixel;
				}
			} else {
				aLimits |= 4;
			}
			if (aMaxPx < aMinPx) {
				break;
			}

			if (aStartX > 0) {
				aStartX--;
				for (int s = aStartY; s <= aEndY; s++) {
					Rect aRect = tileRects[s][aStartX];
					tileVisible[s][aStartX] = true;
					aMaxPx -= (aRect.width() * aRect.height()) * engine.bytesPerPixel;
				}
			} else {
				aLimits |= 8;
			}
		}
		bounds.set(tileRects[aStartY][aStartX].left,
				tileRects[aStartY][aStartX].top,
				tileRects[aEndY][aEndX].right, tileRects[aEndY][aEndX].bottom);
		bitmapRect.set(bounds);
	}

	/**
	 * aSrcRect is not used: each rendered cell bitmap is drawn into its own page rectangle, so the
	 * canvas must already map page pixels to the screen. Returns true even when no cell is ready.
	 */
	@Override
	public final boolean draw(Canvas aCanvas, Rect aSrcRect, Paint aDrawPaint) {
		for (int s = 0; s < tileRects.length; s++) {
			for (int i = 0; i < tileRects[s].length; i++) {
				if (tileBitmaps[s][i] != null && tileRendered[s][i]) {
					Rect aRect = tileRects[s][i];
					srcRect.set(0, 0, tileBitmaps[s][i].getWidth(),
							tileBitmaps[s][i].getHeight());
					aCanvas.drawBitmap(tileBitmaps[s][i], srcRect, aRect,
							aDrawPaint);
				}
			}
		}
		return true;
	}

	@Override
	public final boolean isAreaRendered(Rect aVisibleRect) {
		if (rendered.get()) {
			return true;
		}
		// A new viewport is stored and priority raised to 3, so a render in progress stops its
		// second pass, loops again, and returns 1 after painting the new viewport cells.
		if (!aVisibleRect.equals(visibleRect)) {
			visibleRect.set(aVisibleRect);
			setPriority(3);
		}
		for (int s = 0; s < tileRects.length; s++) {
			for (int i = 0; i < tileRects[s].length; i++) {
				Rect aRect = tileRects[s][i];
				// A cell that meets the viewport but has no bitmap is never marked rendered, so it
				// keeps the answer false.
				if (Rect.intersects(aRect, aVisibleRect)) {
					if (!tileRendered[s][i]) {
						return false;
					}
				}
			}
		}
		return true;
	}

	//
	// INTERNALS
	//

	@Override
	protected final int getMemorySize() {
		return totalBytes > engine.maxSize ? engine.maxSize : totalBytes;
	}

	/**
	 * Return codes: -1 cancelled, -2 no memory for bitmaps, -3 exception, 1 call again later, 0
	 * finished.
	 */
	@Override
	protected final synchronized int render() {
		if (cancelled.get()) {
			return -1;
		}
		try {
			// The tile is put into the cache before painting, and only while a host is attached.
			if (this.hostRef.get() != null && engine.tileCache.get(cacheKey) == null) {
				engine.activeTile = this;
				// Put early into cache.
				engine.tileCache.put(cacheKey, this);
			}

			if (!allocated.get() && !allocateBitmap()) {
				return -2;
			}

			if (engine.needsPageLoad(rawPageIdx)) {
				this.tileHost.getTileCache().loadPage(rawPageIdx);
			}
			// setViewport and isAreaRendered are not synchronized and can change visibleRect while
			// this runs, so each pass works from this snapshot.
			Rect stableViewport = new Rect();

			do {
				stableViewport.set(visibleRect);

				// Tiles inside the viewport first.
				for (int t = 0; t < tileBitmaps.length && !cancelled.get(); t++) {
					for (int i = 0; i < tileBitmaps[t].length && !cancelled.get(); i++) {
						Rect aRect = tileRects[t][i];
						if (tileBitmaps[t][i] != null && !tileRendered[t][i]
								&& Rect.intersects(stableViewport, aRect)) {
							this.tileHost.getTileCache().renderRegion(rawPageIdx,
									tileBitmaps[t][i], mPageWidth, mPageHeight,
									aRect.left, aRect.top, aRect.width(),
									aRect.height());
							// A setViewport during the draw cleared allocated; returning before
							// marking the cell leaves it to be redrawn after the new allocation.
							if (!allocated.get()) {
								return 1;
							}
							tileRendered[t][i] = true;

							PdfHost aHost = this.hostRef.get();
							if (aHost != null) {
								aHost.onTileReady(this);
							}
						}
					}
				}

				// At priority 3 the call ends here after the viewport cells and lowers priority to
				// 2; TileRenderThread queues the tile again for a return of 1, and the next call
				// draws the rest of the ring.
				if (getPriority() == 3) {
					setPriority(2);
					return 1;
				}

				// Remaining allocated tiles, as long as the viewport stays the same.
				for (int t = 0; t < tileBitmaps.length && !cancelled.get()
						&& stableViewport.equals(visibleRect); t++) {
					for (int i = 0; i < tileBitmaps[t].length
							&& !cancelled.get()
							&& stableViewport.equals(visibleRect); i++) {
						if (tileBitmaps[t][i] != null && !tileRendered[t][i]) {
							Rect aRect = tileRects[t][i];
							this.tileHost.getTileCache().renderRegion(rawPageIdx,
									tileBitmaps[t][i], mPageWidth, mPageHeight,
									aRect.left, aRect.top, aRect.width(),
									aRect.height());
							if (!allocated.get()) {
								return 1;
							}
							tileRendered[t][i] = true;
						}
					}
				}
			} while (!stableViewport.equals(visibleRect));
			rendered.set(true);

			if (this.hostRef.get() != null) {
				PdfHost aHost = this.hostRef.get();
				aHost.onTileReady(this);
			}
			rendered.set(true);
		} catch (Throwable e) {
			Log.e(PageSet.TAG, "CompoundTile Render Error", e);
			return -3;
		}
		return 0;
	}

	@Override
	protected final boolean allocateBitmap() {
		try {
			ArrayList<Bitmap> aTmpTiles = new ArrayList<Bitmap>();

			// Collect the bitmaps of tiles that are no longer visible.
			for (int t = 0; t < tileBitmaps.length; t++) {
				for (int i = 0; i < tileBitmaps[t].length; i++) {
					if (tileBitmaps[t][i] != null && !tileVisible[t][i]) {
						aTmpTiles.add(tileBitmaps[t][i]);
						tileBitmaps[t][i] = null;
					}
				}
			}

			// Reuse them for visible tiles of the same size.
			if (aTmpTiles.size() > 0) {
				for (int t = 0; t < tileBitmaps.length; t++) {
					for (int i = 0; i < tileBitmaps[t].length; i++) {
						if (tileVisible[t][i] && tileBitmaps[t][i] == null) {
							for (int s = 0; s < aTmpTiles.size(); s++) {
								Bitmap aBitmap = aTmpTiles.get(s);
								if (aBitmap.getWidth() == tileRects[t][i]
										.width()
										&& aBitmap.getHeight() == tileRects[t][i]
												.height()) {
									tileBitmaps[t][i] = aBitmap;
									aTmpTiles.remove(s);
									break;
								}
							}
						}
					}
				}
				for (int t = 0; t < aTmpTiles.size(); t++) {
					Bitmap aBitmap = aTmpTiles.get(t);
					aBitmap.recycle();
				}
				aTmpTiles.clear();
			}

			for (int t = 0; t < tileBitmaps.length; t++) {
				for (int i = 0; i < tileBitmaps[t].length; i++) {
					if (tileVisible[t][i] && tileBitmaps[t][i] == null) {
						tileBitmaps[t][i] = Bitmap.createBitmap(
								tileRects[t][i].width(),
								tileRects[t][i].height(), Bitmap.Config.ARGB_8888);
					}
				}
			}
			allocated.set(true);
			return true;
		} catch (OutOfMemoryError e) {
			// Bitmaps created so far stay in place; allocated stays false, so the next render
			// tries again.
			Log.e(PageSet.TAG, "NO MEMORY FOR TILE: ["
					+ rawPageIdx + ","
					+ bounds.width() + "," + bounds.height() + "]");
			allocated.set(false);
			return false;
		}
	}

	/**
	 * Synchronized with render, so no cell bitmap is recycled while it is being painted.
	 */
	@Override
	protected final synchronized void recycleBitmap() {
		rendered.set(false);
		if (tileBitmaps == null) {
			return;
		}
		for (int t = 0; t < tileBitmaps.length; t++) {
			for (int i = 0; i < tileBitmaps[t].length; i++) {
				if (tileBitmaps[t][i] != null) {
					tileBitmaps[t][i].recycle();
					tileBitmaps[t][i] = null;
				}
			}
		}
	}
}
