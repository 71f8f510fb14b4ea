/*
 * Draws a horizontally scrolling strip of page images inside this rectangle, either as an overlay
 * over the whole canvas (with top and bottom insets and a dimmed background) or clipped to the
 * bounds of its page source. The rectangle itself is reset on every draw. layoutPage and
 * layoutPreview write the shared destRect and thumbRect, which draw then paints for each visible
 * page. hitTest, scrollBy, swipe and endScroll change scrollOffset, targetOffset and pageIndex.
 * draw eases scrollOffset toward targetOffset and reports whether another frame is needed. One
 * static instance can be held as the current gallery through getCurrent and setCurrent.
 */
package com.obnomex.pdf.engine;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.newscope.epaper.waz.R;
import com.obnomex.p4p.media.MultiPageSource;
import com.obnomex.p4p.media.PageSource;
import com.obnomex.p4p.media.SinglePageSource;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.TextBitmapRenderer;

import java.io.File;

@SuppressLint("ParcelCreator")
public class GalleryRect extends RectF {
    private static Paint bitmapPaint;
    private static GalleryRect current = null;
    static Paint paint;
    /**
     * One entry per page of the source. Its length chooses between the single-page and multi-page
     * paths in draw, and it bounds pageIndex.
     */
    private File[] files;
    /**
     * Caption bitmaps rendered lazily per page, parallel to files. recycleBitmaps empties them.
     */
    private Bitmap[] bitmaps;
    /**
     * Text that loadBitmap renders into a caption. A null entry means the page gets no caption.
     */
    private String[] fileNames;
    private String[] alternateNames;
    /**
     * Scratch output of layoutPage and layoutPreview, overwritten for each page before it is
     * painted.
     */
    private RectF destRect;
    /**
     * Band below the page that layoutPreview reserves for the caption bitmap.
     */
    private RectF thumbRect;
    /**
     * Size of the page plus its caption stacked, used only inside layoutPreview.
     */
    private RectF bitmapBounds;
    private Rect srcRect;
    private int pageIndex;
    private PageSource source;
    /**
     * Horizontal canvas translation in pixels. Page k's slot starts at k * width().
     */
    private float scrollOffset;
    /**
     * Offset that draw eases scrollOffset toward. swipe moves it one page at a time.
     */
    private float targetOffset;
    private boolean overlay;
    /**
     * Set by scrollBy and cleared by endScroll. While it is true, draw does not ease the offset,
     * so the finger controls it directly.
     */
    private boolean scrolling;
    private int iconMargin;
    private int topInset;
    private int bottomInset;
    private Bitmap icon;
    private Bitmap[] indicators;
    /**
     * Canvas size seen on the previous draw, compared on the next one to detect a resize.
     */
    private int canvasWidth;
    private int canvasHeight;
    /**
     * True until the first draw, which then snaps both offsets to the current page instead of
     * animating from 0.
     */
    private boolean needsInit;
    Matrix matrix;

    static {
        GalleryRect.paint = new Paint();
        GalleryRect.current = null;
    }

    public GalleryRect(final boolean overlay, final PageSource source) {
        this.files = new File[0];
        this.bitmaps = null;
        this.fileNames = new String[0];
        this.alternateNames = new String[0];
        this.destRect = new RectF();
        this.thumbRect = new RectF();
        this.bitmapBounds = new RectF();
        this.srcRect = new Rect();
        this.pageIndex = 0;
        this.scrollOffset = 0.0f;
        this.scrolling = false;
        this.needsInit = true;
        this.matrix = new Matrix();
        this.overlay = overlay;
        this.setSource(source);
        // The insets and margin come from dimension resources through the activity singleton, so
        // PdfReaderActivity.getInstance() must be non-null when a gallery is built.
        this.iconMargin = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(R.dimen.gallery_icon_margin);
        this.topInset = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(R.dimen.gallery_top_inset);
        this.bottomInset = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(R.dimen.gallery_bottom_inset);
        this.icon = PdfReaderActivity.getInstance().getPlaceholderBitmap();
        this.indicators = PdfReaderActivity.getInstance().getPlaceholderBitmaps();
    }

    /**
     * Always builds an overlay. setSource runs first because it sizes files. The requested
     * pageIndex is kept only when it lies in 0..files.length-1; otherwise the gallery starts at
     * page 0.
     */
    public GalleryRect(final boolean b, final PageSource source, final int pageIndex) {
        this.files = new File[0];
        this.bitmaps = null;
        this.fileNames = new String[0];
        this.alternateNames = new String[0];
        this.destRect = new RectF();
        this.thumbRect = new RectF();
        this.bitmapBounds = new RectF();
        this.srcRect = new Rect();
        this.pageIndex = 0;
        this.scrollOffset = 0.0f;
        this.scrolling = false;
        this.needsInit = true;
        this.matrix = new Matrix();
        this.overlay = true;
        this.setSource(source);
        if (pageIndex >= 0 && pageIndex < this.files.length) {
            this.pageIndex = pageIndex;
        }
        this.iconMargin = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(R.dimen.gallery_icon_margin);
        this.topInset = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(R.dimen.gallery_top_inset);
        this.bottomInset = PdfReaderActivity.getInstance().getResources().getDimensionPixelSize(R.dimen.gallery_bottom_inset);
        this.icon = PdfReaderActivity.getInstance().getPlaceholderBitmap();
        this.indicators = PdfReaderActivity.getInstance().getPlaceholderBitmaps();
    }

    /**
     * Renders the caption for page n on first request, using the rect's width as the fixed text
     * width, and caches it. Later calls return the cached bitmap even if the width has changed.
     * Returns null when no caption is cached and fileNames[n] is null.
     */
    private Bitmap loadBitmap(final int n, final RectF rectF) {
        if (this.bitmaps[n] == null && this.fileNames[n] != null) {
            final TextBitmapRenderer bitmapCache = PdfReaderActivity.getInstance().getBitmapCache();
            bitmapCache.setFixedWidth((int)rectF.width());
            this.bitmaps[n] = bitmapCache.renderText(this.fileNames[n]);
        }
        return this.bitmaps[n];
    }

    public static GalleryRect getCurrent() {
        return GalleryRect.current;
    }

    /**
     * Fits the bitmap into this rect with its aspect ratio kept, centres it, then shifts it right
     * by n page widths. Example: rect 1000x500 at (0,0) and bitmap 800x800. The ratio 1 is not
     * above 2, so the page becomes 500x500; vertical gap 0, horizontal gap 250. For n=2 the left
     * edge is 2000+250-0.5 = 2249.5.
     */
    private void layoutPage(final int n, final Bitmap bitmap) {
        if ((float)bitmap.getWidth() / bitmap.getHeight() > this.width() / this.height()) {
            this.destRect.set(this.left, this.top, this.left + this.width(), this.top + bitmap.getHeight() * this.width() / bitmap.getWidth());
        }
        else {
            this.destRect.set(this.left, this.top, this.left + bitmap.getWidth() * this.height() / bitmap.getHeight(), this.top + this.height());
        }
        final float n2 = (this.height() - this.destRect.height()) / 2.0f;
        final float n3 = Math.abs(this.destRect.width() - this.width()) / 2.0f;
        this.destRect.offset(n * this.width() + n3 - 0.5f, n2 - 0.5f);
    }

    /**
     * Stacks the caption under the page, scaled to the page's width, fits that combined box like
     * layoutPage, and then splits it. Example: page 600x800 and caption 300x50 give n2 = 100
     * (integer division) and a box of 600x900. In a 1000x500 rect the box becomes about 333x500.
     * thumbRect.top then lands at top + 500*800/900, about 444, and destRect keeps only the page
     * part above it.
     */
    private void layoutPreview(final int n, final Bitmap bitmap, final Bitmap bitmap2) {
        final int n2 = bitmap.getWidth() * bitmap2.getHeight() / bitmap2.getWidth();
        this.bitmapBounds.set(0.0f, 0.0f, bitmap.getWidth(), bitmap.getHeight() + n2);
        if (this.bitmapBounds.width() / this.bitmapBounds.height() > this.width() / this.height()) {
            this.destRect.set(this.left, this.top, this.left + this.width(), this.top + this.bitmapBounds.height() * this.width() / this.bitmapBounds.width());
        }
        else {
            this.destRect.set(this.left, this.top, this.left + this.bitmapBounds.width() * this.height() / this.bitmapBounds.height(), this.top + this.height());
        }
        final float n3 = (this.height() - this.destRect.height()) / 2.0f;
        final float n4 = Math.abs(this.destRect.width() - this.width()) / 2.0f;
        this.destRect.offset(n * this.width() + n4 - 0.5f, n3 - 0.5f);
        this.thumbRect.set(this.destRect);
        this.thumbRect.top = this.destRect.top + this.destRect.height() * bitmap.getHeight() / (n2 + bitmap.getHeight());
        this.destRect.bottom = this.thumbRect.top;
    }

    /**
     * Sizes the per-page arrays from the source type. A single-page source gets one file and null
     * names, so loadBitmap yields no caption for it. Any other type leaves the arrays as they
     * were, as does a multi-page source whose files are null.
     */
    private void setSource(final PageSource source) {
        this.source = source;
        if (source instanceof SinglePageSource) {
            final SinglePageSource singlePageSource = (SinglePageSource)source;
            this.files = new File[1];
            this.bitmaps = new Bitmap[1];
            this.fileNames = new String[1];
            this.alternateNames = new String[1];
            this.files[0] = singlePageSource.getFile();
        }
        else if (source instanceof MultiPageSource) {
            final MultiPageSource multiPageSource = (MultiPageSource)source;
            final File[] sourceFiles = multiPageSource.getFiles();
            if (sourceFiles != null) {
                System.arraycopy(sourceFiles, 0, this.files = new File[sourceFiles.length], 0, sourceFiles.length);
                this.bitmaps = new Bitmap[sourceFiles.length];
                // Names are copied up to their own length, so missing trailing names stay null.
                // System.arraycopy throws if the source has more names than files.
                System.arraycopy(multiPageSource.getFileNames(), 0, this.fileNames = new String[sourceFiles.length], 0, multiPageSource.getFileNames().length);
                System.arraycopy(multiPageSource.getAlternateNames(), 0, this.alternateNames = new String[sourceFiles.length], 0, multiPageSource.getAlternateNames().length);
            }
        }
    }

    public static void setCurrent(final GalleryRect current) {
        GalleryRect.current = current;
    }

    private float pageOffset() {
        return this.width() * this.pageIndex;
    }

    /**
     * The limit is the last page's slot plus half a page. scrollBy also clamps at minus half a
     * page, so the strip can overscroll by half a width at either end. Example: width 1000 and 3
     * files allow -500..2500.
     */
    private float maxScroll() {
        return this.width() * (this.files.length - 1) + 0.5f * this.width();
    }

    /**
     * The offsets n and n2 map event coordinates into the rect. For an overlay they are dropped
     * and the raw event position is tested.
     */
    public final boolean hitTest(final float n, final float n2, final MotionEvent motionEvent) {
        float n3 = n;
        float n4 = n2;
        if (this.overlay) {
            n3 = 0.0f;
            n4 = 0.0f;
        }
        return this.contains(n3 + motionEvent.getX(), n4 + motionEvent.getY());
    }

    /**
     * Adds the scroll delta n3 to scrollOffset only when the touch falls inside the rect, clamps
     * it to the overscroll range, and marks the gallery as scrolling. Returns whether the event
     * was used.
     */
    public final boolean scrollBy(final float n, final float n2, final MotionEvent motionEvent, final float n3) {
        float n4 = n;
        float n5 = n2;
        if (this.overlay) {
            n4 = 0.0f;
            n5 = 0.0f;
        }
        if (this.contains(n4 + motionEvent.getX(), n5 + motionEvent.getY())) {
            this.scrolling = true;
            this.scrollOffset += n3;
            if (this.scrollOffset > this.maxScroll()) {
                this.scrollOffset = this.maxScroll();
            }
            if (this.scrollOffset < this.width() * -0.5f) {
                this.scrollOffset = this.width() * -0.5f;
            }
            return true;
        }
        return false;
    }

    public final boolean draw(final Canvas canvas, final PdfView pdfView) {
        canvas.save();
        int n;
        // n records whether the canvas size changed since the last draw.
        if (this.canvasWidth != canvas.getWidth() || this.canvasHeight != canvas.getHeight()) {
            n = 1;
        }
        else {
            n = 0;
        }
        int n2;
        // The overlay takes the full canvas minus the insets and dims it with black at alpha 100
        // of 255. It reuses n as its resize flag.
        if (this.overlay) {
            canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight());
            this.set(canvas.getClipBounds());
            this.top += this.topInset;
            this.bottom -= this.bottomInset;
            canvas.drawARGB(100, 0, 0, 0);
            n2 = n;
        }
        else {
            // A non-overlay gallery instead treats a change in the source bounds' size as its
            // resize flag, then follows those bounds and clips to them.
            if (this.source.getBounds().width() != this.width() || this.source.getBounds().height() != this.height()) {
                n2 = 1;
            }
            else {
                n2 = 0;
            }
            this.set(this.source.getBounds());
            canvas.clipRect(this);
        }
        this.canvasWidth = canvas.getWidth();
        this.canvasHeight = canvas.getHeight();
        if (this.needsInit) {
            this.needsInit = false;
            this.scrollOffset = this.pageOffset();
            this.targetOffset = this.pageOffset();
        }
        if (this.files != null && this.files.length != 0) {
            // With one page there is no translation and no indicator row. Only page 0 is drawn, at
            // the rect's own position.
            if (this.files.length == 1) {
                final Tile tile = pdfView.getTileCache().getTile(this.files[0], this.source.getRawPageIndex(), pdfView.getViewport().width(), pdfView.getViewport().height(), pdfView);
                // A null tile draws nothing for that page this frame.
                if (tile != null) {
                    this.layoutPage(0, tile.getBitmap());
                    final Bitmap loadBitmap = this.loadBitmap(0, this.destRect);
                    // Captions are shown only in overlay mode. layoutPreview recomputes destRect,
                    // so the page shrinks to leave room for the caption.
                    if (loadBitmap != null && this.overlay){
                        this.layoutPreview(0, tile.getBitmap(), loadBitmap);
                        canvas.drawBitmap(tile.getBitmap(), tile.getSrcRect(), this.destRect, GalleryRect.bitmapPaint);
                        this.srcRect.set(0, 0, loadBitmap.getWidth(), loadBitmap.getHeight());
                        canvas.drawBitmap(loadBitmap, this.srcRect, this.thumbRect, GalleryRect.bitmapPaint);
                    }
                    else {
                        canvas.drawBitmap(tile.getBitmap(), tile.getSrcRect(), this.destRect, GalleryRect.bitmapPaint);
                    }
                    if (this.overlay) {
                        // The icon sits in the page's top-right corner, inset by iconMargin on
                        // both sides.
                        canvas.drawBitmap(this.icon, this.destRect.right - this.iconMargin - this.icon.getWidth(), this.destRect.top + this.iconMargin, GalleryRect.bitmapPaint);
                    }
                }
            }
            else {
                canvas.save();
                // page nearest to the current scroll position
                int i = (int)this.scrollOffset;
                final int n3 = (int)this.width() - 1;
                // Example: width 1001 gives n3 = 1000. A scrollOffset of 1600 gives quotient 1 and
                // remainder 600. Because 600 > 500, i = 2; i is then clamped to the valid page
                // range.
                final int n4 = i / n3;
                if (i % n3 > n3 >> 1) {
                    i = n4 + 1;
                }
                else {
                    i = n4;
                }
                if (i >= this.files.length) {
                    i = this.files.length - 1;
                }
                if (i < 0) {
                    i = 0;
                }
                // The target comes from pageIndex, which swipe changes. i only chooses which pages
                // are painted.
                this.targetOffset = this.pageOffset();
                // After a resize the offset jumps to the target, so the strip does not animate
                // across slots of the old width.
                if (n2 != 0) {
                    this.scrollOffset = this.targetOffset;
                }
                canvas.translate(-this.scrollOffset, 0.0f);
                // The neighbours on each side are painted before page i, so page i ends up on top
                // where slots overlap during overscroll.
                if (i > 0) {
                    final Tile tile2 = pdfView.getTileCache().getTile(this.files[i - 1], this.source.getRawPageIndex(), pdfView.getViewport().width(), pdfView.getViewport().height(), pdfView);
                    if (tile2 != null) {
                        this.layoutPage(i - 1, tile2.getBitmap());
                        final Bitmap loadBitmap2 = this.loadBitmap(i - 1, this.destRect);
                        if (loadBitmap2 != null && this.overlay) {
                            this.layoutPreview(i - 1, tile2.getBitmap(), loadBitmap2);
                            canvas.drawBitmap(tile2.getBitmap(), tile2.getSrcRect(), this.destRect, GalleryRect.bitmapPaint);
                            this.srcRect.set(0, 0, loadBitmap2.getWidth(), loadBitmap2.getHeight());
                            canvas.drawBitmap(loadBitmap2, this.srcRect, this.thumbRect, GalleryRect.bitmapPaint);
                        }
                        else {
                            canvas.drawBitmap(tile2.getBitmap(), tile2.getSrcRect(), this.destRect, GalleryRect.bitmapPaint);
                        }
                        if (this.overlay) {
                            canvas.drawBitmap(this.icon, this.destRect.right - this.iconMargin - this.icon.getWidth(), this.destRect.top + this.iconMargin, GalleryRect.bitmapPaint);
                        }
                    }
                }
                if (i < this.files.length - 1) {
                    final Tile tile3 = pdfView.getTileCache().getTile(this.files[i + 1], this.source.getRawPageIndex(), pdfView.getViewport().width(), pdfView.getViewport().height(), pdfView);
                    if (tile3 != null) {
                        this.layoutPage(i + 1, tile3.getBitmap());
                        final Bitmap loadBitmap3 = this.loadBitmap(i + 1, this.destRect);
                        if (loadBitmap3 != null && this.overlay) {
                            this.layoutPreview(i + 1, tile3.getBitmap(), loadBitmap3);
                            canvas.drawBitmap(tile3.getBitmap(), tile3.getSrcRect(), this.destRect, GalleryRect.bitmapPaint);
                            this.srcRect.set(0, 0, loadBitmap3.getWidth(), loadBitmap3.getHeight());
                            canvas.drawBitmap(loadBitmap3, this.srcRect, this.thumbRect, GalleryRect.bitmapPaint);
                        }
                        else {
                            canvas.drawBitmap(tile3.getBitmap(), tile3.getSrcRect(), this.destRect, GalleryRect.bitmapPaint);
                        }
                        if (this.overlay) {
                            canvas.drawBitmap(this.icon, this.destRect.right - this.iconMargin - this.icon.getWidth(), this.destRect.top + this.iconMargin, GalleryRect.bitmapPaint);
                        }
                    }
                }
                final Tile tile4 = pdfView.getTileCache().getTile(this.files[i], this.source.getRawPageIndex(), pdfView.getViewport().width(), pdfView.getViewport().height(), pdfView);
                if (tile4 != null) {
                    this.layoutPage(i, tile4.getBitmap());
                    final Bitmap loadBitmap4 = this.loadBitmap(i, this.destRect);
                    if (loadBitmap4 != null && this.overlay) {
                        this.layoutPreview(i, tile4.getBitmap(), loadBitmap4);
                        canvas.drawBitmap(tile4.getBitmap(), tile4.getSrcRect(), this.destRect, GalleryRect.bitmapPaint);
                        this.srcRect.set(0, 0, loadBitmap4.getWidth(), loadBitmap4.getHeight());
                        canvas.drawBitmap(loadBitmap4, this.srcRect, this.thumbRect, GalleryRect.bitmapPaint);
                    }
                    else {
                        canvas.drawBitmap(tile4.getBitmap(), tile4.getSrcRect(), this.destRect, GalleryRect.bitmapPaint);
                    }
                    if (this.overlay) {
                        canvas.drawBitmap(this.icon, this.destRect.right - this.iconMargin - this.icon.getWidth(), this.destRect.top + this.iconMargin, GalleryRect.bitmapPaint);
                    }
                }
                // The translation is removed before the indicators are drawn, so the dot row stays
                // fixed while pages scroll.
                canvas.restore();
                // The dots are spaced by half the bottom inset, centred horizontally, and centred
                // vertically on bottom plus that gap. indicators[1] marks page i and indicators[0]
                // the rest. Example: width 1000, three 20-wide dots and a gap of 10 make a row of
                // 80 starting at x = 460.
                if (this.files.length > 1 && this.overlay) {
                    final int width = this.indicators[0].getWidth();
                    final int height = this.indicators[0].getHeight();
                    final int n5 = this.bottomInset >> 1;
                    float n6 = this.bottom + n5 - (height >> 1);
                    float n7 = (this.width() - (width * this.files.length + n5 * (this.files.length - 1))) / 2.0f;
                    for (int j = 0; j < this.files.length; ++j) {
                        int n8;
                        if (j == i) {
                            n8 = 1;
                        }
                        else {
                            n8 = 0;
                        }
                        canvas.drawBitmap(this.indicators[n8], n7, n6, GalleryRect.bitmapPaint);
                        n7 += width + n5;
                    }
                }
            }
        }
        canvas.restore();
        // Computed before easing, so the caller keeps redrawing while any distance to the target
        // remains.
        final boolean b = this.scrollOffset != this.targetOffset;
        if (!this.scrolling) {
            // ease towards the target page
            final float n9 = this.targetOffset - this.scrollOffset;
            // Each frame closes 20% of the remaining distance. When the gap before the step is
            // under 1% of the width, the offset snaps to the target. Example: width 1000 and a gap
            // of 1000 leave 800, then 640, and so on, until a frame starts with a gap under 10 and
            // snaps.
            this.scrollOffset = (float)(this.scrollOffset + n9 * 0.2);
            if (Math.abs(n9) < 0.01 * this.width()) {
                this.scrollOffset = this.targetOffset;
            }
        }
        return b;
    }

    /**
     * After this, draw resumes easing scrollOffset toward targetOffset.
     */
    public final void endScroll() {
        this.scrolling = false;
    }

    /**
     * A negative velocity n3 advances one page and a positive one goes back, clamped to
     * 0..files.length-1. The new target is then animated by draw. Returns true for any touch
     * inside the rect, even when the page could not change.
     */
    public final boolean swipe(final float n, final float n2, final MotionEvent motionEvent, final float n3) {
        float n4 = n;
        float n5 = n2;
        if (this.overlay) {
            n4 = 0.0f;
            n5 = 0.0f;
        }
        if (this.contains(n4 + motionEvent.getX(), n5 + motionEvent.getY())) {
            if (n3 < 0.0f && this.pageIndex < this.files.length - 1) {
                ++this.pageIndex;
            }
            if (n3 > 0.0f && this.pageIndex > 0) {
                --this.pageIndex;
            }
            this.targetOffset = this.pageOffset();
            return true;
        }
        return false;
    }

    public final PageSource getSource() {
        return this.source;
    }

    public final boolean isOverlay() {
        return this.overlay;
    }

    public final int getPageIndex() {
        return this.pageIndex;
    }

    @Override
    public boolean equals(final Object o) {
        // Two galleries match only when they share the same source instance and the same overlay
        // mode.
        return o != null && o instanceof GalleryRect && this.source == ((GalleryRect)o).source && this.overlay == ((GalleryRect)o).overlay;
    }

    /**
     * Each slot is cleared before its bitmap is recycled, so a later loadBitmap renders a new
     * caption rather than returning a recycled one. Any Throwable is swallowed.
     */
    public final void recycleBitmaps() {
        try {
            if (this.bitmaps != null) {
                for (int i = 0; i < this.bitmaps.length; ++i) {
                    if (this.bitmaps[i] != null) {
                        final Bitmap bitmap = this.bitmaps[i];
                        this.bitmaps[i] = null;
                        bitmap.recycle();
                    }
                }
            }
        }
        catch (Throwable t) {}
    }
}
