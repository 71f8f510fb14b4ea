/*
 * Interface the tile engine renders through, so PageSet and PdfView need not know whether pages
 * come from one PDF or from separate part files. A caller opens the document, reads page sizes
 * through getPage or getPages, then selects a page and renders regions by raw index.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.engine.render.PageRenderer;
import com.obnomex.pdf.engine.render.RenderRequest;

import java.io.File;

/**
 * An open PDF: a single file (PDFCore) or a split issue of one-page parts (SplitPdfDocument).
 * Pages are addressed by their raw index, 0-based in file order.
 */
public interface PdfDocument
{
    PageRenderer createRenderer(String s, RenderRequest renderRequest);

    String getPath();

    /**
     * Selects the page the next renders are made from.
     */
    void setCurrentPage(int page);

    /**
     * close(false) releases the document; close(true) keeps it.
     */
    void close(boolean keep);

    /**
     * Renders the region x, y, w, h of the page, scaled to pageWidth x pageHeight, into the w x h
     * bitmap.
     */
    boolean render(int page, Bitmap bitmap, int pageWidth, int pageHeight, int x, int y, int w, int h);

    /**
     * Null before open.
     */
    PdfPage getPage(int page);

    /**
     * Opens the document and reads its page sizes; false when it cannot be read or has no pages.
     */
    boolean open();

    /**
     * Raw page count; PageSet.getPageInfo treats any index outside 0 to this minus one as unknown.
     */
    int getPageCount();

    /**
     * PdfPage.getPageIndices walks this array to count the logical pages before a page.
     */
    PdfPage[] getPages();

    File getDirectory();

    boolean isLocked();

    void reset();

    /**
     * The file the document was opened from: the PDF, or the page map of a split issue.
     */
    File getFile();

    /**
     * Whether the document's own text can be searched.
     */
    boolean hasTextLayer();
}
