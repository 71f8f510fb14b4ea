/*
 * Shows a PDF issue in a ViewPager, one page or a two-page spread per item. The opened document,
 * page cache, search results, annotations and download source are held in static fields so they
 * outlive a recreated activity. onCreate reuses that document when the path matches and otherwise
 * opens it asynchronously. onDocumentLoaded then builds pageList, the cache, adapter and overlay,
 * jumps to a start page and replays any saved state it held back. Navigation methods scan
 * pageList, record the visible pages and move the pager. While a download URL template exists,
 * onStart starts PdfPPDService and its results mark which parts of a split document are on the
 * device.
 */
package com.obnomex.pdf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import com.newscope.epaper.waz.R;
import com.obnomex.events.EventListener;
import com.obnomex.events.Events;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.cloud.CloudSync;
import com.obnomex.p4p.media.ActionObject;
import com.obnomex.p4p.media.ArticleGroupObject;
import com.obnomex.p4p.media.ArticleObject;
import com.obnomex.p4p.media.Html5Object;
import com.obnomex.p4p.media.PageLinkObject;
import com.obnomex.p4p.media.PageRepository;
import com.obnomex.p4p.media.PageSource;
import com.obnomex.p4p.media.ShareObject;
import com.obnomex.p4p.media.UrlObject;
import com.obnomex.p4p.cache.PageGroup;
import com.obnomex.pdf.engine.FragmentPage;
import com.obnomex.pdf.engine.GalleryRect;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.pdf.engine.PageSet;
import com.obnomex.pdf.engine.PdfDocument;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.pdf.engine.SplitPdfDocument;
import com.obnomex.pdf.engine.search.PageSearchResult;
import com.obnomex.pdf.engine.search.TextIndexFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PdfReaderActivity extends PdfReaderBaseActivity
    implements EventListener, PpdCallback {
    public static final String TAG = PdfReaderActivity.class.getSimpleName();

// Static

    private static PdfReaderActivity instance = null;
    /**
     * Kept across activity instances. onCreate reuses it only when its path equals getPdfFilePath,
     * and otherwise closes it and resets the other statics.
     */
    protected static PdfDocument document = null;
    protected static PageSet pageCache;
    protected static PageSearchResult tileCache = null;
    protected static PageRepository annotationSource = null;
    protected static PageGroup downloadSource = null;
    /**
     * The six sizes are pixel values read from dimension resources in onCreate; only the first
     * three have getters here.
     */
    protected int pageHeight;
    protected int pageWidth;
    protected int pageMargin;
    protected int sizeC;
    protected int sizeA;
    protected int sizeB;

    protected ViewPager viewPager;
    protected PdfOverlayBase overlay;
    protected LoadingIndicator overlayController;
    protected PageFragmentAdapter pageAdapter;
    protected List<FragmentPage> pageList;
    /**
     * Snapshot of visibleLogicalPages taken before pageList is edited; refreshPages uses it to
     * return to the same pages.
     */
    int[] lastLogicalPages;
    protected com.obnomex.util.TextBitmapRenderer bitmapCache;
    protected Bitmap placeholderBitmap;
    protected Bitmap[] placeholderBitmaps;
    private PPDBroadcastReceiver ppdReceiver;

    private boolean isPortrait = true;
    private boolean isInitialized = false;
    private Bundle pendingState = null;
    protected boolean overlayEnabled = true;
    /**
     * Non-null while the document is being opened. onDestroy checks it before clearing instance or
     * ending the process.
     */
    DocumentOpenTask loadTask = null;
    private boolean highDensity = false;

// Bridge methods

    public static boolean isCloudEnabled(){
        return false;
    }

    /**
     * Always returns null, so the caller can assign the result back to its own task reference.
     */
    static DocumentOpenTask clearLoadTask(PdfReaderActivity activity, DocumentOpenTask task){
        activity.loadTask = null;
        return null;
    }

    protected static PdfViewPageFragment createPageFragment(int position){
        return new PdfViewPageFragment(position);
    }

    static void onPageFragmentLoaded(PdfReaderActivity activity, PageFragment fragment){
        if(activity.shouldRefreshPages()){
            // Only a preview, per shouldRefreshPages, reacts to a loaded fragment, and the work is
            // posted to the UI thread.
            activity.runOnUiThread(new PageLoadedTask(activity));
        }
    }

    static void onPageFragmentUpdated(PdfReaderActivity activity, PageFragment fragment, int position){}

    static void onPageShown(PdfReaderActivity activity, PdfViewPageFragment fragment, int position,
            int[] physicalPages, int[] logicalPages, int[] logicalPageNos){
        fragment.scheduleRender(500);
        // The pages shown are passed on to subclasses and the overlay before any HTML5 object is
        // opened.
        activity.onPagesChanged(position, logicalPages, logicalPageNos);
        if(activity.overlay != null){
            activity.overlay.setCurrentPages(physicalPages);
        }
        // Opens the first HTML5 object found on the shown pages
        pagesLoop:
        for(int i = 0; i < physicalPages.length; i++){
            List<PageSource> annotations = fragment.getAnnotations(physicalPages[i]);
            if(annotations != null){
                for(int j = 0; j < annotations.size(); j++){
                    PageSource annotation = annotations.get(j);
                    if(annotation instanceof Html5Object){
                        PdfHTML5Activity.launchHtml(activity, (Html5Object) annotation);
                        // Breaking the labeled outer loop stops after the first match, so at most
                        // one HTML5 activity opens per page shown.
                        break pagesLoop;
                    }
                }
            }
        }
        // A negative issue id skips both trackers. physicalPages and logicalPages must then hold
        // at least one entry.
        if(activity.getIssueId() >= 0){
            if(AppConfig.loggingEnabled){
                CloudSync.getInstance().setLastReadPage(activity.getIssueId(), physicalPages[0]);
            }
            if(AppConfig.pageTrackingEnabled){
                PdfConstants.getInstance().trackPageView(activity.getIssueId(), logicalPages[0]);
            }
        }
    }

    /**
     * Returns false when the file is missing or anything throws; onCreate then finishes the
     * activity.
     */
    private boolean loadDocumentAsync(){
        boolean result = false;
        try{
            File pdfFile = new File(getPdfFilePath());
            if(pdfFile.exists()){
                loadTask = new DocumentOpenTask(this);
                loadTask.execute(pdfFile);
                result = true;
            }
        }catch(Throwable err){}

        return result;
    }

    private void showOverlayNow() {
        // Does nothing until some pages have been recorded as visible by a show call.
        if (overlay != null && visiblePhysicalPages != null && overlayEnabled) {
            overlay.show(this.visiblePhysicalPages);
            if (overlayController != null) overlayController.updateVisibility(true);
        }
    }

    private void hideOverlayNow(){
        if(overlay != null && overlayEnabled) {
            overlay.hide();
            if (overlayController != null) overlayController.updateVisibility(false);
        }
    }

    // Non-static UI methods

    protected void initViews(Bundle savedInstanceState){}

    private int computeMemoryBudget(){
        // Half of maxMemory, capped at Integer.MAX_VALUE before the shift, is one candidate. The
        // other is the screen's pixel count times 4 bytes times 8. Example: 1080x1920 gives
        // 2,073,600 * 4 * 8 = 66,355,200. A 268,435,456 maxMemory gives 134,217,728, so the result
        // is 134,217,728. The floor is 24,000,000. The method also sets highDensity when density
        // exceeds 1.6.
        final long physicalLimit = Runtime.getRuntime().maxMemory();
        final long memoryClass = (long) ((physicalLimit <= Integer.MAX_VALUE) ?
            physicalLimit : Integer.MAX_VALUE) >> 1;
        final Display display = getWindowManager().getDefaultDisplay();
        final DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        if(outMetrics.density > 1.6f){
            highDensity = true;
        }
        final int screenBudget = (outMetrics.widthPixels * outMetrics.heightPixels * 4) << 3;
        return (int) Math.max(24000000,
                Math.max(screenBudget, memoryClass));
    }

    // Groups the pages into single pages and two-page spreads
    List<FragmentPage> buildPageList(PdfDocument document) {
        // The offset is passed from each FragmentPage to the next through getNextOffset. Example:
        // six single, non-wide pages outside the zoom mode give items 0, (1,2), (3,4), 5. The
        // first and last pages stand alone, and the i++ skips a page already paired.
        int offset = 0;
        List<FragmentPage> result = new ArrayList<>();

        PdfPage page, nextPage;
        for(int i = 0; i < document.getPageCount(); i++){
            page = document.getPage(i);

            // In this mode every page gets its own item, whatever its width.
            if(isLandscape50zoom()){
                FragmentPage tile = new FragmentPage(page, offset);
                result.add(tile);
                offset = tile.getNextOffset();
            }
            else if(page.isWide() || i == 0 || i == document.getPageCount() - 1){
                FragmentPage tile = new FragmentPage(page, offset);
                result.add(tile);
                offset = tile.getNextOffset();
            }
            else if(i < document.getPageCount() - 1){
                nextPage = document.getPage(i + 1);
                if(nextPage.isSinglePage()){
                    FragmentPage tile = new FragmentPage(page, nextPage, offset);
                    result.add(tile);
                    offset = tile.getNextOffset();
                    i++;
                }
                else{
                    FragmentPage tile = new FragmentPage(page, offset);
                    result.add(tile);
                    offset = tile.getNextOffset();
                }
            }
        }

        return result;
    }

    // Static Utils

    public static List<PageSource> getAnnotations(int page){
        // Returns null when no annotation source is loaded.
        return annotationSource == null ? null : annotationSource.getSources(page);
    }

// Accessors

    public static PdfReaderActivity getInstance(){
        return instance;
    }

    public static PdfDocument getDocument(){
        return document;
    }

    public static PageSet getPageCache(){
        return pageCache;
    }

    public static PdfDocument getDocumentState() {
        return document;
    }

    public static PdfPage[] getPages(){
        // Requires a loaded document; it throws when document is null.
        return document.getPages();
    }

    public static PageRepository getAnnotationSource(){
        return annotationSource;
    }

    public static PageSearchResult getTileCache(){
        return tileCache;
    }


// Public methods

    public final boolean playPreviousFragment(){
        boolean result = false;
        // Pauses rendering of the current fragment. Returns false when the adapter has no current
        // PdfViewPageFragment.
        if(pageAdapter.currentFragment != null && pageAdapter.currentFragment instanceof PdfViewPageFragment){
            ((PdfViewPageFragment) pageAdapter.currentFragment).pauseRendering();
            result = true;
        }
        return result;
    }

    public final PdfOverlayBase getOverlay(){
        return overlay;
    }

    public final boolean isOverlayShown(){
        return overlay == null ? false : overlay.isVisible();
    }

    public final com.obnomex.util.TextBitmapRenderer getBitmapCache(){
        if(bitmapCache == null){
            // Built once on first use and reused afterwards.
            bitmapCache = com.obnomex.util.TextBitmapRenderer.createForLayout(R.layout.pdf_text_bitmap).inflate2();
        }
        return bitmapCache;
    }

    public final Bitmap getPlaceholderBitmap(){
        if(placeholderBitmap == null){
            placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pdf_page_placeholder);
        }
        return placeholderBitmap;
    }

    public final Bitmap[] getPlaceholderBitmaps(){
        if(placeholderBitmaps == null){
            // Index 0 holds the left placeholder and index 1 the right one.
            placeholderBitmaps = new Bitmap[2];
            placeholderBitmaps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.pdf_page_placeholder_left);
            placeholderBitmaps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.pdf_page_placeholder_right);
        }
        return placeholderBitmaps;
    }

    protected PageSearchResult createTileCache(PdfDocument document){
        // A loaded server text index wins. Otherwise search falls back to the document's own text
        // layer when local search is enabled and the document has one.
        if(isServerTextSearchEnabled()){
            TextIndexFile tileSearch = new TextIndexFile(getPdfDirectory(), document);
            if(tileSearch.isLoaded()){
                tileCache = new PageSearchResult(tileSearch);
            }
            else if(isLocalTextSearchEnabled() && document.hasTextLayer()){
                tileCache = new PageSearchResult(document);
            }
        }
        else if(isLocalTextSearchEnabled() && document.hasTextLayer()){
            tileCache = new PageSearchResult(document);
        }
        else{
            tileCache = null;
        }

        return tileCache;
    }

    protected void onPagesChanged(int pageIndex, int[] logicalPagesIdx, int[] physicalPagesIdx){}

    public void drawAnnotation(Canvas os, PageSource pageObject, RectF renderRect, float shiftY){}

    public void renderThumbnail(PdfPage page, Bitmap thumbnail){
        new ThumbnailRenderTask(this, thumbnail, page).execute((Void) null);
    }

    public final void removeGroup(FragmentPage group){
        // Snapshot taken first, so a later refreshPages can return to what was visible.
        this.lastLogicalPages = visibleLogicalPages;
        pageList.remove(group);
    }

    @Override
    public final void onPpdResult(boolean[] available) {
        // Availability goes to the split document first, then the visible pages are updated on the
        // UI thread.
        if(document != null && document instanceof SplitPdfDocument) {
            ((SplitPdfDocument) document).setAvailable(available);
        }
        runOnUiThread(new VisiblePagesUpdater(this, available));
    }

    public final boolean insertGroup(int position, FragmentPage group){
        this.lastLogicalPages = visibleLogicalPages;
        // A position equal to the size appends the group. A larger one leaves the list unchanged
        // and returns false.
        if(position <= pageList.size()){
            pageList.add(position, group);
            return true;
        }
        return false;
    }

    protected final boolean isPageLoaded(PdfPage pageInfo){
        boolean result = false;
        // With logging enabled, cloud sync decides. Otherwise the download source is asked about
        // the page's first raw index. With neither, the result is false.
        if(AppConfig.loggingEnabled){
            result = CloudSync.getInstance().isPageAvailable(getIssueId(), pageInfo.getIndex());
        }
        else if(downloadSource != null) {
            result = downloadSource.hasPage(pageInfo.getPageIndices()[0]);
        }
        return result;
    }

    /**
     * Whether a page can be shown: a page of a split document only once its part is on the device.
     */
    public final boolean canOpen(PdfPage pageInfo){
        return !(document instanceof SplitPdfDocument)
                || PpdWorker.getPartFile(getPdfDirectory(), pageInfo.getIndex()).exists();
    }

    @Override
    public final boolean onEvent(String action, Object obj) {
        boolean result = false;
        // Events are ignored while the activity isn't resumed; once resumed, every action returns
        // true.
        if(!isActivityResumed()) return result;
        if(action.equals("evBookmarksUpdated")){
            if (overlay != null) overlay.refresh();
        }
        return true;
    }

    public final boolean openAnnotation(List<PageSource> sources) {
        // Only the first source counts, and an empty list throws. The instanceof checks run in
        // order and the first match wins. An article opens only when an article activity is
        // configured.
        final PageSource object = sources.get(0);
        if(object != null) {
            if (object instanceof ShareObject) {
                ((ShareObject) object).open(this, getText(R.string.pdf_open_link_title));
                return true;
            }
            //Open article
            else if (object instanceof ArticleObject
                    || object instanceof ArticleGroupObject) {
                return PdfConstants.getInstance().articleActivity == null ? false :
                        PdfArticleViewActivity.launchArticle(this, object, annotationSource);
            } else if (object instanceof Html5Object) {
                return PdfHTML5Activity.launchHtml(this, (Html5Object) object);
            }
            else if (object instanceof ActionObject) {
                ((ActionObject) object).perform(this);
                return true;
            } else if (object instanceof PageLinkObject) {
                // The link's target is a logical page, and the jump is not animated.
                showLogicalPages(new int[]{((PageLinkObject) object).getTargetPage()}, false);
                return true;
            } else if (object instanceof UrlObject) {
                String url = ((UrlObject) object).getUrl();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            }
        }
        return false;
    }

    protected final boolean arePagesLoaded(int[] physicalPages){
        boolean result = false;
        try{
            // Null or empty input gives false. Any index outside getPages throws, is caught, and
            // also gives false.
            if (physicalPages == null || physicalPages.length <= 0) return result;
            for (int i = 0; i < physicalPages.length; i++) {
                if(!isPageLoaded(getPages()[physicalPages[i]])){
                    return result;
                }
            }
            result = true;
        }catch(Throwable err){}
        return result;
    }

    public final boolean showLogicalPages(int[] requestedPages, boolean smooth){
        boolean foundPage = false;
        // One entry: the first non-gallery item containing that logical page. Two entries: the
        // item containing the second one. Either way the visible fields are set before the pager
        // moves. An empty array throws at the -1000 check.
        if(requestedPages.length == 1){
            for(int i = 0; i < pageList.size(); i++)
            {
                FragmentPage page = pageList.get(i);
                if(page.isGallery()) continue;
                int[] logicalPages = page.getLogicalPages();
                if(logicalPages.length == 1
                        && logicalPages[0] == requestedPages[0]){
                    this.visiblePhysicalPages = page.getPhysicalPages();
                    this.visibleLogicalPages = page.getLogicalPages();
                    this.visibleLogicalPageNos = page.getLogicalPageNos();
                    viewPager.setCurrentItem(i, smooth);
                    return true;
                }
                else if(logicalPages.length == 2
                        && (logicalPages[0] == requestedPages[0]
                        || logicalPages[1] == requestedPages[0])){
                    this.visiblePhysicalPages = page.getPhysicalPages();
                    this.visibleLogicalPages = page.getLogicalPages();
                    this.visibleLogicalPageNos = page.getLogicalPageNos();
                    viewPager.setCurrentItem(i, smooth);
                    return true;
                }
            }
        }
        else if(requestedPages.length == 2){
            for(int i = 0; i < pageList.size(); i++)
            {
                FragmentPage page = pageList.get(i);
                if(page.isGallery()) continue;
                int[] logicalPages = page.getLogicalPages();
                if(logicalPages.length == 1
                        && logicalPages[0] == requestedPages[1]){
                    this.visiblePhysicalPages = page.getPhysicalPages();
                    this.visibleLogicalPages = page.getLogicalPages();
                    this.visibleLogicalPageNos = page.getLogicalPageNos();
                    viewPager.setCurrentItem(i, smooth);
                    return true;
                }
                else if(logicalPages.length == 2
                        && (logicalPages[0] == requestedPages[1]
                        || logicalPages[1] == requestedPages[1])){
                    this.visiblePhysicalPages = page.getPhysicalPages();
                    this.visibleLogicalPages = page.getLogicalPages();
                    this.visibleLogicalPageNos = page.getLogicalPageNos();
                    viewPager.setCurrentItem(i, smooth);
                    return true;
                }
            }
        }
        else if(requestedPages[0] == -1000){
            for(int i = 0; i < pageList.size(); i++)
            {
                FragmentPage page = pageList.get(i);
                if(page.isGallery() && Arrays.equals(requestedPages, page.getLogicalPages())){
                    this.visiblePhysicalPages = page.getPhysicalPages();
                    this.visibleLogicalPages = page.getLogicalPages();
                    this.visibleLogicalPageNos = page.getLogicalPageNos();
                    viewPager.setCurrentItem(i, smooth);
                    return true;
                }
            }
        }
        return foundPage;
    }

    protected PageFragment createGroupFragment(int position, FragmentPage group){
        return null;
    }

    public final FragmentPage getPageGroup(int viewPos){
        // Returns null past the end; a negative position throws.
        return viewPos < pageList.size() ? pageList.get(viewPos) : null;
    }

    /**
     * Puts a group at a pager position (replacing the one there, or appending at the end); like
     * insertGroup, refreshPages then returns to the pages shown.
     */
    public final void setPage(int position, FragmentPage group){
        this.lastLogicalPages = visibleLogicalPages;
        // A position beyond the list's end is ignored.
        if(position < pageList.size()){
            pageList.set(position, group);
        }
        else if(position == pageList.size()){
            pageList.add(group);
        }
    }

    protected final void onDocumentLoaded(boolean success){
        // A failed load closes the reader.
        if(!success) finish();
        else {
            //Build page index list
            if (isPortrait) {
                PdfDocument doc = document;
                List<FragmentPage> pages = new ArrayList<>();
                int offset = 0;
                for (int i = 0; i < doc.getPageCount(); i++) {
                    FragmentPage page = new FragmentPage(doc.getPage(i), offset);
                    pages.add(page);
                    offset = page.getNextOffset();
                }
                pageList = pages;
            } else {
                pageList = buildPageList(document);
            }

            // Initialize page cache
            if (pageCache == null) {
                // Built only once and kept in a static field, with computeMemoryBudget run twice.
                // The second size is the least of a third of the budget, cacheSizeMb shifted left
                // by 20 (one unit is 1,048,576 bytes), and 67,108,864. Example: budget 134,217,728
                // and cacheSizeMb 32 give min(44,739,242, 33,554,432, 67,108,864) = 33,554,432.
                pageCache = new PageSet(getPdfDirectory(), this.computeMemoryBudget(),
                        Math.min(this.computeMemoryBudget() / 3, Math.min(PdfConstants.cacheSizeMb << 20, 67108864)));
            }
            PdfView.resetRenderer();
            //Create pager
            pageAdapter = new PageFragmentAdapter(this);
            viewPager.setAdapter(pageAdapter);
            overlay = createOverlay();
            pageCache.prepare();
            if (getIntent() != null) {
                // A logical start page takes precedence over a raw one; with neither, the pager
                // stays at its first item.
                if (getIntent().hasExtra("PDF_START_LOGICAL_PAGE_IDX"))
                    showLogicalPages(new int[]{getIntent().getIntExtra("PDF_START_LOGICAL_PAGE_IDX", 0)}, false);
                else if (getIntent().hasExtra("PDF_START_RAW_PAGE_IDX"))
                    showPagesAt(new int[]{getIntent().getIntExtra("PDF_START_RAW_PAGE_IDX", 0)}, false);
            }
            //Mark as ready
            isInitialized = true;
            //Restore UI state
            if (pendingState != null) {
                onRestoreInstanceState(pendingState);
                pendingState = null;
            }
            if(overlay != null) overlay.refresh();
            // ReaderStartTask runs 1000 ms later, on the pager's message queue.
            viewPager.postDelayed(new ReaderStartTask(this), 1000L);
            onReaderReady();
        }
    }

    public final void downloadPages(int[] downloadIdx){
        // Cloud sync downloads each index when logging is enabled. Otherwise a ThumbnailBatchSaver
        // is created after a progress message. With neither, nothing happens.
        if (AppConfig.loggingEnabled) {
            for (int i = 0; i < downloadIdx.length; i++) {
                CloudSync.getInstance().downloadPage(getIssueId(), downloadIdx[i]);
            }
        } else if (downloadSource != null){
            showProgressMessage(R.string.pdf_downloading_pages);
            new ThumbnailBatchSaver(this, downloadIdx);
        }
    }

    public final boolean showPagesAt(int[] physicalPages, boolean smooth){
        boolean foundPage = false;
        // Only physicalPages[0] is searched, and gallery items are skipped.
        for(int i = 0; i < pageList.size(); i++)
        {
            FragmentPage page = pageList.get(i);
            if(page.isGallery()) continue;
            int[] pages = page.getPhysicalPages();
            if(pages.length == 1
                    && pages[0] == physicalPages[0]){
                this.visiblePhysicalPages = page.getPhysicalPages();
                this.visibleLogicalPages = page.getLogicalPages();
                this.visibleLogicalPageNos = page.getLogicalPageNos();
                viewPager.setCurrentItem(i, false);
                return true;
            }
            else if(pages.length == 2
                    && (pages[0] == physicalPages[0]
                    || pages[1] == physicalPages[0])){
                this.visiblePhysicalPages = page.getPhysicalPages();
                this.visibleLogicalPages = page.getLogicalPages();
                this.visibleLogicalPageNos = page.getLogicalPageNos();
                viewPager.setCurrentItem(i, false);
                return true;
            }
        }
        return foundPage;
    }

    /**
     * Shows the item holding the given raw page.
     */
    public final boolean showPage(int rawPage, boolean smooth){
        return showPagesAt(new int[]{rawPage}, smooth);
    }

    protected final void clearPages(int[] logicalPages){
        // Each entry indexes getPages(), and every raw page index of that page is removed from the
        // download source. With neither cloud sync nor a download source, the method returns
        // before posting PagesClearedTask.
        if (AppConfig.loggingEnabled) {
            for (int i = 0; i < logicalPages.length; i++)
            {
                CloudSync.getInstance().deletePage(getIssueId(), logicalPages[i]);
            }
        }
        else if (downloadSource == null) return;
        else{
            for (int i = 0; i < logicalPages.length; i++)
            {
                PdfPage pages = getPages()[logicalPages[i]];
                for (int j = 0; j < pages.getPageIndices().length; j++)
                {
                    downloadSource.removePage(pages.getPageIndices()[j]);
                }
            }
        }
        runOnUiThread(new PagesClearedTask(this));
    }

    protected void onReaderReady(){}

    // The value is passed to the task and also used as the delay in milliseconds
    public final void scheduleDelayed(final int newUnitsAvailable){
        if(viewPager != null) {
            viewPager.postDelayed(new DelayedPagesTask(this, newUnitsAvailable), newUnitsAvailable);
        }
    }

    @Override
    protected void finishActivity() {
        // The statics are cleared and the activity finishes even when closing or syncing throws.
        // pageCache is kept.
        try{
            if(document != null){
                document.close(true);
            }
            downloadSource = null;
            if(AppConfig.loggingEnabled){
                // Requires visiblePhysicalPages to hold at least one page.
                CloudSync.getInstance().setLastReadPage(getIssueId(), visiblePhysicalPages[0]);
                CloudSync.getInstance().flush();
            }
        }catch(Throwable err){
            err.printStackTrace();
        }
        document = null;
        annotationSource = null;
        tileCache = null;
        finish();
    }

    protected PdfOverlayBase createOverlay(){
        return new PdfOverlayBase();
    }

    public boolean isSinglePage(){
        return false;
    }

    public boolean hasSideMenu(){
        return false;
    }

    public void onPagesLoaded(){}

    /**
     * Whether reaching the last page calls onPagesLoaded: only for a preview, whose last page is
     * not the issue's.
     */
    public boolean shouldRefreshPages(){
        return hasPreviewLimit();
    }

    public final boolean playNextFragment(){
        boolean result = false;
        if(pageAdapter.currentFragment != null && pageAdapter.currentFragment instanceof PdfViewPageFragment){
            ((PdfViewPageFragment) pageAdapter.currentFragment).resumeRendering();
            result = true;
        }
        return result;
    }

    public final boolean isPortraitMode(){
        return isPortrait;
    }

    public void layoutCloseReader(View source) {
        finishActivity();
    }

    public void layoutHideOverlay(View source){
        hideOverlayNow();
    }

    public void layoutOverlayBack(View source){
        if(overlay != null){
            overlay.goBack();
        }
    }

    public void layoutShowOverlay(View source){
        showOverlayNow();
    }

    public final void refreshPages(){
        // Drops every fragment and reloads the adapter, then returns to the snapshot left by the
        // last list edit.
        if(pageAdapter != null){
            pageAdapter.clearFragments(viewPager);
            pageAdapter.reload();
            if(lastLogicalPages != null){
                showLogicalPages(lastLogicalPages, false);
            }
        }
    }

    public final int getPageCount(){
        return pageList.size();
    }

    /**
     * The raw pages drawn at full resolution: the pages shown.
     */
    public final int[] getFullResRawPages(){
        return visiblePhysicalPages;
    }

    public final FragmentPage getCurrentPage(){
        // Null when the adapter's position is negative or past the end of pageList.
        return pageAdapter.currentPosition >= 0 && pageAdapter.currentPosition < pageList.size() ?
            pageList.get(pageAdapter.currentPosition) : null;
    }

// Overrides

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The overlay gets the first chance to handle a result; only unhandled ones go to the
        // superclass.
        if (overlay != null && overlay.onActivityResult(requestCode, resultCode)) {

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps the overlay back while it is shown. It is ignored while the current fragment
        // reports ready, and otherwise closes the reader.
        if (overlayEnabled && isOverlayShown() && overlay != null) {
            if (overlay != null) {
                overlay.goBack();
            }
        } else if (pageAdapter != null && pageAdapter.currentFragment != null && pageAdapter.currentFragment.isReady()){

        } else finishActivity();
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A static document opened from another path is closed and all related statics reset;
        // pageCache stays.
        if(document != null && !document.getPath().equals(getPdfFilePath())){
            try{
                document.close(true);
            }catch(Throwable err){
                err.printStackTrace();
            }
            document = null;
            downloadSource = null;
            annotationSource = null;
            tileCache = null;
        }
        isInitialized = false;
        pendingState = null;
        initViews(savedInstanceState);

        pageWidth = (int) getResources().getDimensionPixelSize(R.dimen.pdf_page_width);
        pageHeight = (int) getResources().getDimensionPixelSize(R.dimen.pdf_page_height);
        pageMargin = getResources().getDimensionPixelSize(R.dimen.pdf_page_margin);
        sizeC = getResources().getDimensionPixelSize(R.dimen.pdf_size_c);
        sizeA = getResources().getDimensionPixelSize(R.dimen.pdf_size_a);
        sizeB = getResources().getDimensionPixelSize(R.dimen.pdf_size_b);
        overlayEnabled = getResources().getBoolean(R.bool.pdf_overlay_enabled);

        instance = this;
        setContentView(R.layout.activity_pdf_reader);
        viewPager = (ViewPager) findViewById(R.id.pdf_view_pager);
        // The pager's own state isn't saved; the page comes back through the "logicalPageIdx" key
        // written in onSaveInstanceState.
        viewPager.setSaveEnabled(false);
        if(viewPager == null){
            finish();
            return;
        }

        // Orientation picks the page grouping in onDocumentLoaded.
        isPortrait = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;

        overlayController = new LoadingIndicator(this, R.id.pdf_ppd_progress, R.id.pdf_ppd_progress_label);
        // The download progress view stays hidden when the issue has no download URL template.
        if(!hasPpdUrlTemplate())  overlayController.hide();

        if(document == null){
            if(!loadDocumentAsync()){
                finish();
                return;
            }
        }
        else{
            // A document already open, for example after rotation, skips loading and builds the
            // pager at once.
            onDocumentLoaded(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With no load pending, instance is cleared, and the process ends when no document
        // remains, such as after finishActivity.
        if(loadTask == null){
            instance = null;
            if(document == null) System.exit(0);
        }
        try{
            // Frees the current gallery's bitmaps; any error is ignored.
            GalleryRect item = GalleryRect.getCurrent();
            if(item != null) item.recycleBitmaps();
        }catch(Throwable err){}
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // State that arrives before the document is ready is held and replayed by
        // onDocumentLoaded.
        if(!isInitialized) pendingState = savedInstanceState;
        else {
            int[] logicalIdx = savedInstanceState.getIntArray("logicalPageIdx");
            if(logicalIdx != null) showLogicalPages(logicalIdx, false);
            if(savedInstanceState.getBoolean("isOverlayShown", false)){
                showOverlayNow();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Events.post("evBookmarksUpdated", this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both keys are read back in onRestoreInstanceState.
        outState.putIntArray("logicalPageIdx", this.visibleLogicalPages);
        outState.putBoolean("isOverlayShown", isOverlayShown());
    }

    @Override
    protected void onStart() {
        super.onStart();
        App.getInstance().attachActivity(this);
        // The receiver is registered before the service starts, so results broadcast for this file
        // reach this activity.
        if(hasPpdUrlTemplate()) {
            ppdReceiver = PdfPPDService.registerPpdReceiver(this, getPdfFile(), this);
            PdfPPDService.startPpd(this, getPdfFile(), getPpdUrlTemplate(), true);
        }
        if (overlayController != null) {
            overlayController.updateVisibility(isOverlayShown());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(ppdReceiver != null){
            // Undoes the registration made in onStart, so each start/stop pair holds at most one
            // receiver.
            unregisterReceiver(ppdReceiver);
            ppdReceiver = null;
        }
    }

// Accessors

    public final int getPageHeight() {
        return pageHeight;
    }

    public final int getPageWidth() {
        return pageWidth;
    }

    public final int getPageMargin() {
        return pageMargin;
    }

// Shortcuts

    public final void showOverlay(){
        showOverlayNow();
    }
    public final void hideOverlay(){
        hideOverlayNow();
    }
}
