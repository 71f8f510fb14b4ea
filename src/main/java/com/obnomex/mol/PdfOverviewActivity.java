package com.obnomex.mol;

import com.obnomex.pdf.PdfIndexActivity;

/**
 * The app's page overview (panorama) of the open issue; MOLApp registers it as the reader's
 * overview activity. A picked page is returned as its position + 1 (request code 8922).
 */
public class PdfOverviewActivity extends PdfIndexActivity {
}
