/*
 * Per-document tile scheduler shared by the page views. Views ask for whole-page previews,
 * compound full-resolution tiles, thumbnails and image files. Cache hits come back at once; misses
 * become Tile objects queued either on the loader thread or on the priority-ordered render queue.
 * The render thread takes tiles with nextRenderTile and draws them through loadPage and
 * renderRegion, which pick the part file of a split issue. Until prepare has run, document is null
 * and getPageInfo finds no page, so prepare has to be called once the reader has opened its
 * document.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.util.LruCache;

import com.obnomex.pdf.FileSaveCallback;
import com.obnomex.pdf.PdfConstants;
import com.obnomex.pdf.PdfHost;
import com.obnomex.pdf.PdfReaderActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Schedules the tiles of the reader's open document: a cache of tiles by key, a cache of page
 * thumbnails by raw page, one loader thread (cache and image file hits) and one render thread.
 * The render queue runs the highest priority first: 6 image file, 5 page preview, 4 save to file,
 * 3 and 2 full-resolution compound tiles, 1 thumbnail.
 */
public class PageSet
{
    public static final String TAG = PageSet.class.getSimpleName();
    /** Height, in pixels, thumbnails are rendered at. */
    static final int THUMB_HEIGHT = PdfConstants.TILE_SIZE * 3 / 2;

    final File directory;
    /** Bytes one page may take at full resolution, twice that for a wide page. */
    int maxSize;
    /**
     * Turns pixel counts into bytes in needsScaling and scaledSize.
     */
    int bytesPerPixel;
    /** The tile the render thread last started. */
    Tile activeTile;
    final TileCache tileCache;
    final ThumbnailCache bitmapCache;
    /**
     * Kept sorted by descending priority; every access locks the list itself.
     */
    private final ArrayList<Tile> renderQueue;
    private final TileLoaderThread loader;
    private final TileRenderThread renderer;
    /**
     * The bound document, compared by reference in prepare.
     */
    private PdfDocument document;
    /**
     * -1 means no page is loaded, so needsPageLoad is true for any page.
     */
    private int loadedPage;

    /**
     * memorySize bounds the tile cache, thumbnailSize the thumbnail cache, both in bytes; a
     * quarter of memorySize is the budget of one page at full resolution.
     */
    public PageSet(final File directory, final int memorySize, final int thumbnailSize) {
        this.bytesPerPixel = 4;
        this.renderQueue = new ArrayList<Tile>();
        this.loadedPage = -1;
        this.directory = directory;
        // Example: a memorySize of 64 MiB gives a budget of 16 MiB for one page.
        this.maxSize = memorySize / 4;
        this.tileCache = new TileCache(memorySize);
        this.bitmapCache = new ThumbnailCache(thumbnailSize);
        this.loader = new TileLoaderThread(this);
        this.renderer = new TileRenderThread(this);
    }

    /**
     * Binds the set to the reader's open document; when that is another document than before,
     * the queued work and both caches are dropped.
     */
    public final synchronized void prepare() {
        final PdfDocument document = PdfReaderActivity.getDocument();
        // Compared by reference, so reopening the same object keeps the caches.
        if (document != this.document) {
            // Each queue is cleared under the lock its users take; the loader's queue is guarded
            // by the loader object itself.
            synchronized (this.renderQueue) {
                this.renderQueue.clear();
            }
            synchronized (this.loader) {
                this.loader.queue.clear();
            }
            this.tileCache.evictAll();
            this.bitmapCache.evictAll();
            this.loadedPage = -1;
            this.document = document;
        }
        // Cleared on every call, even when the document is unchanged.
        this.activeTile = null;
    }

    // STATIC HELPERS

    public static boolean needsScaling(final PageSet pageSet, final int width, final int height) {
        // The product is computed in long so large pages cannot overflow int; 30000 x 30000 x 4 is
        // 3.6 billion.
        return (long)width * height * pageSet.bytesPerPixel > pageSet.maxSize;
    }

    /**
     * The largest size with the same aspect ratio whose bitmap takes at most maxBytes.
     */
    public static Point scaledSize(final PageSet pageSet, final int width, final int height, final int maxBytes) {
        // Scales both sides by the square root of the byte ratio. Example: 2000 x 1000 at 4 bytes
        // is 8,000,000 bytes, and with maxBytes 4,000,000 the scale is about 0.707, giving 1414 x
        // 707.
        final double scale = Math.sqrt((double)maxBytes / ((double)width * height * pageSet.bytesPerPixel));
        // Neither side drops below 1, so a bitmap can always be created.
        return new Point(Math.max(1, (int)(width * scale)), Math.max(1, (int)(height * scale)));
    }

    /**
     * Page (16 bits), priority (4), width (22) and height (22); keys of image files have the top
     * bit set instead.
     */
    public static Long makeCacheKey(final int page, final long priority, final int width, final int height) {
        // Packs the page's low 15 bits at bit 48, the priority at bit 44, the width at bit 22 and
        // the height at bit 0. The top bit therefore stays clear, and page keys never equal file
        // keys. Tiles of the same page and size but another priority get different keys.
        return ((long)(page & 0x7FFF) << 48) | ((priority & 0xF) << 44) | ((long)(width & 0x3FFFFF) << 22) | (height & 0x3FFFFF);
    }

    public static Long makeFileCacheKey(final String path, final int width, final int height) {
        // Long.MIN_VALUE sets the top bit. The path hash is kept to 31 bits at bit 32, and the
        // width and height to 16 bits each.
        return Long.MIN_VALUE | ((long)(path.hashCode() & 0x7FFFFFFF) << 32) | ((long)(width & 0xFFFF) << 16) | (height & 0xFFFF);
    }

    public static PdfPage getPageInfo(final PageSet pageSet, final int page) {
        final PdfDocument document = pageSet.document;
        // Null when no document is bound or the index is outside 0 to pageCount - 1.
        return document == null || page < 0 || page >= document.getPageCount() ? null : document.getPage(page);
    }

    // RENDERING (render thread)

    /**
     * The document that renders the page: the document itself, or for a split issue the part
     * holding the page, null while that part is not on the device.
     */
    private PdfDocument documentFor(final int page) {
        final PdfDocument document = this.document;
        if (document instanceof SplitPdfDocument) {
            // Each page of a split issue lives in its own part, so the document used depends on
            // the page.
            return ((SplitPdfDocument)document).getPart(page);
        }
        return document;
    }

    public final boolean needsPageLoad(final int page) {
        // Compares with the page set by the last successful loadPage.
        return page != this.loadedPage;
    }

    public final void loadPage(final int page) {
        final PdfDocument document = this.documentFor(page);
        // When the part is missing, loadedPage stays as it was, so needsPageLoad remains true and
        // the load is tried again.
        if (document != null) {
            document.setCurrentPage(page);
            this.loadedPage = page;
        }
    }

    /**
     * Renders the region x, y, w, h of the page at pageWidth x pageHeight into the bitmap; throws
     * when the page is not available yet, so the tile is not taken as rendered.
     */
    public final boolean renderRegion(final int page, final Bitmap bitmap, final int pageWidth, final int pageHeight, final int x, final int y, final int w, final int h) {
        final PdfDocument document = this.documentFor(page);
        // Throwing, instead of returning false, keeps a missing part from being recorded as a
        // rendered tile.
        if (document == null) {
            throw new IllegalStateException("page " + page + " is not available");
        }
        return document.render(page, bitmap, pageWidth, pageHeight, x, y, w, h);
    }

    // QUEUES

    /**
     * Queues a tile by priority, after the queued ones of the same priority; a queued tile with
     * the same key is replaced (tiles saved to a file are all kept).
     */
    public final void queueForRender(final Tile tile) {
        synchronized (this.renderQueue) {
            // Save tiles (priority 4) skip the key check, so two saves of the same page and size
            // both run and write their own files.
            if (tile.getPriority() != 4) {
                for (int i = 0; i < this.renderQueue.size(); ++i) {
                    if (this.renderQueue.get(i).getCacheKey().equals(tile.getCacheKey())) {
                        this.renderQueue.remove(i);
                        break;
                    }
                }
            }
            int index = 0;
            // Inserts after every tile of equal or higher priority, so order is first in, first
            // out within a priority. Example: queue priorities 6, 5, 3, 3, 1 and a new 3 goes to
            // index 4, before the 1.
            while (index < this.renderQueue.size() && this.renderQueue.get(index).getPriority() >= tile.getPriority()) {
                ++index;
            }
            this.renderQueue.add(index, tile);
        }
        // The render thread is woken after the queue lock is released.
        this.renderer.wakeUp();
    }

    public final Tile nextRenderTile() {
        synchronized (this.renderQueue) {
            // Takes the head, which is always the highest priority queued.
            return this.renderQueue.isEmpty() ? null : this.renderQueue.remove(0);
        }
    }

    // TILES

    /**
     * The whole page at width x height for the page view (scaled down when over the page
     * budget); queued for this host when not rendered yet.
     */
    final Tile getPageTile(final int page, final int width, final int height, final PdfHost host) {
        Tile tile = this.tileCache.get(makeCacheKey(page, 5L, width, height));
        // A cached tile that was cancelled or has not finished is replaced by a fresh one.
        // Queueing it replaces the queued tile with the same key, so repeated calls from every
        // frame do not pile up.
        if (tile == null || tile.cancelled.get() || !tile.isRendered()) {
            tile = new Tile(this, 5, page, width, height, null, false, host);
            this.queueForRender(tile);
        }
        return tile;
    }

    /**
     * The page at width x height as a grid of tiles, those around the visible rect allocated;
     * queued when not cached yet.
     */
    final CompoundTile getFullTile(final int page, final int width, final int height, final Rect visible, final PdfHost host) {
        final Tile cached = this.tileCache.get(makeCacheKey(page, 3L, width, height));
        // A cached compound tile is returned even if only part of it is rendered; PdfView checks
        // isAreaRendered and queues it again.
        if (cached instanceof CompoundTile && !cached.cancelled.get()) {
            return (CompoundTile)cached;
        }
        final CompoundTile tile = new CompoundTile(this, 3, page, width, height, visible, false, host);
        this.queueForRender(tile);
        return tile;
    }

    /**
     * The thumbnail of a page (THUMB_HEIGHT high). Its bitmap is null until it is loaded; the host
     * is then told.
     */
    public final Tile getThumbnail(final int page, final PdfHost host) {
        final PdfPage info = getPageInfo(this, page);
        if (info == null) {
            return null;
        }
        final int height = PageSet.THUMB_HEIGHT;
        // Keeps the page's aspect ratio in integer arithmetic. A 600 by 800 page gives 600 *
        // THUMB_HEIGHT / 800, rounded down and at least 1, and a zero height counts as 1.
        final int width = Math.max(1, info.getWidth() * height / Math.max(1, info.getHeight()));
        Tile tile = this.tileCache.get(makeCacheKey(page, 1L, width, height));
        if (tile == null || tile.getBitmap() == null) {
            tile = new Tile(this, 1, page, width, height, null, true, host);
            // Thumbnails go to the loader thread, not to the render queue.
            this.loader.enqueue(tile);
        }
        return tile;
    }

    /**
     * An image file at the given size, for galleries; null until it is loaded, the host is then
     * told.
     */
    public final Tile getTile(final File image, final int page, final int width, final int height, final PdfHost host) {
        final Tile tile = this.tileCache.get(makeFileCacheKey(image.getAbsolutePath(), width, height));
        // Only a tile whose bitmap is loaded is returned.
        if (tile != null && tile.getBitmap() != null) {
            return tile;
        }
        // The queued tile is not returned, so the caller gets null and asks again after
        // onTileReady.
        this.loader.enqueue(new Tile(this, 6, page, width, height, image, host));
        return null;
    }

    /**
     * Renders the page as large as fits maxWidth x maxHeight and writes it to the file; the
     * callback gets the file, or null when the page is unknown.
     */
    public final void renderPageToFile(final int page, final int maxWidth, final int maxHeight, final File file, final Bitmap.CompressFormat format, final int quality, final FileSaveCallback callback) {
        final PdfPage info = getPageInfo(this, page);
        if (info == null) {
            if (callback != null) {
                callback.onFileSaved(null);
            }
            return;
        }
        // The smaller ratio fits both bounds. Example: a 600 x 800 page within 1200 x 1200 gives
        // scale min(2, 1.5) = 1.5, so 900 x 1200.
        final float scale = Math.min((float)maxWidth / info.getWidth(), (float)maxHeight / info.getHeight());
        final int width = Math.max(1, Math.round(info.getWidth() * scale));
        final int height = Math.max(1, Math.round(info.getHeight() * scale));
        // A save tile carries the file, format, quality and callback; renderPageToFile does not
        // wait for it.
        this.queueForRender(new Tile(this, 4, page, width, height, file, format, quality, callback));
    }

    /**
     * Tiles by key, bounded by their bitmaps' bytes. An evicted tile is only dropped: a view may
     * still draw it, and a queued one still renders.
     */
    static final class TileCache extends LruCache<Long, Tile>
    {
        TileCache(final int maxSize) {
            super(maxSize);
        }

        @Override
        protected final int sizeOf(final Long key, final Tile tile) {
            // Each entry weighs what the tile reports, so maxSize is a byte budget, not an entry
            // count.
            return tile.getMemorySize();
        }
    }

    /**
     * Thumbnail bitmaps by raw page, bounded by their bytes.
     */
    static final class ThumbnailCache extends LruCache<Integer, Bitmap>
    {
        ThumbnailCache(final int maxSize) {
            super(maxSize);
        }

        @Override
        protected final int sizeOf(final Integer key, final Bitmap bitmap) {
            // Counted at 4 bytes per pixel whatever bytesPerPixel holds.
            return bitmap.getWidth() * bitmap.getHeight() * 4;
        }

        final boolean contains(final int page) {
            final Bitmap bitmap = this.get(page);
            // A recycled bitmap still in the cache counts as absent.
            return bitmap != null && !bitmap.isRecycled();
        }
    }
}
