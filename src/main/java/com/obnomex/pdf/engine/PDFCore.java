/*
 * Binds one PDF file to the native pdf library. The file is either a whole document or a one-page
 * part owned by a SplitPdfDocument. open has the native code open the file and builds a PdfPage
 * per page from the native sizes. render draws a region of a page into a bitmap, and uses the
 * selected-page native call when that page was already picked with setCurrentPage. The static
 * documentId is taken from a numeric folder name.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.engine.render.PageRenderer;
import com.obnomex.pdf.engine.render.RenderRequest;

import java.io.File;

public class PDFCore implements PdfDocument
{
    public static int documentId;
    private static boolean loaded;

    static {
        PDFCore.loaded = false;
        // Loaded once when the class is initialised. If the library cannot be loaded, class
        // initialisation fails.
        System.loadLibrary("pdf");
        PDFCore.documentId = -1;
    }

    private PdfPage[] pages;
    private int currentPage;
    private int pageCount;
    private String path;
    private File file;
    private long handle;
    private int cacheSize;
    private SplitPdfDocument parent;
    private String name;
    private File parentDir;

    /**
     * The display name comes from the parent folder's name, cut before the first character with
     * code 46 when that character is not at position 0. If the result parses as an integer it
     * becomes documentId; otherwise documentId keeps its previous value. The path must have a
     * parent directory, or getName fails on null.
     */
    public PDFCore(final String path, final int cacheSize) {
        this.currentPage = -1;
        this.cacheSize = 16;
        this.parent = null;
        this.path = path;
        this.file = new File(this.path);
        this.parentDir = this.file.getParentFile();
        this.name = this.parentDir.getName();
        if (this.name.indexOf(46) > 0) {
            this.name = this.name.substring(0, this.name.indexOf(46));
        }
        try {
            PDFCore.documentId = Integer.parseInt(this.name);
        }
        catch (Throwable t) {}
        this.name = String.valueOf(this.name) + ".pdf";
        this.cacheSize = cacheSize;
    }

    /**
     * Builds a part of a split document. The cache size is fixed at 16, and the parent is recorded
     * so that page calls are redirected to page 0.
     */
    public PDFCore(final SplitPdfDocument parent, final File file, final int cacheSize) {
        this.currentPage = -1;
        this.cacheSize = 16;
        this.parent = null;
        this.file = file;
        this.path = this.file.getAbsolutePath();
        this.parentDir = this.file.getParentFile();
        this.name = String.valueOf(this.parentDir.getName()) + ".pdf";
        this.cacheSize = 16;
        this.parent = parent;
    }

    final native long createOpCallback();

    final native void destroyOpCallback(final long p0);

    private native int getPageHeight(final int p0);

    private native int getPageWidth(final int p0);

    private boolean hasParent() {
        return this.parent != null;
    }

    private native int openFile(final String p0, final int p1);

    private native void releaseFile();

    private native boolean renderPage(final int p0, final Bitmap p1, final int p2, final int p3, final int p4, final int p5, final int p6, final int p7, final long p8);

    private native boolean renderSelectedPage(final Bitmap p0, final int p1, final int p2, final int p3, final int p4, final int p5, final int p6, final long p7);

    private native void selectPage(final int p0);

    @Override
    public final PageRenderer createRenderer(final String s, final RenderRequest renderRequest) {
        return null;
    }

    @Override
    public final String getPath() {
        return this.path;
    }

    @Override
    public final synchronized void setCurrentPage(int n) {
        // a part of a split document holds a single page
        if (this.hasParent()) {
            this.parent.setCurrentPage(n);
            n = 0;
        }
        // selectPage runs only when the index changes, so repeated calls for the same page do no
        // native work. The parent is still told the real index.
        if (this.currentPage != n) {
            this.selectPage(n);
            this.currentPage = n;
        }
    }

    @Override
    public final synchronized void close(final boolean keep) {
        // keep = true leaves the native file open. false releases it and resets the page state so
        // getPage returns null.
        if (!keep) {
            this.releaseFile();
            this.pages = null;
            this.pageCount = -1;
            this.currentPage = -1;
        }
    }

    @Override
    public final synchronized boolean render(int pageIndex, final Bitmap bitmap, final int pageWidth, final int pageHeight, final int x, final int y, final int w, final int h) {
        // A part holds only its own page, so any index maps to 0.
        if (this.hasParent()) {
            pageIndex = 0;
        }
        // A new native callback is created for each render and released afterwards. Its
        // constructor throws OutOfMemoryError when the native side returns 0.
        final OpCallback opCallback = new OpCallback(this);
        boolean rendered;
        if (pageIndex == this.currentPage) {
            rendered = this.renderSelectedPage(bitmap, pageWidth, pageHeight, x, y, w, h, opCallback.handle);
        }
        else {
            rendered = this.renderPage(pageIndex, bitmap, pageWidth, pageHeight, x, y, w, h, opCallback.handle);
        }
        opCallback.release();
        return rendered;
    }

    @Override
    public final PdfPage getPage(final int n) {
        // Returns null before open succeeds or after close. An index outside 0..pageCount-1
        // throws.
        if (this.pages == null) {
            return null;
        }
        return this.pages[n];
    }

    @Override
    public final synchronized boolean open() {
        boolean b = false;
        try {
            // A count of 0 or less means failure: pages stays unset and open returns false. Any
            // Throwable from the native calls also results in false.
            this.pageCount = this.openFile(this.path, this.cacheSize);
            if (this.pageCount > 0) {
                this.pages = new PdfPage[this.pageCount];
                for (int i = 0; i < this.pageCount; ++i) {
                    this.pages[i] = new PdfPage(this, i, this.getPageWidth(i), this.getPageHeight(i));
                }
                b = true;
            }
        }
        catch (Throwable t) {}
        return b;
    }

    @Override
    public final int getPageCount() {
        return this.pageCount;
    }

    @Override
    public final PdfPage[] getPages() {
        return this.pages;
    }

    @Override
    public final File getDirectory() {
        return this.parentDir;
    }

    @Override
    public final boolean isLocked() {
        return false;
    }

    @Override
    public final void reset() {
    }

    @Override
    public final File getFile() {
        return this.file;
    }

    /**
     * The native library gives no page text.
     */
    @Override
    public final boolean hasTextLayer() {
        return false;
    }
}
