/*
 * Inflates a PdfView for one page slot and acts as its host, answering most host queries through
 * the PdfReaderActivity singleton. The slot's page comes from the activity's page group for
 * pageIndex. Annotations come from the activity's annotation source, which is fetched again
 * whenever it is still null. The view is activated when its page is the current one, and
 * updateFrom and onPageHidden change that based on paging direction. All methods except
 * isReadyToDraw call getInstance() without a null check, so they need a live activity.
 */
package com.obnomex.pdf.engine;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.newscope.epaper.waz.R;
import com.obnomex.p4p.media.PageRepository;
import com.obnomex.p4p.media.PageSource;
import com.obnomex.pdf.PdfHost;
import com.obnomex.pdf.PdfReaderActivity;

import java.util.List;

public class PdfViewPageFragment extends PageFragment implements PdfHost, TileHost
{
    private static final String TAG;
    PdfView view;
    PageRepository pageSource;
    
    public PdfViewPageFragment() {
    }
    
    /**
     * Resolves the page immediately. The no-argument constructor leaves pageIndex at -2 and page
     * null.
     */
    public PdfViewPageFragment(final int pageIndex) {
        this.pageIndex = pageIndex;
        PdfReaderActivity.getInstance();
        this.pageSource = PdfReaderActivity.getAnnotationSource();
        this.page = this.findPage();
    }
    
    @Override
    public final boolean hasPendingTiles() {
        return PdfReaderActivity.getInstance().isPortraitMode();
    }
    
    @Override
    public final void invalidateTiles() {
        PdfReaderActivity.getInstance().showOverlay();
    }
    
    @Override
    public final void recycleTiles() {
        PdfReaderActivity.getInstance().hideOverlay();
    }
    
    @Override
    public final boolean isPageReady() {
        return PdfReaderActivity.getInstance().isOverlayShown();
    }
    
    @Override
    public final boolean isReady() {
        return this.view != null && this.view.isReady();
    }
    
    public final void pauseRendering() {
        if (this.view != null) {
            this.view.pauseRendering();
        }
    }
    
    public final void resumeRendering() {
        if (this.view != null) {
            this.view.resumeRendering();
        }
    }
    
    /**
     * Renders the page again after n ms, once a swipe has settled.
     */
    public final void scheduleRender(final int n) {
        if (this.view != null) {
            // The view itself is the posted Runnable. Removing its pending callbacks first means
            // repeated calls within the delay lead to a single run.
            this.view.removeCallbacks(this.view);
            this.view.postDelayed(this.view, n);
        }
    }
    
    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View inflate = layoutInflater.inflate(R.layout.fragment_pdf_view_page, viewGroup, false);
        (this.view = (PdfView)inflate.findViewById(R.id.pdf_view)).setHost(this);
        // The view starts active when its page matches the activity's current page or when
        // isReadyToDraw holds.
        this.view.setActive(PdfReaderActivity.getInstance().getCurrentPage().matches(this.findPage()) || this.isReadyToDraw());
        return inflate;
    }
    
    @Override
    public final FragmentPage findPage() {
        final FragmentPage b = PdfReaderActivity.getInstance().getPageGroup(this.pageIndex);
        FragmentPage page;
        // An empty page group yields null, so slots without content have no page.
        if (b.isEmpty()) {
            page = null;
        }
        else {
            page = b;
        }
        return page;
    }
    
    @Override
    public final void invalidateDelayed(final int n) {
        if (this.view != null) {
            this.view.postInvalidateDelayed(n);
        }
    }
    
    @Override
    public final void onAttach(final Activity activity) {
        super.onAttach(activity);
        this.findPage();
    }
    
    @Override
    public final void updateFrom(final PageFragment pageFragment) {
        if (this.view != null) {
            // Active only when this slot comes after the other fragment's slot. Example: this slot
            // 5 and the other 4 gives active; the other at 5 or 6 gives inactive.
            this.view.setActive(this.pageIndex > pageFragment.pageIndex);
            this.view.postInvalidate();
        }
    }
    
    @Override
    public final boolean isReadyToDraw() {
        // Compares by identity with the activity's current page, and returns false when no
        // activity exists.
        return PdfReaderActivity.getInstance() != null && PdfReaderActivity.getInstance().getCurrentPage() == this.page;
    }
    
    @Override
    public final void onTileReady(final Tile tile) {
    }
    
    @Override
    public final boolean handleSources(final List<PageSource> list) {
        return PdfReaderActivity.getInstance().openAnnotation(list);
    }
    
    @Override
    public final List<PageSource> getAnnotations(final int n) {
        // The source lookup is retried on every call while it is null. The method returns null
        // when no source is available yet.
        if (this.pageSource == null) {
            PdfReaderActivity.getInstance();
            this.pageSource = PdfReaderActivity.getAnnotationSource();
        }
        List<PageSource> b;
        if (this.pageSource == null) {
            b = null;
        }
        else {
            b = this.pageSource.getSources(n);
        }
        return b;
    }
    
    @Override
    public final void onPageHidden(final PageFragment pageFragment) {
        if (this.view != null) {
            // Uses the same activation rule as updateFrom, and adds an immediate redraw, another
            // after 1000 ms, and a refresh.
            this.view.setActive(this.pageIndex > pageFragment.pageIndex);
            this.view.postInvalidate();
            this.view.postInvalidateDelayed(1000L);
            this.view.refresh();
        }
    }
    
    @Override
    public final boolean isEnabled() {
        boolean portrait50zoom;
        // The zoom setting is read for whichever orientation is currently active.
        if (PdfReaderActivity.getInstance().isPortraitMode()) {
            portrait50zoom = PdfReaderActivity.getInstance().isPortrait50zoom();
        }
        else {
            portrait50zoom = PdfReaderActivity.getInstance().isLandscape50zoom();
        }
        return portrait50zoom;
    }
    
    @Override
    public final PageSet getRenderer() {
        PdfReaderActivity.getInstance();
        return PdfReaderActivity.getPageCache();
    }
    
    static {
        TAG = PdfViewPageFragment.class.getSimpleName();
    }
}
