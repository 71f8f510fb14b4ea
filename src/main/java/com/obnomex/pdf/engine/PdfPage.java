/*
 * Value object for one raw page that keeps a link to its document so it can work out its logical
 * page numbers. Logical indices are found by adding one or two for each earlier page in the
 * document's page array, and are cached on first use. Page numbers and the label are derived from
 * those indices.
 */
package com.obnomex.pdf.engine;

/**
 * One raw page of a document and its size in page units (PDF points). A wide page (wider than
 * tall) is a double page printed on one sheet and holds two logical pages; every other page holds
 * one. Logical indices count the logical pages from 0 in document order, the page numbers shown
 * to the reader count from 1.
 */
public class PdfPage
{
    private final PdfDocument document;
    private final int index;
    private final int width;
    private final int height;
    /**
     * Computed lazily by getPageIndices and then kept; later changes to the document's page array
     * do not reach it.
     */
    private int[] pageIndices;

    public PdfPage(final PdfDocument document, final int index, final int width, final int height) {
        this.document = document;
        this.index = index;
        this.width = width;
        this.height = height;
    }

    public final PdfDocument getDocument() {
        return this.document;
    }

    /**
     * The raw page index, 0-based in file order.
     */
    public final int getIndex() {
        return this.index;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final boolean isWide() {
        // Square pages count as single, so a 600 by 600 page holds one logical page.
        return this.width > this.height;
    }

    /**
     * Holds one logical page, so it can be paired with a neighbour into a spread.
     */
    public final boolean isSinglePage() {
        return !this.isWide();
    }

    /**
     * The logical pages on this page, counted over the pages before it; these are also the ids
     * its bookmarks are stored under.
     */
    public final synchronized int[] getPageIndices() {
        // The method is synchronized, so threads calling it together get one computed array.
        if (this.pageIndices == null) {
            int offset = 0;
            final PdfPage[] pages = this.document == null ? null : this.document.getPages();
            if (pages != null) {
                // Example: raw pages before index 3 are single, wide and single, so the offset is
                // 1 + 2 + 1 = 4, and a wide page 3 holds logical pages 4 and 5. The bound on
                // pages.length stops early when the array is shorter than the index.
                for (int i = 0; i < this.index && i < pages.length; ++i) {
                    offset += pages[i].isWide() ? 2 : 1;
                }
            }
            else {
                // Without a document or page array every earlier page counts as one, so the offset
                // equals the raw index.
                offset = this.index;
            }
            this.pageIndices = this.isWide() ? new int[] { offset, offset + 1 } : new int[] { offset };
        }
        // Callers get the cached array itself; writing to it would change every later result.
        return this.pageIndices;
    }

    /**
     * The 1-based page numbers shown for this page.
     */
    public final int[] getPageNumbers() {
        final int[] indices = this.getPageIndices();
        final int[] numbers = new int[indices.length];
        for (int i = 0; i < indices.length; ++i) {
            numbers[i] = indices[i] + 1;
        }
        return numbers;
    }

    /**
     * "5" for a single page, "6-7" for a double page.
     */
    public final String getPageLabel() {
        final int[] numbers = this.getPageNumbers();
        // Uses the first and last number, which for a wide page are offset + 1 and offset + 2.
        return numbers.length == 1 ? String.valueOf(numbers[0]) : numbers[0] + "-" + numbers[numbers.length - 1];
    }

    @Override
    public String toString() {
        return "PdfPage [index=" + this.index + ", width=" + this.width + ", height=" + this.height + "]";
    }
}
