/*
 * Binds one item of the overlay's thumbnail strip: bookmark marker, current-page highlight, page
 * label and page image. Single pages use one image view and spreads the other. The thumbnail is
 * requested from the page cache with this holder as the callback, so it shows at once if it is
 * ready, or is posted later from onTileReady once it arrives.
 */
package com.obnomex.mol;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfThumbHolderBase;
import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.pdf.engine.Tile;
import com.newscope.epaper.waz.R;

public final class ThumbViewHolder extends PdfThumbHolderBase {

    final PdfOverlayController overlay;
    /**
     * The page last bound; onTileReady compares against it so a recycled item ignores tiles meant
     * for an earlier page.
     */
    PdfPage page;

    public ThumbViewHolder(PdfOverlayController overlay, View view) {
        super(overlay, view);
        this.overlay = overlay;
        pageNoText = (TextView) view.findViewById(R.id.pdfOThumbPageNoTextView);
        singlePageImage = (ImageView) view.findViewById(R.id.pdfOThumbSinglePageImage);
        doublePageImage = (ImageView) view.findViewById(R.id.pdfOThumbDoublePageImage);
        bookmarkIcon = view.findViewById(R.id.pdfOThumbBookmark);
        currMarkLayout = view.findViewById(R.id.pdfOThumbCurrMarkLayout);
    }

    TextView pageNoText;
    ImageView singlePageImage, doublePageImage;
    View bookmarkIcon;
    View currMarkLayout;

    @Override
    public final void bind(PdfPage pageInfo, int pageNo) {
        this.page = pageInfo;

        // The marker is made invisible rather than gone, so the item's layout does not shift
        // between bookmarked and plain pages.
        if (overlay.isPageBookmarked(page)) {
            bookmarkIcon.setVisibility(View.VISIBLE);
        } else {
            bookmarkIcon.setVisibility(View.INVISIBLE);
        }

        // The highlight follows the controller's current selection and is refreshed each time the
        // strip rebinds its items.
        if (overlay.isPageSelected(page)) {
            currMarkLayout.setBackgroundColor(overlay.getActivity().getResources().getColor(R.color.pdf_page_thumb_curr_mark));
        } else {
            currMarkLayout.setBackgroundColor(Color.TRANSPARENT);
        }
        pageNoText.setText(overlay.formatPageLabel(pageInfo.getPageNumbers()));

        Tile tile;
        if (pageInfo.isSinglePage()) {
            doublePageImage.setVisibility(View.GONE);
            singlePageImage.setVisibility(View.VISIBLE);

            // The thumbnail may not be ready yet; the image is cleared and filled later through
            // onTileReady.
            tile = overlay.getActivity().getPageCache().getThumbnail(pageNo, this);
            if (tile == null || tile.getBitmap() == null) {
                singlePageImage.setImageBitmap(null);
            } else {
                singlePageImage.setImageBitmap(tile.getBitmap());
            }

        } else {
            doublePageImage.setVisibility(View.VISIBLE);
            tile = overlay.getActivity().getPageCache().getThumbnail(pageNo, this);
            if (tile == null || tile.getBitmap() == null) {
                doublePageImage.setImageBitmap(null);
            } else {
                doublePageImage.setImageBitmap(tile.getBitmap());
            }
            singlePageImage.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public final void onTileReady(Tile pageTile) {
        // For example, an item bound to index 3 and then rebound to index 7 drops a late tile
        // whose raw index is 3, and a tile without a bitmap is ignored too.
        if (page.getIndex() == pageTile.getRawPageIdx() && pageTile.getBitmap() != null) {

            // Posting to the image view moves the bitmap assignment onto the UI thread, whatever
            // thread delivers the tile.
            if (page.isSinglePage()) {
                singlePageImage.post(new SetImageRunnable(this,pageTile));
            } else {
                doublePageImage.post(new BitmapSetter(this,pageTile));
            }
        }
    }

}
