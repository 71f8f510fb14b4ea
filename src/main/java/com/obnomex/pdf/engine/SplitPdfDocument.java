/*
 * Presents a folder of one-page PDF parts as one document. Page sizes come from DocumentParser's
 * page map. The part for each page is found by the folder name and its 1-based page number, and
 * getPart opens it on demand as a PDFCore. Parts are held both in an LRU cache of four, which
 * closes what it evicts, and in openCores, which keeps every PDFCore created until close.
 * setCurrentPage records the last three pages, and getPart touches those first so they stay recent
 * in the cache. render always throws, so drawing goes through the part that getPart returns.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.SparseArray;

import com.obnomex.pdf.engine.render.PageRenderer;
import com.obnomex.pdf.engine.render.RenderRequest;

import java.io.File;

public final class SplitPdfDocument implements PdfDocument
{
    /**
     * Optional per-page flags set through setAvailable. While it is null, every part is looked for
     * on disk.
     */
    private boolean[] available;
    private LruCache<Integer, PDFCore> coreCache;
    private File directory;
    private DocumentParser parser;
    /**
     * Ring buffer of the three most recently selected pages, with -1 marking an empty slot.
     * recentIndex is the next slot to overwrite.
     */
    private int[] recentPages;
    private int recentIndex;
    private String partNamePattern;
    private String path;
    private SparseArray<PDFCore> openCores;
    private PdfPage[] pages;
    private int pageCount;
    
    {
        this.recentIndex = 0;
        this.recentPages = new int[] { -1, -1, -1 };
        this.openCores = new SparseArray<PDFCore>();
    }
    
    public SplitPdfDocument(final File directory) {
        this.directory = directory;
        this.path = this.directory.getAbsolutePath();
        // Example: a folder named issue gives issue.1.pdf as the part for page index 0.
        this.partNamePattern = String.valueOf(this.directory.getName()) + ".%d.pdf";
    }
    
    private synchronized File findPartFile(final int n) {
        File file = null;
        // Returns null when the page is flagged unavailable or the file does not exist. An index
        // past the end of available throws.
        if (this.available == null || this.available[n]) {
            final File file2 = new File(this.directory, String.format(this.partNamePattern, new Object[] { n + 1 }));
            if (file2.exists()) {
                file = file2;
            }
        }
        return file;
    }
    
    @Override
    public final PageRenderer createRenderer(final String s, final RenderRequest renderRequest) {
        return null;
    }
    
    @Override
    public final String getPath() {
        return this.path;
    }
    
    // remembers the last few selected pages so their parts stay cached
    @Override
    public final void setCurrentPage(final int n) {
        // Example: recent pages {3,4,-1} with index 2. Page 4 changes nothing. Page 7 gives
        // {3,4,7} and index 0, and page 8 then gives {8,4,7}.
        int recentIndex = 0;
        for (int i = 0; i < this.recentPages.length; ++i) {
            if (this.recentPages[i] == n) {
                recentIndex = 1;
            }
        }
        if (recentIndex == 0) {
            this.recentPages[this.recentIndex] = n;
            ++this.recentIndex;
            this.recentIndex %= this.recentPages.length;
        }
    }
    
    @Override
    public final void close(final boolean keep) {
        if (!keep) {
            synchronized (this) {
                if (this.coreCache != null) {
                    // evictAll closes each cached part through PdfCoreCache.entryRemoved. Every
                    // core ever opened is then closed as well.
                    this.coreCache.evictAll();
                }
                for (int i = 0; i < this.openCores.size(); ++i) {
                    this.openCores.valueAt(i).close(false);
                }
                this.openCores.clear();
            }
            this.pages = null;
            this.path = null;
            this.pageCount = -1;
        }
    }
    
    public final synchronized void setAvailable(final boolean[] array) {
        // The array is allocated only on the first call. A later array longer than the first
        // throws from arraycopy, and a shorter one leaves the remaining flags unchanged.
        if (this.available == null) {
            this.available = new boolean[array.length];
        }
        System.arraycopy(array, 0, this.available, 0, array.length);
    }
    
    @Override
    public final boolean render(final int page, final Bitmap bitmap, final int pageWidth, final int pageHeight, final int x, final int y, final int w, final int h) {
        throw new IllegalStateException("should not ever get in here..");
    }
    
    @Override
    public final PdfPage getPage(final int n) {
        if (this.pages == null) {
            return null;
        }
        return this.pages[n];
    }
    
    @Override
    public final boolean open() {
        boolean b = false;
        try {
            if ((this.parser = new DocumentParser(this.directory)) != null) {
                this.pageCount = this.parser.getPageCount();
                if (this.pageCount > 0) {
                    this.pages = new PdfPage[this.pageCount];
                    for (int i = 0; i < this.pageCount; ++i) {
                        final PageInfo pageInfo = this.parser.getPage(i);
                        this.pages[i] = new PdfPage(this, i, pageInfo.getBounds().width(), pageInfo.getBounds().height());
                    }
                    // The cache exists only after a successful open, so getPart needs open to have
                    // succeeded first.
                    this.coreCache = new PdfCoreCache(this, 4);
                    b = true;
                }
            }
        }
        catch (Throwable t) {}
        return b;
    }
    
    @Override
    public final int getPageCount() {
        return this.pageCount;
    }
    
    /**
     * Touches the recent pages in the cache first, so they become the most recently used and a new
     * put evicts older parts instead. A -1 key simply misses. On a cache miss the core comes from
     * openCores, or a new one is created. The core is put in the cache and opened again, because
     * eviction had closed it. If open fails, the core is closed, dropped from the cache, and null
     * is returned. null is also returned when the part file is missing or unavailable.
     */
    public final synchronized PdfDocument getPart(final int n) {
        for (int i = 0; i < this.recentPages.length; ++i) {
            this.coreCache.get(this.recentPages[i]);
        }
        PDFCore core = this.coreCache.get(n);
        if (core == null) {
            core = this.openCores.get(n);
            if (core == null) {
                try {
                    final File partFile = this.findPartFile(n);
                    if (partFile == null) {
                        return null;
                    }
                    core = new PDFCore(this, partFile, 16);
                    this.openCores.put(n, core);
                }
                catch (Throwable t) {
                    core = null;
                }
            }
            if (core == null) {
                core = null;
            }
            else {
                this.coreCache.put(n, core);
                if (!core.open()) {
                    core.close(false);
                    this.coreCache.remove(n);
                    core = null;
                }
            }
        }
        return core;
    }
    
    @Override
    public final PdfPage[] getPages() {
        return this.pages;
    }
    
    @Override
    public final File getDirectory() {
        return this.directory;
    }
    
    @Override
    public final boolean isLocked() {
        return false;
    }
    
    @Override
    public final void reset() {
    }
    
    /**
     * The page map in the issue folder, next to the parts and the media.
     */
    @Override
    public final File getFile() {
        return new File(this.directory, DocumentParser.FILE_NAME);
    }
    
    /**
     * The parts give no page text.
     */
    @Override
    public final boolean hasTextLayer() {
        return false;
    }
}
