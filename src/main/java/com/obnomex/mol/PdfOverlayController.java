/*
 * Runs the overlay shown over the PDF reader: a custom action bar with toolbar buttons, a view
 * flipper holding the thumbnail strip, the ressort list and search results, and optional bookmark,
 * share and goto panels. createOverlayView must run first, because it looks up and assigns the
 * views the other methods use, attaches this controller as their click listener, and hides buttons
 * the device or configuration cannot serve. The controller is also the adapter for the horizontal
 * thumbnail strip and binds each item through a ThumbViewHolder. onClick routes each tap. The cut
 * and multimedia buttons play frame animations whose follow-up work happens in onAnimationEnd.
 */
package com.obnomex.mol;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.obnomex.p4p.App;
import com.obnomex.pdf.PdfConstants;
import com.obnomex.pdf.PdfOverlayBase;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfThumbHolderBase;
import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.pdf.engine.search.PageSearchResult;
import com.obnomex.uilib.HorizontalListView;
import com.obnomex.util.gui.FrameAnimator;
import com.obnomex.util.gui.FrameListener;
import com.newscope.epaper.waz.R;

import java.io.File;

public final class PdfOverlayController extends PdfOverlayBase implements FrameListener {

    /**
     * Owning reader activity; package access lets SearchTouchListener reach its keyboard helper.
     */
    final PdfActivity activity;

    public PdfOverlayController(PdfActivity activity) {
        this.activity = activity;
    }


    protected EditText searchEdit;
    /**
     * Child 0 holds the thumbnail strip, child 1 the ressort list and child 2 the search results,
     * as selected in onClick.
     */
    protected ViewFlipper overlayFlipper;
    protected View searchBtn;

    /**
     * Shared target of both frame animations; it is made visible just before an animation starts
     * and hidden again in onAnimationEnd.
     */
    protected ImageView tutorialAnimImg;
    /**
     * Restores the collapsed search state: the button comes back (if the issue can be searched),
     * the edit field and the flipper go away, and the keyboard is dismissed.
     */
    final void hideSearch() {
        // The same null check in createOverlayView decides whether the search button gets a click
        // listener at all.
        searchBtn.setVisibility(PdfReaderActivity.getTileCache() == null ? View.GONE : View.VISIBLE);
        searchEdit.setVisibility(View.GONE);
        overlayFlipper.setVisibility(View.INVISIBLE);
        activity.hideKeyboard(searchEdit);
    }

    /**
     * Both animators are built in createOverlayView and are told apart by identity in
     * onAnimationEnd to pick what happens after the last frame.
     */
    protected FrameAnimator cutAnimation;
    protected FrameAnimator mediaAnimation;

    @Override
    protected final View createOverlayView() {
        // The container is both stored and returned as the overlay view, and inputMethodManager is
        // used later by the close button to drop the keyboard.
        View view = (overlayContainer = getActivity().findViewById(R.id.pdfReaderOverlayViewContainer));
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        showOverlayBtn = activity.findViewById(R.id.pdfReaderShowOverlayBtn);
        overlayFlipper = (ViewFlipper) activity.findViewById(R.id.pdfOverlayViewFlipper);

        ActionBar actionBar = activity.getActionBar();
        actionBar.setCustomView(R.layout.pdf_overlay_top_bar);
        // setDisplayOptions with a single argument replaces every display option, so any flag not
        // listed here, such as the title, is switched off.
        actionBar.setDisplayOptions(
                ActionBar.DISPLAY_SHOW_CUSTOM
                        | ActionBar.DISPLAY_HOME_AS_UP
                        | ActionBar.DISPLAY_SHOW_HOME
                        | ActionBar.DISPLAY_USE_LOGO);

        searchBtn = activity.findViewById(R.id.pdfToolbarSearchBtn);
        searchBtn.setOnClickListener(this);
        searchEdit = (EditText) activity.findViewById(R.id.pdfSearchEdit);
        ressortBtn = activity.findViewById(R.id.pdfToolbarRessortBtn);
        ressortBtn.setOnClickListener(this);
        thumbsBtn = activity.findViewById(R.id.pdfToolbarThumbsBtn);
        thumbsBtn.setOnClickListener(this);
        overviewBtn = activity.findViewById(R.id.pdfToolbarOverviewBtn);

        // the overview is only offered on tablet-sized screens
        int minTabletSwdp = App.getInstance().getResources().getInteger(R.integer.min_tablet_swdp);
        // With an example swdp of 720 and a threshold of 600 the button gets this controller as
        // its listener, while with 480 it is hidden; the overview branch in onClick also requires
        // a panorama activity class.
        if (App.getInstance().getResources().getInteger(R.integer.swdp) >= minTabletSwdp) {
            overviewBtn.setOnClickListener(this);
        }
        else {
            overviewBtn.setVisibility(View.GONE);
        }
        multimediaBtn = activity.findViewById(R.id.pdfToolbarMultimediaBtn);
        multimediaBtn.setOnClickListener(this);
        // The activated state mirrors the activity's zoom flag, so the first tap in onClick
        // toggles in the right direction.
        multimediaBtn.setActivated(activity.landscape50zoom);
        cutBtn = activity.findViewById(R.id.pdfToolbarCutBtn);
        cutBtn.setOnClickListener(this);

        tutorialAnimImg = (ImageView) activity.findViewById(R.id.pdfTutorialAnimImg);

        // Frames are shown in the order they are added: fifteen for the cut animation and thirteen
        // for the media animation below.
        cutAnimation = new FrameAnimator(100);
        cutAnimation.addFrame(R.drawable.cut_anim01);
        cutAnimation.addFrame(R.drawable.cut_anim02);
        cutAnimation.addFrame(R.drawable.cut_anim03);
        cutAnimation.addFrame(R.drawable.cut_anim04);
        cutAnimation.addFrame(R.drawable.cut_anim05);
        cutAnimation.addFrame(R.drawable.cut_anim06);
        cutAnimation.addFrame(R.drawable.cut_anim07);
        cutAnimation.addFrame(R.drawable.cut_anim08);
        cutAnimation.addFrame(R.drawable.cut_anim09);
        cutAnimation.addFrame(R.drawable.cut_anim10);
        cutAnimation.addFrame(R.drawable.cut_anim11);
        cutAnimation.addFrame(R.drawable.cut_anim12);
        cutAnimation.addFrame(R.drawable.cut_anim13);
        cutAnimation.addFrame(R.drawable.cut_anim14);
        cutAnimation.addFrame(R.drawable.cut_anim15);

        mediaAnimation = new FrameAnimator(100);
        mediaAnimation.addFrame(R.drawable.media_anim01);
        mediaAnimation.addFrame(R.drawable.media_anim02);
        mediaAnimation.addFrame(R.drawable.media_anim03);
        mediaAnimation.addFrame(R.drawable.media_anim04);
        mediaAnimation.addFrame(R.drawable.media_anim05);
        mediaAnimation.addFrame(R.drawable.media_anim06);
        mediaAnimation.addFrame(R.drawable.media_anim07);
        mediaAnimation.addFrame(R.drawable.media_anim08);
        mediaAnimation.addFrame(R.drawable.media_anim09);
        mediaAnimation.addFrame(R.drawable.media_anim10);
        mediaAnimation.addFrame(R.drawable.media_anim11);
        mediaAnimation.addFrame(R.drawable.media_anim12);
        mediaAnimation.addFrame(R.drawable.media_anim13);
        MOLApp.getInstance();
        MOLApp.isRestrictedMode();
        // Both buttons are hidden right after being wired; their listeners stay attached.
        ressortBtn.setVisibility(View.GONE);
        multimediaBtn.setVisibility(View.GONE);


        // The strip is optional in the layout; when present, this controller feeds it items and
        // receives its taps in onItemClick.
        thumbsList = (HorizontalListView) activity.findViewById(R.id.pdfOverlayThumbsListView);
        if (thumbsList != null) {
            thumbsList.setAdapter(this);
            thumbsList.setOnItemClickListener(this);
        }
        // The extra-panel buttons come from the base class and may be absent; the bookmark button
        // only makes sense when the activity supplies a bookmarks prefix.
        if (bookmarkBtn != null) {
            if (getActivity().getBookmarksPrefix() == null) {
                bookmarkBtn.setVisibility(View.GONE);
            } else {
                bookmarkBtn.setOnClickListener(this);
            }
        }

        if (panoramaBtn != null) {
            if (PdfConstants.getInstance().getPanoramaActivityClass() == null) {
                panoramaBtn.setVisibility(View.GONE);
            } else {
                panoramaBtn.setOnClickListener(this);
            }
        }

        // When a search result object exists, it gets the edit field and result list so it can
        // drive the search itself, and touching the list dismisses the keyboard.
        if (searchBtn != null) {
            PageSearchResult pageSearchResult = PdfReaderActivity.getTileCache();
            if (pageSearchResult == null) {
                searchBtn.setVisibility(View.GONE);
            } else {
                searchBtn.setOnClickListener(this);
                searchList = (ListView) activity.findViewById(R.id.pdfSearchList);
                searchList.setOnTouchListener(new SearchTouchListener(this));
                pageSearchResult.setSearchEdit(searchEdit);
                pageSearchResult.setResultList(searchList);
            }
        }

        // This list is invalidated 200 ms after the ressort panel opens in onClick.
        rubrikList = (ListView) activity.findViewById(R.id.pdfRubrikListView);

        return view;
    }

    @Override
    protected final PdfThumbHolderBase createThumbHolder(View thumb) {
        return new ThumbViewHolder(this, thumb);
    }

    @Override
    public final void onAnimationEnd(FrameAnimator animation, ImageView imageView) {
        if (imageView != null) imageView.setVisibility(View.INVISIBLE);
        if (animation == cutAnimation) {
            hideOverlay();
            activity.playPreviousFragment();
        } else if (animation == mediaAnimation) {
            activity.landscape50zoom = true;
            activity.scheduleDelayed(1);
        }
    }

    View overlayContainer;

    @Override
    public final void updateSelectedPages(int[] selectedPages) {
        if (isSearchVisible()) {
            this.selectedPages = selectedPages;
            notifyDataSetChanged();
            if (thumbsList != null) thumbsList.scrollToItem(this.selectedPages[0]);
            if (bookmarkBtn != null) {
                if (isBookmarked(selectedPages)) {
                    bookmarkBtn.setImageResource(R.drawable.btn_pdf_bookmark_checked);
                } else {
                    bookmarkBtn.setImageResource(R.drawable.btn_pdf_bookmark_unchecked);
                }
            }
        }
    }

    @Override
    public final boolean onActivityResult(int code, int data) {
        boolean scrolled = false;
        // 8922 is the request code of the panorama overview; the result holds the page position + 1
        if (code == 8922) {
            if (data != 0) {
                if ((data = data - 1) >= 0) {
                    goToPage(data, false);
                    scrolled = true;
                }
            }
        }
        return scrolled;
    }

    @Override
    protected final boolean goToPage(int page, boolean animated) {
        // The argument is a position in the pages array, as used by the strip, and is mapped to
        // that page's document index; the animated flag is not passed on, and an out-of-range
        // position returns false without touching the reader.
        return page >= 0 && page < pages.length ? PdfReaderActivity.getInstance().showPage(pages[page].getIndex(), false) : false;
    }

    @Override
    protected final boolean isPageSelected(PdfPage pageInfo) {
        if (selectedPages != null) {
            // The selection holds one index or two for a spread, so with [4, 5] the pages with
            // index 4 and 5 are both highlighted.
            return selectedPages[0] == pageInfo.getIndex() ? true : (selectedPages.length > 1 ? selectedPages[1] == pageInfo.getIndex() : false);
        }
        return false;
    }

    @Override
    public final String formatPageLabel(int[] pagesNo) {
        // A single number such as [3] goes through singlePageFormat; otherwise the first two, as
        // in [4, 5], fill pagePairFormat.
        return pagesNo.length == 1 ? String.format(singlePageFormat, pagesNo[0])
                : String.format(pagePairFormat, pagesNo[0], pagesNo[1]);
    }

    @Override
    public final void refreshSelection() {
        if (selectedPages != null) {
            updateSelectedPages(selectedPages);
        }
    }

    @Override
    protected final void onOverlayShown() {
        // The base class runs first; then the action bar is shown while the tutorial image, the
        // flipper and the show-overlay button are hidden, and onOverlayHidden below undoes this.
        super.onOverlayShown();
        activity.getActionBar().show();
        tutorialAnimImg.setVisibility(View.INVISIBLE);
        overlayFlipper.setVisibility(View.INVISIBLE);
        showOverlayBtn.setVisibility(View.INVISIBLE);
    }

    @Override
    protected final void onOverlayHidden() {
        activity.getActionBar().hide();
        hideSearch();
        showOverlayBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public final boolean isSearchVisible() {
        // Visibility is judged by the base class's search container, not by the edit field that
        // onClick toggles.
        return searchContainer != null && (searchContainer.getVisibility() == View.VISIBLE);
    }

    @Override
    public final void closeOverlay() {
        // A visible close button means an extra panel is open, so that panel is dismissed first
        // and the overlay itself stays up.
        if (closeBtn != null && closeBtn.getVisibility() == View.VISIBLE) {
            closeBtn.performClick();
        } else {
            hideOverlay();
        }
    }

    @Override
    public final int getCount() {
        return pages == null ? 0 : pages.length;
    }

    @Override
    public final Object getItem(int pageNo) {
        return null;
    }

    @Override
    public final long getItemId(int pageNo) {
        return 0;
    }

    @Override
    public final View getView(int pageNo, View view, ViewGroup parent) {
        // Recycled views keep their holder in the tag, so inflating and creating a holder happens
        // only for new views.
        if (view == null) {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.pdf_page_thumb_item, parent, false);
            view.setTag(createThumbHolder(view));
        }
        ((PdfThumbHolderBase) view.getTag()).bind(pages[pageNo], pageNo);
        return view;
    }

    @Override
    public final void onClick(View src) {
        // Tapping anything else clears the ressort and thumbnail toggles, so at most one of those
        // panel buttons stays active.
        if (ressortBtn.isActivated() && src != ressortBtn) {
            ressortBtn.setActivated(false);
        }
        if (thumbsBtn.isActivated() && src != thumbsBtn) {
            thumbsBtn.setActivated(false);
        }

        if (src == searchBtn) {
            Tracker.trackEvent(activity, "Lesemodus / Seitenansicht / Ausgaben-Suche", null, 0);
            // A second tap on the search button collapses the search again.
            if (searchEdit.getVisibility() == View.VISIBLE) {
                hideSearch();
            }
            else {
                searchBtn.setVisibility(View.GONE);
                searchEdit.setVisibility(View.VISIBLE);
                overlayFlipper.setDisplayedChild(2);
                overlayFlipper.setVisibility(View.VISIBLE);

                searchEdit.requestFocus();
                activity.showKeyboard(searchEdit);
            }
        } else if (src == ressortBtn) {
            Tracker.trackEvent(activity, "Lesemodus / Seitenansicht / Ressort- Navigation", null, 0);
            // An active ressort button means its panel is open, so the activity is asked to close
            // it; otherwise the pending state is brought to the current position before the list
            // is shown.
            if (ressortBtn.isActivated()) {
                activity.layoutCloseThumbs(ressortBtn);
            } else {
                overlayFlipper.setDisplayedChild(1);
                overlayFlipper.setVisibility(View.VISIBLE);
                ressortBtn.setActivated(true);
                if (activity.pendingState != null) {
                    activity.pendingState.update(activity.getCurrentPosition());
                }
                rubrikList.postInvalidateDelayed(200);
            }
        } else if (src == thumbsBtn) {
            Tracker.trackEvent(activity, "Lesemodus / Seitenansicht / Seiten-Thumbnail-Navigation", Integer.toString(activity.getVisibleLogicalPageNos()[0]), 0);
            if (thumbsBtn.isActivated()) {
                activity.layoutCloseThumbs(thumbsBtn);
            } else {
                overlayFlipper.setDisplayedChild(0);
                overlayFlipper.setVisibility(View.VISIBLE);
                thumbsBtn.setActivated(true);
            }
        } else if (src == overviewBtn && PdfConstants.getInstance().getPanoramaActivityClass() != null) {
            Tracker.trackEvent(activity, "Lesemodus / Seitenansicht / Panorama-Navigation", Integer.toString(activity.getVisibleLogicalPageNos()[0]), 0);
            // The thumbnail panel is closed before the panorama starts; its result comes back with
            // request code 8922 to onActivityResult.
            activity.layoutCloseThumbs(thumbsBtn);
            Intent intent = new Intent(getActivity(), PdfConstants.getInstance().getPanoramaActivityClass());
            activity.startActivityForResult(intent, 8922);
            activity.overridePendingTransition(R.anim.push_in, R.anim.push_out);
        } else if (src == multimediaBtn) {
            Tracker.trackEvent(activity, "Lesemodus / Seitenansicht / Multimedia-Layer", null, 0);
            // Switching off takes effect at once, while switching on only marks the button and
            // leaves the zoom flag to onAnimationEnd after the media animation.
            if (multimediaBtn.isActivated()) {
                multimediaBtn.setActivated(false);
                activity.landscape50zoom = false;
                activity.scheduleDelayed(10);
            } else {
                // Clearing the image first keeps the previous animation's last frame from showing
                // before the new one starts.
                tutorialAnimImg.setImageResource(0);
                tutorialAnimImg.setVisibility(View.VISIBLE);
                mediaAnimation.start(tutorialAnimImg, this);
                multimediaBtn.setActivated(true);
            }
        } else if (src == cutBtn) {
            Tracker.trackEvent(activity, "Lesemodus / Seitenansicht / Ausschneiden", null, 0);
            // The action bar and flipper are hidden so only the animation shows; the overlay is
            // closed when it ends.
            activity.getActionBar().hide();
            overlayFlipper.setVisibility(View.INVISIBLE);
            tutorialAnimImg.setImageResource(0);
            tutorialAnimImg.setVisibility(View.VISIBLE);
            cutAnimation.start(tutorialAnimImg, this);
        } else
            // extra panel handling

            if (src == bookmarkBtn) {
                closeBtn.setVisibility(View.VISIBLE);
                // The panel offered depends on whether the current selection is already
                // bookmarked.
                if (isBookmarked(selectedPages)) {
                    bookmarkRemovePanel.setVisibility(View.VISIBLE);
                } else {
                    bookmarkAddPanel.setVisibility(View.VISIBLE);
                }
            } else if (src == bookmarkAddBtn) {
                closeBtn.setVisibility(View.GONE);
                bookmarkAddPanel.setVisibility(View.GONE);
                addBookmark(selectedPages);
            } else if (src == bookmarkRemoveBtn) {
                closeBtn.setVisibility(View.GONE);
                bookmarkRemovePanel.setVisibility(View.GONE);
                removeBookmark(selectedPages);
            } else if (src == panoramaBtn) {
                Intent intent = new Intent(getActivity(), PdfConstants.getInstance().getPanoramaActivityClass());
                getActivity().startActivityForResult(intent, 8922);
                getActivity().overridePendingTransition(R.anim.slide_in, 0);
            } else if (src == shareBtn) {
                closeBtn.setVisibility(View.VISIBLE);
                sharePanel.setVisibility(View.VISIBLE);
            } else if (src == shareConfirmBtn) {
                closeBtn.setVisibility(View.GONE);
                sharePanel.setVisibility(View.GONE);

                // One JPEG per selected page is written to the public pictures folder, named from
                // a string resource with the page index plus one, so a selection of [4, 5] uses 5
                // and 6.
                final File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                final File[] toBeShared = new File[selectedPages.length];

                for (int j = 0, i = toBeShared.length; j < i; j++) {
                    toBeShared[j] = new File(folder, String.format(getActivity().getString(R.string.pdf_share_document_name),
                            selectedPages[j] + 1));
                }

                final ShareFilesTask shareTask = new ShareFilesTask(this, toBeShared);

                // The progress display is tied to the share task before any page is rendered, so
                // each render's completion can report to that task.
                getActivity().showProgress(R.string.pdf_generating_page_to_share, shareTask);

                for (int j = 0, i = toBeShared.length; j < i; j++) {
                    PdfPage pageInfo = PdfReaderActivity.getInstance().getDocumentState().getPage(selectedPages[j]);

                    // Spreads get the partial placeholder and single pages the full one; every
                    // file is rendered at shareSize with JPEG quality 85.
                    PdfReaderActivity.getPageCache().renderPageToFile(selectedPages[j],
                            pageInfo.isSinglePage() ? placeholderFull : placeholderPartial,
                            shareSize, toBeShared[j], Bitmap.CompressFormat.JPEG, 85, shareTask);
                }
            } else if (src == gotoBtn) {
                closeBtn.setVisibility(View.VISIBLE);
                gotoPanel.setVisibility(View.VISIBLE);
            } else if (src == gotoNextBtn) {
                closeBtn.setVisibility(View.GONE);
                gotoPanel.setVisibility(View.GONE);
                // The overlay is hidden only when the activity reports that it moved to another
                // fragment.
                if (getActivity().playNextFragment()) {
                    hideOverlay();
                }
            } else if (src == gotoPrevBtn) {
                closeBtn.setVisibility(View.GONE);
                gotoPanel.setVisibility(View.GONE);
                if (getActivity().playPreviousFragment()) {
                    hideOverlay();
                }
            } else if (src == closeBtn) {
                // The close button dismisses every extra panel it may have opened, along with the
                // keyboard from the search field.
                closeBtn.setVisibility(View.GONE);

                if (bookmarkAddPanel != null) bookmarkAddPanel.setVisibility(View.GONE);
                if (bookmarkRemovePanel != null) bookmarkRemovePanel.setVisibility(View.GONE);
                if (sharePanel != null) sharePanel.setVisibility(View.GONE);
                if (gotoPanel != null) gotoPanel.setVisibility(View.GONE);
                if (extraPanel != null) extraPanel.setVisibility(View.GONE);

                if (searchEdit != null) inputMethodManager.hideSoftInputFromWindow(searchEdit.getApplicationWindowToken(), 0);
            }
    }

    protected ListView rubrikList;
    protected View ressortBtn, thumbsBtn, multimediaBtn, overviewBtn, cutBtn;
    protected View showOverlayBtn;


    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The strip position is the same index that goToPage expects; the thumbnail panel is then
        // closed and its toggle cleared.
        goToPage(position, false);
        activity.layoutCloseThumbs(thumbsBtn);
        thumbsBtn.setActivated(false);
    }
}
