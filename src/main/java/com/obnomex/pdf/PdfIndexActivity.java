/*
 * Lists the reader's pages in a grid and returns the chosen page to the caller as the result code.
 * Pages and format strings come from the PdfReaderActivity singleton, which must exist before this
 * activity is created. While the activity is visible, and only when a PPD URL template is set, a
 * receiver is registered whose results refresh the grid on the UI thread.
 */
package com.obnomex.pdf;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.newscope.epaper.waz.R;
import com.obnomex.pdf.engine.PdfPage;

public class PdfIndexActivity extends PdfReaderBaseActivity implements AdapterView.OnItemClickListener, PpdCallback
{
    public static final String TAG = PdfOverlayBase.class.getSimpleName();
    protected PdfPage[] pdfEngines;
    protected GridView gridView;
    IndexAdapter adapter;
    protected String singularFormat;
    protected String pluralFormat;
    protected PPDBroadcastReceiver ppdReceiver;
    /**
     * The running reader activity.
     */
    private PdfReaderActivity readerActivity;

    protected static boolean canOpen(PdfPage pPageInfo)
    {
        return PdfReaderActivity.getInstance().canOpen(pPageInfo);
    }

    public final String formatSelection(int[] pNumPages)
    {
        // A single page number uses the singular format; otherwise the first two numbers fill the
        // range format. Example: {7} gives the page format with 7, and {6, 7} gives the range
        // format with 6 and 7.
        if (pNumPages.length == 1)
            {
            return String.format(singularFormat, pNumPages[0]);
            }
        else
            {
            return String.format(pluralFormat, pNumPages[0], pNumPages[1]);
            }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_index);

        readerActivity = PdfReaderActivity.getInstance();
        singularFormat = readerActivity.getString(R.string.page_number_format);
        pluralFormat = readerActivity.getString(R.string.page_range_format);
        pdfEngines = PdfReaderActivity.getPages();

        gridView = (GridView) findViewById(R.id.index_grid);
        adapter = new IndexAdapter(this);
        gridView.setAdapter(adapter);
        // Opens the grid scrolled to the first visible physical page.
        gridView.setSelection(visiblePhysicalPages[0]);
        gridView.setOnItemClickListener(this);

    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (hasPpdUrlTemplate())
            {
            ppdReceiver = PdfPPDService.registerPpdReceiver(this,
                                                            getPdfDirectory(),
                                                            this);
            }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (ppdReceiver != null)
            {
            unregisterReceiver(ppdReceiver);
            }
    }

    @Override
    public final void onPpdResult(boolean[] pPpdResult)
    {
        // The result may arrive off the UI thread, so the grid refresh is posted to it.
        runOnUiThread(new IndexRefreshTask(this));
    }

    public void finishWithResult()
    {
        finish();
        overridePendingTransition(0, R.anim.overlay_close_exit);
    }

    public void layoutCloseIndex(View pView)
    {
        setResult(RESULT_CANCELED);
        finishWithResult();
    }

    @Override
    public void onBackPressed()
    {
        setResult(RESULT_CANCELED);
        finishWithResult();
    }

    @Override
    public void onItemClick(AdapterView<?> list, View view, int position, long id)
    {
        // The position is shifted by one because RESULT_CANCELED is 0, so the caller reads the
        // page position as resultCode - 1.
        setResult(position + 1);
        finishWithResult();
    }
}
