package com.obnomex.mol;

import android.content.Context;
import android.content.Intent;
import android.util.SparseBooleanArray;
import android.view.View;

import com.obnomex.mol.xmlfeatures.MerkzettelService;
import com.obnomex.mol.xmlfeatures.MerkzettellRemote;
import com.obnomex.pdf.PdfOverlayBase;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfPage;

/**
 * The app's reader: the overlay is a PdfOverlayController, and while the reader is started it is
 * bound to the bookmark service, which gives the read flags of the articles.
 */
public class PdfActivity extends PdfReaderActivity {

    /**
     * The bound bookmark service, null while not connected.
     */
    MerkzettellRemote merkzettelService = null;

    /**
     * Read flags by article id, filled by LoadFeaturesTask.
     */
    final SparseBooleanArray flaggedArticles = new SparseBooleanArray();

    /**
     * Keeps the ressort list at the current page. The ressort button is always hidden, so no
     * ressort list is built and this stays null.
     */
    interface RessortState {
        void update(int position);
    }

    RessortState pendingState = null;

    private final PdfServiceConnection serviceConnection = new PdfServiceConnection(this);

    @Override
    protected PdfOverlayBase createOverlay() {
        return new PdfOverlayController(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, MerkzettelService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The document is open. A service connected before it found no pages yet, so the read flags
     * are loaded now.
     */
    @Override
    protected void onReaderReady() {
        if (merkzettelService != null && MOLApp.isMarkReadContent()) new LoadFeaturesTask(this).execute((Void) null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(serviceConnection);
        merkzettelService = null;
    }

    /**
     * Raw indices of the document's pages, whose article references get their read flags.
     */
    final int[] getDistArticleIds() {
        PdfPage[] pages = getPages();
        int[] ids = new int[pages.length];
        for (int i = 0; i < pages.length; i++) {
            ids[i] = pages[i].getIndex();
        }
        return ids;
    }

    /**
     * Position of the page item shown in the pager.
     */
    final int getCurrentPosition() {
        return viewPager.getCurrentItem();
    }

    /**
     * Closes the overlay's panel (thumbnails or ressorts) opened by the given toolbar button.
     */
    public void layoutCloseThumbs(View button) {
        button.setActivated(false);
        ((PdfOverlayController) overlay).overlayFlipper.setVisibility(View.INVISIBLE);
    }
}
