/*
 * Interactive page view of one pager item. onDraw lays out lazily from the host's FragmentPage,
 * then drawPages asks the PageSet for a preview tile (priority 5) per page and, when zoomed, a
 * compound tile (priority 3). Those tiles call back through onTileReady to redraw. Touch events go
 * through the scale and gesture detectors, which change zoom and offsets. clampOffsets then bounds
 * those values and rebuilds pageRects, the view rectangles all drawing and hit tests use. Taps are
 * mapped into page units to find annotations, and while paused every touch goes to the clipping
 * selection instead.
 */
package com.obnomex.pdf.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.OverScroller;

import com.obnomex.p4p.media.MultiPageSource;
import com.obnomex.p4p.media.PageSource;
import com.obnomex.p4p.media.SinglePageSource;
import com.obnomex.pdf.PdfHost;
import com.obnomex.pdf.PdfReaderActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the page or spread of one pager item. The pages are laid out side by side at the height of
 * the tallest, fitted into the view (to its width in the zoom mode of the orientation), and can be
 * zoomed by pinch or double tap and panned; at a horizontal edge the swipe goes to the pager.
 * Each page is drawn from a preview tile at the fitted size; zoomed in, the pages of the item shown
 * add a full-resolution compound tile. Image and gallery annotations are drawn on the page and
 * open over it on a tap, the reader draws the other annotations, tapped ones go to the host, and a
 * tap elsewhere shows or hides the overlay. While rendering is paused a dragged rectangle is taken
 * as a clipping of the page under it.
 */
public class PdfView extends View implements PdfHost, Runnable, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener
{
    public static final String TAG = PdfView.class.getSimpleName();
    /**
     * Zoom is a factor over the fitted scale; zoomTo keeps it between 1 and this value.
     */
    private static final float MAX_ZOOM = 4.0f;
    /**
     * A double tap switches between the fitted page and this zoom.
     */
    private static final float DOUBLE_TAP_ZOOM = 2.5f;
    /** Smallest clipping, in pixels each way. */
    private static final int MIN_CLIP_SIZE = 24;
    /**
     * Filled white under each page, so a page shows as a blank sheet until its tiles arrive.
     */
    private static final Paint pagePaint;
    private static final Paint bitmapPaint;
    private static final Paint shadePaint;
    private static final Paint framePaint;

    static {
        pagePaint = new Paint();
        PdfView.pagePaint.setColor(0xFFFFFFFF);
        // Filtered, so tiles drawn at another size than rendered are smoothed.
        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        shadePaint = new Paint();
        PdfView.shadePaint.setColor(0x99000000);
        framePaint = new Paint();
        PdfView.framePaint.setColor(0xFFFFFFFF);
        PdfView.framePaint.setStyle(Paint.Style.STROKE);
        PdfView.framePaint.setStrokeWidth(3.0f);
    }

    /**
     * Null until setHost; onDraw draws nothing and touches get the default handling until it is
     * set.
     */
    private TileHost host;
    /** Clipping mode: no new tiles are asked for, a drag selects the clipping. */
    private boolean paused;
    private final Rect viewport = new Rect();
    /**
     * Records which edges of the content are in view, set by clampOffsets and read by onScroll to
     * hand a drag to the pager.
     */
    private final BoundHits boundHits = new BoundHits(this);
    private GestureDetector gestures;
    private ScaleGestureDetector scaleGestures;
    private OverScroller scroller;
    /**
     * True between onScaleBegin and onScaleEnd. While it is set, drags are ignored, no
     * full-resolution tiles are asked for, and the current ones are kept.
     */
    private boolean scaling;

    // LAYOUT
    private boolean layoutValid;
    /**
     * Empty until the first layout, so the page loops run zero times.
     */
    private PdfPage[] pages;
    /** Page widths at the common height, in page units of the tallest page. */
    private float[] widths;
    /**
     * Sum of the page widths, each scaled to the tallest page's height.
     */
    private float contentWidth;
    private float contentHeight;
    /** View pixels per content unit when not zoomed. */
    private float baseScale;
    /**
     * 1 is the fitted layout; anything above 1.05 counts as zoomed.
     */
    private float zoom;
    /** Position of the content's top-left corner in the view. */
    private float offsetX;
    private float offsetY;
    /**
     * View rectangles of the pages, rebuilt by clampOffsets on every change of zoom or offset.
     */
    private RectF[] pageRects;

    // TILES
    private Tile[] previews;
    /**
     * Held per page, so each frame compares keys instead of searching the cache.
     */
    private CompoundTile[] fullTiles;
    /**
     * Width each full tile was asked for at, used to stretch it while a pinch changes the zoom.
     */
    private int[] fullWidths;
    private final Rect drawRect = new Rect();
    /**
     * Reused each frame for the visible part of a page in that page's pixels.
     */
    private final Rect visibleRect = new Rect();

    // GALLERIES AND CLIPPING
    private final ArrayList<GalleryRect> galleries = new ArrayList<GalleryRect>();
    /**
     * Gallery opened over the page. It stays shown only while it is GalleryRect's current gallery,
     * which another view may replace.
     */
    private GalleryRect overlayGallery;
    /**
     * In-page gallery of several images under the current touch, which takes horizontal drags.
     */
    private GalleryRect touchedGallery;
    /**
     * Clipping selection in view pixels, null while nothing is selected.
     */
    private RectF clipRect;
    /**
     * Where the clipping drag started; the selection spans from here to the finger.
     */
    private float clipStartX;
    private float clipStartY;

    public PdfView(final Context context) {
        super(context);
        this.init(context);
    }

    public PdfView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public PdfView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.init(context);
    }

    private void init(final Context context) {
        this.gestures = new GestureDetector(context, this);
        this.gestures.setOnDoubleTapListener(this);
        this.scaleGestures = new ScaleGestureDetector(context, this);
        this.scroller = new OverScroller(context);
        // Starts with no pages and zoom 1, so drawing before the first layout does nothing.
        this.pages = new PdfPage[0];
        this.zoom = 1.0f;
    }

    /**
     * Closes a gallery left open over a page of an earlier page layout.
     */
    public static void resetRenderer() {
        // The current gallery is shared by all views, so this clears it whichever view opened it.
        final GalleryRect current = GalleryRect.getCurrent();
        if (current != null) {
            current.recycleBitmaps();
            GalleryRect.setCurrent(null);
        }
    }

    public final void setHost(final TileHost host) {
        this.host = host;
        // A new host may show other pages, so the layout is redone on the next draw.
        this.refresh();
    }

    /**
     * An inactive view goes back to the fitted page and lets go of its full-resolution tiles and
     * of an open gallery.
     */
    public final void setActive(final boolean active) {
        if (!active) {
            this.closeGallery();
            // Zoom resets, and the next layout builds new tile arrays, which drops the references
            // to the full-resolution tiles.
            this.zoom = 1.0f;
            this.layoutValid = false;
        }
        this.invalidate();
    }

    /**
     * Whether the view takes the back key: an open gallery or a clipping in progress is closed and
     * true returned; otherwise false.
     */
    public final boolean isReady() {
        // An open gallery is closed first; a clipping is ended only when no gallery is open.
        if (this.overlayGallery != null) {
            this.closeGallery();
            return true;
        }
        if (this.paused) {
            this.resumeRendering();
            return true;
        }
        return false;
    }

    /**
     * Starts a clipping: the view stops asking for tiles and a drag selects the part to save.
     */
    public final void pauseRendering() {
        // The clipping starts empty; onClipTouch fills it on the first move.
        this.paused = true;
        this.clipRect = null;
        this.invalidate();
    }

    /**
     * Ends a clipping and renders again.
     */
    public final void resumeRendering() {
        this.paused = false;
        this.clipRect = null;
        this.invalidate();
    }

    /**
     * Lays the page out again and asks the page set for its tiles anew.
     */
    public final void refresh() {
        // The next onDraw calls computeLayout, which rebuilds the tile arrays, so every tile is
        // asked for again.
        this.layoutValid = false;
        this.invalidate();
    }

    /**
     * Draws again, asking for the tiles still missing; posted by scheduleRender and while a page
     * is not on the device yet.
     */
    @Override
    public final void run() {
        // Draws again so drawPages asks for the tiles still missing.
        this.invalidate();
    }

    public final PageSet getTileCache() {
        // Falls back to the reader's shared page cache when no host is set.
        return this.host == null ? PdfReaderActivity.getPageCache() : this.host.getRenderer();
    }

    /**
     * The view's own bounds.
     */
    public final Rect getViewport() {
        return this.viewport;
    }

    /**
     * Called from the page set's threads.
     */
    @Override
    public final void onTileReady(final Tile tile) {
        // postInvalidate is used because the page set's threads are not the UI thread.
        this.postInvalidate();
    }

    // LAYOUT

    private void computeLayout() {
        // Marked valid first, so an early return still keeps onDraw from redoing the layout every
        // frame.
        this.layoutValid = true;
        // With no host the item is empty and the count below is 0.
        final FragmentPage page = this.host == null ? null : this.host.findPage();
        this.pages = page == null ? new PdfPage[0] : page.getPages();
        final int count = this.pages.length;
        this.widths = new float[count];
        this.pageRects = new RectF[count];
        this.previews = new Tile[count];
        this.fullTiles = new CompoundTile[count];
        this.fullWidths = new int[count];
        this.contentWidth = 0.0f;
        this.contentHeight = 0.0f;
        for (int i = 0; i < count; ++i) {
            // Content height is the tallest page's height, at least 1, so the divisions below
            // never divide by zero.
            this.contentHeight = Math.max(this.contentHeight, Math.max(1, this.pages[i].getHeight()));
        }
        for (int i = 0; i < count; ++i) {
            // Each page width scaled to that height. Example: pages 600x800 and 600x900 give
            // height 900, widths 675 and 600, and content width 1275.
            this.widths[i] = Math.max(1, this.pages[i].getWidth()) * this.contentHeight / Math.max(1, this.pages[i].getHeight());
            this.contentWidth += this.widths[i];
            this.pageRects[i] = new RectF();
        }
        // An item with no pages or a view of zero size gets scale 0. This also guards the host
        // call below, since count is 0 whenever the host is null.
        if (count == 0 || this.viewport.isEmpty()) {
            this.baseScale = 0.0f;
            return;
        }
        // Example: a 1080-pixel-wide view and content width 1275 give about 0.847 pixels per unit.
        final float fitWidth = this.viewport.width() / this.contentWidth;
        // The zoom mode of the orientation fits the width; otherwise the whole item is shown.
        if (this.host.isEnabled()) {
            this.baseScale = fitWidth;
        }
        else {
            this.baseScale = Math.min(fitWidth, this.viewport.height() / this.contentHeight);
        }
        // A new layout always starts unzoomed.
        this.zoom = 1.0f;
        // Centres the content horizontally; clampOffsets then corrects it if the content is wider
        // than the view.
        this.offsetX = (this.viewport.width() - this.contentWidth * this.baseScale) / 2.0f;
        // Content taller than the view starts at its top.
        this.offsetY = Math.max(0.0f, (this.viewport.height() - this.contentHeight * this.baseScale) / 2.0f);
        this.clampOffsets();
    }

    private float scale() {
        // Pixels per content unit at the current zoom.
        return this.baseScale * this.zoom;
    }

    /**
     * Centres content smaller than the view and keeps larger content covering it.
     */
    private void clampOffsets() {
        // Content size in pixels at the current zoom.
        final float width = this.contentWidth * this.scale();
        final float height = this.contentHeight * this.scale();
        if (width <= this.viewport.width()) {
            this.offsetX = (this.viewport.width() - width) / 2.0f;
        }
        else {
            // Larger content may scroll only until its edge meets the view's edge. Example: a view
            // 1000 wide and content 2500 wide keep offsetX between -1500 and 0.
            this.offsetX = Math.min(0.0f, Math.max(this.viewport.width() - width, this.offsetX));
        }
        if (height <= this.viewport.height()) {
            this.offsetY = (this.viewport.height() - height) / 2.0f;
        }
        else {
            this.offsetY = Math.min(0.0f, Math.max(this.viewport.height() - height, this.offsetY));
        }
        // Half a pixel of slack lets rounded float positions still count as touching the edge.
        this.boundHits.left = this.offsetX >= -0.5f;
        this.boundHits.right = this.offsetX <= this.viewport.width() - width + 0.5f;
        this.boundHits.top = this.offsetY >= -0.5f;
        this.boundHits.bottom = this.offsetY <= this.viewport.height() - height + 0.5f;
        float left = this.offsetX;
        for (int i = 0; i < this.pageRects.length; ++i) {
            // All pages share the top and height because their widths were scaled to the common
            // height; each page starts where the previous one ends.
            this.pageRects[i].set(left, this.offsetY, left + this.widths[i] * this.scale(), this.offsetY + height);
            left = this.pageRects[i].right;
        }
    }

    private boolean isPannable() {
        // Only horizontal overflow counts, since it decides whether the pager may take a drag.
        return this.contentWidth * this.scale() > this.viewport.width() + 0.5f;
    }

    /**
     * Page units of the page to view pixels.
     */
    private float unitScale(final int page) {
        // Example: page height 800, content height 900 and scale 0.847 give about 0.953 view
        // pixels per page unit.
        return this.contentHeight * this.scale() / Math.max(1, this.pages[page].getHeight());
    }

    private void zoomTo(final float zoom, final float focusX, final float focusY) {
        // Clamps the requested zoom into 1 to MAX_ZOOM before the offsets are computed.
        final float newZoom = Math.max(1.0f, Math.min(PdfView.MAX_ZOOM, zoom));
        // The content point under the focus stays there.
        this.offsetX = focusX - (focusX - this.offsetX) * newZoom / this.zoom;
        // Same as for x. Example: focus at 500, offset 0 and zoom 1 to 2 give offset -500, so
        // content point 500 stays at view pixel 500. clampOffsets may then move it.
        this.offsetY = focusY - (focusY - this.offsetY) * newZoom / this.zoom;
        this.zoom = newZoom;
        this.clampOffsets();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The viewport is always the view's own bounds from 0,0.
        this.viewport.set(0, 0, w, h);
        // A size change needs a new fitted scale.
        this.layoutValid = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the pending one-second redraw a missing page posted.
        this.removeCallbacks(this);
        this.closeGallery();
        // Each in-page gallery frees its bitmaps; the list is rebuilt by galleryFor after a
        // reattach.
        for (int i = 0; i < this.galleries.size(); ++i) {
            this.galleries.get(i).recycleBitmaps();
        }
        this.galleries.clear();
    }

    // DRAWING

    @Override
    protected void onDraw(final Canvas canvas) {
        // Without a host or a size there is nothing to lay out.
        if (this.host == null || this.viewport.isEmpty()) {
            return;
        }
        if (!this.layoutValid) {
            this.computeLayout();
        }
        // Pages and annotations are drawn first; the clipping shade and the open gallery are drawn
        // over them.
        boolean animating = this.drawPages(canvas, true);
        if (this.paused && this.clipRect != null) {
            // shade all but the clipping
            canvas.drawRect(0.0f, 0.0f, this.viewport.width(), this.clipRect.top, PdfView.shadePaint);
            // Four bands around the clipping plus its frame: above, below, left and right of it.
            canvas.drawRect(0.0f, this.clipRect.bottom, this.viewport.width(), this.viewport.height(), PdfView.shadePaint);
            canvas.drawRect(0.0f, this.clipRect.top, this.clipRect.left, this.clipRect.bottom, PdfView.shadePaint);
            canvas.drawRect(this.clipRect.right, this.clipRect.top, this.viewport.width(), this.clipRect.bottom, PdfView.shadePaint);
            canvas.drawRect(this.clipRect, PdfView.framePaint);
        }
        if (this.overlayGallery != null) {
            // Another view may have made a different gallery current; this one is then forgotten,
            // not drawn.
            if (GalleryRect.getCurrent() == this.overlayGallery) {
                animating |= this.overlayGallery.draw(canvas, this);
            }
            else {
                this.overlayGallery = null;
            }
        }
        if (animating) {
            // A moving gallery keeps asking for frames until it stops.
            this.postInvalidateOnAnimation();
        }
    }

    /**
     * Draws the pages with their tiles, asking for missing ones unless paused, and with
     * annotations if asked; true while a gallery is still moving.
     */
    private boolean drawPages(final Canvas canvas, final boolean annotations) {
        boolean animating = false;
        final PageSet pageSet = this.getTileCache();
        final PdfReaderActivity reader = PdfReaderActivity.getInstance();
        // Full resolution only when zoomed past 1.05, not during a pinch, and when the host is
        // ready.
        final boolean fullResolution = this.zoom > 1.05f && !this.scaling && this.host.isReadyToDraw();
        for (int i = 0; i < this.pages.length; ++i) {
            final RectF pageRect = this.pageRects[i];
            final int raw = this.pages[i].getIndex();
            // The blank sheet is drawn even when there is no page set or the page is missing.
            canvas.drawRect(pageRect, PdfView.pagePaint);
            if (pageSet == null) {
                continue;
            }
            // A part of a split issue not on the device yet is tried again a second later.
            if (reader != null && !reader.canOpen(this.pages[i])) {
                // Removing first keeps a single pending retry, however many pages are missing or
                // frames are drawn.
                this.removeCallbacks(this);
                this.postDelayed(this, 1000L);
                continue;
            }
            // Previews use the fitted scale, not the zoom, so zooming reuses the same preview
            // drawn larger until full tiles arrive.
            final int previewWidth = Math.max(1, Math.round(this.widths[i] * this.baseScale));
            final int previewHeight = Math.max(1, Math.round(this.contentHeight * this.baseScale));
            Tile preview = this.previews[i];
            // A new preview is asked for only when the size changes. While paused the last preview
            // is kept and nothing new is requested.
            if (!this.paused && (preview == null || !preview.getCacheKey().equals(PageSet.makeCacheKey(raw, 5L, previewWidth, previewHeight)))) {
                preview = pageSet.getPageTile(raw, previewWidth, previewHeight, this);
                this.previews[i] = preview;
            }
            // The rounded rect is also where the full tile's visible part is measured from.
            pageRect.round(this.drawRect);
            if (preview != null) {
                preview.draw(canvas, this.drawRect, PdfView.bitmapPaint);
            }
            if (fullResolution && !this.paused) {
                // Page size in pixels at the current zoom, the size the full tile is rendered for.
                final int width = Math.max(1, Math.round(this.widths[i] * this.scale()));
                final int height = Math.max(1, Math.round(this.contentHeight * this.scale()));
                // the part of the page in view, in its pixels at this zoom
                this.visibleRect.set(this.viewport);
                // Keeps only the part of the page inside the view, then shifts it into page
                // pixels. Example: a page drawn from -500 to 1500 in a 1000-wide view gives 500 to
                // 1500.
                if (this.visibleRect.intersect(this.drawRect)) {
                    this.visibleRect.offset(-this.drawRect.left, -this.drawRect.top);
                    CompoundTile tile = this.fullTiles[i];
                    // A zoom change gives a new size and so a new compound tile.
                    if (tile == null || this.fullWidths[i] != width || !tile.getCacheKey().equals(PageSet.makeCacheKey(raw, 3L, width, height))) {
                        tile = pageSet.getFullTile(raw, width, height, this.visibleRect, this);
                        this.fullTiles[i] = tile;
                        this.fullWidths[i] = width;
                    }
                    // Parts not rendered yet are requested again. The tile's viewport is moved
                    // only when the visible part leaves its current source rect, and re-queueing
                    // replaces the queued tile with the same key.
                    if (!tile.isAreaRendered(this.visibleRect)) {
                        if (!tile.getSrcRect().contains(this.visibleRect)) {
                            tile.setViewport(this.visibleRect);
                        }
                        pageSet.queueForRender(tile);
                    }
                }
            }
            else if (!fullResolution && !this.scaling) {
                // Zoomed out and not pinching, the full tile is dropped. During a pinch it is kept
                // and drawn stretched.
                this.fullTiles[i] = null;
            }
            final CompoundTile tile = this.fullTiles[i];
            if (tile != null) {
                // drawn stretched while a pinch changes the zoom
                final float stretch = pageRect.width() / this.fullWidths[i];
                // Example for the stretch: a full tile asked at width 2000 on a page now 2400 wide
                // is drawn 1.2 times larger.
                canvas.save();
                canvas.clipRect(pageRect);
                canvas.translate(pageRect.left, pageRect.top);
                canvas.scale(stretch, stretch);
                tile.draw(canvas, null, PdfView.bitmapPaint);
                canvas.restore();
            }
            // Clippings draw without annotations; saveClipping passes false.
            if (annotations) {
                animating |= this.drawAnnotations(canvas, i, reader);
            }
        }
        return animating;
    }

    /**
     * Galleries and images are drawn in page units on the page; the reader draws the others at
     * their place in the view.
     */
    private boolean drawAnnotations(final Canvas canvas, final int page, final PdfReaderActivity reader) {
        boolean animating = false;
        // Annotations are looked up by raw page index.
        final List<PageSource> sources = this.host.getAnnotations(this.pages[page].getIndex());
        if (sources == null) {
            return false;
        }
        final RectF pageRect = this.pageRects[page];
        final float unitScale = this.unitScale(page);
        for (int i = 0; i < sources.size(); ++i) {
            final PageSource source = sources.get(i);
            // The canvas is moved and scaled so the gallery draws in page units.
            if (source instanceof SinglePageSource || source instanceof MultiPageSource) {
                canvas.save();
                canvas.translate(pageRect.left, pageRect.top);
                canvas.scale(unitScale, unitScale);
                animating |= this.galleryFor(source).draw(canvas, this);
                canvas.restore();
            }
            else if (reader != null) {
                // Other sources are mapped from page units to view pixels; the page top is passed
                // as well.
                final RectF bounds = source.getBounds();
                reader.drawAnnotation(canvas, source, new RectF(pageRect.left + bounds.left * unitScale, pageRect.top + bounds.top * unitScale, pageRect.left + bounds.right * unitScale, pageRect.top + bounds.bottom * unitScale), pageRect.top);
            }
        }
        return animating;
    }

    private GalleryRect galleryFor(final PageSource source) {
        // Galleries are reused by source identity, so what a gallery shows survives from frame to
        // frame.
        for (int i = 0; i < this.galleries.size(); ++i) {
            if (this.galleries.get(i).getSource() == source) {
                return this.galleries.get(i);
            }
        }
        final GalleryRect gallery = new GalleryRect(false, source);
        this.galleries.add(gallery);
        return gallery;
    }

    // TOUCH

    private int pageOf(final PageSource source) {
        for (int i = 0; i < this.pages.length; ++i) {
            if (this.pages[i].getIndex() == source.getRawPageIndex()) {
                return i;
            }
        }
        // -1 when the source's page is not in this item.
        return -1;
    }

    /**
     * A copy of the event in the page units of the page; recycle it after use.
     */
    private MotionEvent toPage(final MotionEvent event, final int page) {
        final MotionEvent copy = MotionEvent.obtain(event);
        final Matrix matrix = new Matrix();
        // Translate to the page corner first, then divide by the unit scale. Example: page left
        // 100, unit scale 2 and event x 300 give 100 in page units.
        matrix.setTranslate(-this.pageRects[page].left, -this.pageRects[page].top);
        final float unitScale = this.unitScale(page);
        matrix.postScale(1.0f / unitScale, 1.0f / unitScale);
        copy.transform(matrix);
        return copy;
    }

    /**
     * The gallery of several images under the touch, which takes the drag.
     */
    private GalleryRect galleryAt(final MotionEvent event) {
        for (int i = 0; i < this.galleries.size(); ++i) {
            final GalleryRect gallery = this.galleries.get(i);
            final int page = this.pageOf(gallery.getSource());
            // Only galleries of several images on this item take drags; single images react to
            // taps only.
            if (page >= 0 && gallery.getSource() instanceof MultiPageSource) {
                final MotionEvent copy = this.toPage(event, page);
                final boolean hit = gallery.hitTest(0.0f, 0.0f, copy);
                copy.recycle();
                if (hit) {
                    return gallery;
                }
            }
        }
        return null;
    }

    private void disallowPager(final boolean disallow) {
        // The parent is asked not to intercept, so the pager does not take the drag.
        final ViewParent parent = this.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    private void closeGallery() {
        if (this.overlayGallery != null) {
            // The shared current gallery is cleared only if it is this view's.
            if (GalleryRect.getCurrent() == this.overlayGallery) {
                GalleryRect.setCurrent(null);
            }
            this.overlayGallery.recycleBitmaps();
            this.overlayGallery = null;
            this.invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Before the first layout the view has no page rects to hit test.
        if (this.host == null || !this.layoutValid) {
            return super.onTouchEvent(event);
        }
        final int action = event.getActionMasked();
        // A clipping takes every touch, including pinches.
        if (this.paused) {
            return this.onClipTouch(event);
        }
        if (action == MotionEvent.ACTION_DOWN) {
            // A new touch stops a running fling.
            this.scroller.forceFinished(true);
            // While a gallery is open over the page, in-page galleries get no drags.
            this.touchedGallery = this.overlayGallery == null ? this.galleryAt(event) : null;
            // A pannable page, a gallery and an open gallery keep the drag from the pager.
            this.disallowPager(this.overlayGallery != null || this.touchedGallery != null || this.isPannable());
        }
        // No pinch zoom under an open gallery.
        if (this.overlayGallery == null) {
            this.scaleGestures.onTouchEvent(event);
        }
        this.gestures.onTouchEvent(event);
        // Every drag ends on release or cancel, and a redraw asks for tiles at the final position.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (this.overlayGallery != null) {
                this.overlayGallery.endScroll();
            }
            if (this.touchedGallery != null) {
                this.touchedGallery.endScroll();
                this.touchedGallery = null;
            }
            this.invalidate();
        }
        return true;
    }

    /**
     * Drag selects the clipping; on release a large enough one is saved, and clipping ends.
     */
    private boolean onClipTouch(final MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                this.disallowPager(true);
                // Start point of the rectangle; any earlier selection is dropped.
                this.clipStartX = event.getX();
                this.clipStartY = event.getY();
                this.clipRect = null;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Normalised so the rectangle is valid whichever way the finger moves.
                this.clipRect = new RectF(Math.min(this.clipStartX, event.getX()), Math.min(this.clipStartY, event.getY()), Math.max(this.clipStartX, event.getX()), Math.max(this.clipStartY, event.getY()));
                // Kept inside the view; a rectangle entirely outside it becomes null.
                if (!this.clipRect.intersect(0.0f, 0.0f, this.viewport.width(), this.viewport.height())) {
                    this.clipRect = null;
                }
                this.invalidate();
                break;
            }
            case MotionEvent.ACTION_UP: {
                // Smaller selections, including a plain tap, save nothing.
                if (this.clipRect != null && this.clipRect.width() >= PdfView.MIN_CLIP_SIZE && this.clipRect.height() >= PdfView.MIN_CLIP_SIZE) {
                    this.saveClipping(this.clipRect);
                }
                // Any release ends clipping mode, so each clipping is one drag.
                this.resumeRendering();
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // A cancelled drag clears the selection but stays in clipping mode.
                this.clipRect = null;
                this.invalidate();
                break;
            }
        }
        return true;
    }

    /**
     * Copies the pages as shown in the rectangle into a bitmap and gives it to the reader as a
     * clipping of the page under the rectangle's centre.
     */
    private void saveClipping(final RectF clip) {
        final PdfReaderActivity reader = PdfReaderActivity.getInstance();
        int page = -1;
        for (int i = 0; i < this.pages.length; ++i) {
            // The last page containing the centre wins; a centre in the gap or off the pages saves
            // nothing.
            if (this.pageRects[i].contains(clip.centerX(), clip.centerY())) {
                page = i;
            }
        }
        if (reader == null || page < 0) {
            return;
        }
        // A bitmap of the clipping's own size in pixels.
        final Bitmap bitmap = Bitmap.createBitmap(Math.round(clip.width()), Math.round(clip.height()), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // Shifted so the clipping's corner lands at the bitmap's origin.
        canvas.translate(-clip.left, -clip.top);
        // Drawn while paused, so the current tiles are copied and no new ones are asked for.
        this.drawPages(canvas, false);
        reader.renderThumbnail(this.pages[page], bitmap);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Moves the content along a running fling, still within the clamped range.
        if (this.scroller.computeScrollOffset()) {
            this.offsetX = this.scroller.getCurrX();
            this.offsetY = this.scroller.getCurrY();
            this.clampOffsets();
            this.postInvalidateOnAnimation();
        }
    }

    @Override
    public final boolean onDown(final MotionEvent event) {
        return true;
    }

    @Override
    public final void onShowPress(final MotionEvent event) {
    }

    @Override
    public final boolean onSingleTapUp(final MotionEvent event) {
        return false;
    }

    @Override
    public final void onLongPress(final MotionEvent event) {
    }

    @Override
    public final boolean onScroll(final MotionEvent down, final MotionEvent event, final float dx, final float dy) {
        // An open gallery takes every drag, passing only the horizontal distance.
        if (this.overlayGallery != null) {
            if (this.overlayGallery.scrollBy(0.0f, 0.0f, event, dx)) {
                this.invalidate();
            }
            return true;
        }
        // While pinching, drags do not pan.
        if (this.scaling) {
            return true;
        }
        if (this.touchedGallery != null) {
            final int page = this.pageOf(this.touchedGallery.getSource());
            final MotionEvent copy = this.toPage(event, page);
            // The drag distance is turned into page units, since galleries work there.
            final boolean moved = this.touchedGallery.scrollBy(0.0f, 0.0f, copy, dx / this.unitScale(page));
            copy.recycle();
            if (moved) {
                this.invalidate();
                return true;
            }
        }
        // At the edge the page was already at, a horizontal drag goes on to the pager.
        final boolean atEdge = (dx < 0.0f && this.boundHits.left) || (dx > 0.0f && this.boundHits.right);
        // Only a mostly horizontal drag at the edge already in view goes to the pager. Example:
        // with the left edge showing, a rightward drag has dx < 0 and is released.
        if (atEdge && Math.abs(dx) > Math.abs(dy)) {
            this.disallowPager(false);
        }
        // The content moves against the scroll distance, then is clamped.
        this.offsetX -= dx;
        this.offsetY -= dy;
        this.clampOffsets();
        this.invalidate();
        return true;
    }

    @Override
    public final boolean onFling(final MotionEvent down, final MotionEvent event, final float velocityX, final float velocityY) {
        if (this.overlayGallery != null) {
            this.overlayGallery.swipe(0.0f, 0.0f, event, velocityX);
            this.invalidate();
            return true;
        }
        // A fling on an in-page gallery goes to the gallery even if it did not move on drag.
        if (this.touchedGallery != null) {
            final int page = this.pageOf(this.touchedGallery.getSource());
            final MotionEvent copy = this.toPage(event, page);
            this.touchedGallery.swipe(0.0f, 0.0f, copy, velocityX);
            copy.recycle();
            this.invalidate();
            return true;
        }
        final int width = Math.round(this.contentWidth * this.scale());
        final int height = Math.round(this.contentHeight * this.scale());
        // Fling limits are min(0, view - content) to 0. Content smaller than the view gets the
        // range 0 to 0, and clampOffsets centres it.
        this.scroller.fling(Math.round(this.offsetX), Math.round(this.offsetY), Math.round(velocityX), Math.round(velocityY), Math.min(0, this.viewport.width() - width), 0, Math.min(0, this.viewport.height() - height), 0);
        this.postInvalidateOnAnimation();
        return true;
    }

    @Override
    public final boolean onSingleTapConfirmed(final MotionEvent event) {
        // With a gallery open, a tap only closes it.
        if (this.overlayGallery != null) {
            this.closeGallery();
            return true;
        }
        final ArrayList<PageSource> hits = new ArrayList<PageSource>();
        for (int i = 0; i < this.pages.length; ++i) {
            // Only pages under the tap are checked.
            if (!this.pageRects[i].contains(event.getX(), event.getY())) {
                continue;
            }
            final List<PageSource> sources = this.host.getAnnotations(this.pages[i].getIndex());
            if (sources == null) {
                continue;
            }
            final float unitScale = this.unitScale(i);
            // The tap in page units, the units of the annotation bounds.
            final float x = (event.getX() - this.pageRects[i].left) / unitScale;
            final float y = (event.getY() - this.pageRects[i].top) / unitScale;
            for (int j = 0; j < sources.size(); ++j) {
                final PageSource source = sources.get(j);
                if (source.getBounds().contains(x, y)) {
                    // an image or gallery opens over the page, at the image shown
                    if (source instanceof SinglePageSource || source instanceof MultiPageSource) {
                        // The first image or gallery hit opens over the page at the image its
                        // in-page gallery shows, and stops the search.
                        this.overlayGallery = new GalleryRect(true, source, this.galleryFor(source).getPageIndex());
                        GalleryRect.setCurrent(this.overlayGallery);
                        this.invalidate();
                        return true;
                    }
                    hits.add(source);
                }
            }
        }
        // Other hits go to the host; when it declines them, the tap toggles the overlay.
        if (!hits.isEmpty() && this.host.handleSources(hits)) {
            return true;
        }
        // show or hide the overlay
        if (this.host.isPageReady()) {
            this.host.recycleTiles();
        }
        else {
            this.host.invalidateTiles();
        }
        return true;
    }

    @Override
    public final boolean onDoubleTap(final MotionEvent event) {
        if (this.overlayGallery != null) {
            return true;
        }
        // Uses the same 1.05 threshold as full-resolution drawing: zoomed views go back to fit,
        // fitted ones zoom to 2.5 around the tap.
        this.zoomTo(this.zoom > 1.05f ? 1.0f : PdfView.DOUBLE_TAP_ZOOM, event.getX(), event.getY());
        this.invalidate();
        return true;
    }

    @Override
    public final boolean onDoubleTapEvent(final MotionEvent event) {
        return false;
    }

    @Override
    public final boolean onScaleBegin(final ScaleGestureDetector detector) {
        // Set first, so drawPages stops asking for full tiles during the pinch.
        this.scaling = true;
        // The pager must not take a pinch as a swipe.
        this.disallowPager(true);
        return true;
    }

    @Override
    public final boolean onScale(final ScaleGestureDetector detector) {
        // Zooms around the pinch centre.
        this.zoomTo(this.zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
        this.invalidate();
        return true;
    }

    @Override
    public final void onScaleEnd(final ScaleGestureDetector detector) {
        // Cleared so the next draw asks for full tiles at the final zoom.
        this.scaling = false;
        this.invalidate();
    }
}
