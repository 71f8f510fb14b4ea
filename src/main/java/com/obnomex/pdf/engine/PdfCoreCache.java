/*
 * LRU cache of open parts keyed by part number, holding at most four; parts it evicts are closed
 * to release their native files.
 */
package com.obnomex.pdf.engine;

import android.support.v4.util.LruCache;

final class PdfCoreCache extends LruCache<Integer, PDFCore>
{
    final SplitPdfDocument owner;
    
    PdfCoreCache(final SplitPdfDocument owner, final int n) {
        super(4);
        this.owner = owner;
    }
    
    // closes a part when the cache evicts it
    @Override
    protected final void entryRemoved(final boolean b, final Integer key, final PDFCore oldValue, final PDFCore newValue) {
        final PDFCore pdfCore = oldValue;
        // b is false for remove() and for put() replacements, so those entries stay open here.
        if (b) {
            pdfCore.close(false);
        }
    }
}
