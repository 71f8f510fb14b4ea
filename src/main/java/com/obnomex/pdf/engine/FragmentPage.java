/*
 * Immutable description of what one pager item shows. It is built either from one or two PdfPage
 * objects or, for custom items, from a raw page list. Page items take their physical indices from
 * the pages and give consecutive logical indices from the given offset. A caller builds the whole
 * pager by passing each item's getNextOffset as the next item's offset. matches and isEmpty let
 * callers compare or skip items without looking at the pages.
 */
package com.obnomex.pdf.engine;

import java.util.Arrays;

/**
 * One item of the reader's pager: a single page, a spread of two pages side by side, or a custom
 * item (an ad or gallery slot) that shows no PDF page. Physical pages are raw page indices;
 * logical pages are counted from the offset the item starts at, a wide page taking two.
 */
public class FragmentPage
{
    /**
     * Empty for custom items; the page constructors fill it with the pages given.
     */
    private final PdfPage[] pages;
    private final int[] physicalPages;
    private final int[] logicalPages;
    /**
     * Each logical page plus one: the numbers shown to the reader.
     */
    private final int[] logicalPageNos;
    /**
     * Offset the next item starts at. It is -1 for custom items, which do not advance the logical
     * count.
     */
    private final int nextOffset;
    private final int position;
    private final Object tag;
    private final boolean custom;

    /**
     * A single page whose first logical page is offset.
     */
    public FragmentPage(final PdfPage page, final int offset) {
        this(new PdfPage[] { page }, offset);
    }

    /**
     * A spread: left and right page side by side, starting at logical page offset.
     */
    public FragmentPage(final PdfPage left, final PdfPage right, final int offset) {
        this(new PdfPage[] { left, right }, offset);
    }

    /**
     * A custom item at a pager position. It stands for the given pages, which all three page
     * getters return as they are (a gallery item's start with -1000); tag is kept for the fragment
     * that shows it.
     */
    public FragmentPage(final int position, final int[] pages, final Object tag) {
        this.pages = new PdfPage[0];
        // The list is copied, and a null list becomes empty, which makes the item empty.
        this.physicalPages = pages == null ? new int[0] : pages.clone();
        this.logicalPages = this.physicalPages.clone();
        this.logicalPageNos = this.physicalPages.clone();
        this.nextOffset = -1;
        this.position = position;
        this.tag = tag;
        this.custom = true;
    }

    private FragmentPage(final PdfPage[] pages, final int offset) {
        this.pages = pages;
        this.physicalPages = new int[pages.length];
        int count = 0;
        for (int i = 0; i < pages.length; ++i) {
            this.physicalPages[i] = pages[i].getIndex();
            // Counts logical pages through getPageIndices, which gives two for a wide page and one
            // otherwise.
            count += pages[i].getPageIndices().length;
        }
        this.logicalPages = new int[count];
        this.logicalPageNos = new int[count];
        // Example: offset 4 with a single page and a wide page gives count 3. The logical pages
        // are then 4, 5 and 6, the numbers 5, 6 and 7, and the next offset is 7.
        for (int i = 0; i < count; ++i) {
            this.logicalPages[i] = offset + i;
            this.logicalPageNos[i] = offset + i + 1;
        }
        this.nextOffset = offset + count;
        this.position = -1;
        this.tag = null;
        this.custom = false;
    }

    /**
     * The logical offset the next item starts at.
     */
    public final int getNextOffset() {
        return this.nextOffset;
    }

    /**
     * A custom item, shown by a fragment the reader creates for it instead of a page view.
     */
    public final boolean isGallery() {
        return this.custom;
    }

    public final PdfPage[] getPages() {
        return this.pages;
    }

    public final int[] getPhysicalPages() {
        return this.physicalPages;
    }

    public final int[] getLogicalPages() {
        return this.logicalPages;
    }

    public final int[] getLogicalPageNos() {
        return this.logicalPageNos;
    }

    /**
     * Same kind of item showing the same pages; false for null.
     */
    public final boolean matches(final FragmentPage other) {
        // Compares the kind and the physical and logical arrays by content; the PdfPage objects
        // and the tag are not compared.
        return other != null && other.custom == this.custom && Arrays.equals(other.physicalPages, this.physicalPages) && Arrays.equals(other.logicalPages, this.logicalPages);
    }

    /**
     * Shows no page at all.
     */
    public final boolean isEmpty() {
        // Only a custom item built with no pages can be empty, since the page constructors always
        // hold one or two pages.
        return this.physicalPages.length == 0;
    }

    public final boolean isValid() {
        return !this.isEmpty();
    }

    @Override
    public String toString() {
        return "FragmentPage [physical=" + Arrays.toString(this.physicalPages) + ", logical=" + Arrays.toString(this.logicalPages) + (this.custom ? ", custom" : "") + "]";
    }
}
