/*
 * Checks two readers reached outside the kiosk. A PDF handed over by a view intent goes to
 * FileOpenerActivity, which shows the path, takes the landscape zoom choice, and starts
 * PdfReaderActivity with media and server search off. A six-page blank file in the ad test reader
 * keeps a real page after the fourth. Both tests build their files with blankPdf.
 */
package com.obnomex.pdftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.newscope.epaper.waz.R;
import com.obnomex.p4p.App;
import com.obnomex.pdf.PdfReaderActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;

// native graphics, as the other tests that open a reader: the PDF library loads in one sandbox only
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileOpenerTest extends PdfTestBase {

	@Test
	public void fileHandedByAnotherAppOpensStandaloneWithTheChosenZoom() throws IOException {
		// A one-page blank PDF in the app's cache; the opener only passes its path on.
		File pdf = blankPdf(new File(App.getInstance().getCacheDir(), "handed.pdf"), 1);
		Intent view = new Intent(Intent.ACTION_VIEW);
		view.setDataAndType(Uri.fromFile(pdf), "application/pdf");
		ActivityController<FileOpenerActivity> controller = Robolectric.buildActivity(FileOpenerActivity.class, view).setup();
		FileOpenerActivity opener = controller.get();
		assertEquals(pdf.getAbsolutePath(), ((TextView) opener.findViewById(R.id.file_path)).getText().toString());

		// Only landscape zoom is picked, so the intent must carry it as true and portrait zoom as
		// false.
		opener.findViewById(R.id.landscape_zoom).performClick();
		opener.findViewById(R.id.open_button).performClick();
		Intent reader = Shadows.shadowOf(opener).getNextStartedActivity();
		// the app's registered reader, on the file alone: no media, no server search
		assertEquals(PdfReaderActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(pdf.getAbsolutePath(), reader.getStringExtra("PDF_FILE_PATH"));
		assertTrue(reader.getBooleanExtra("pdfLandscape50zoom", false));
		// Each default is the opposite of the expected value, so a missing extra fails the
		// assertion instead of passing by default.
		assertFalse(reader.getBooleanExtra("pdfPortrait50zoom", true));
		assertFalse(reader.getBooleanExtra("PDF_HAS_MEDIA", true));
		assertFalse(reader.getBooleanExtra("SERVER_TEXT_SEARCH_ENABLED", true));
		// The reader's start was only recorded, never built, so no document is held and the opener
		// alone is shut down.
		controller.pause().stop().destroy();
	}

	/** The ad page goes only into an empty slot after the fourth page (see pdf.AdPageTest for that). */
	@Test
	public void adTestReaderKeepsTheRealPageAfterTheFourth() throws IOException {
		Intent intent = new Intent(App.getInstance(), PdfSASTestReaderActivity.class);
		intent.putExtra("PDF_FILE_PATH", blankPdf(new File(App.getInstance().getCacheDir(), "six.pdf"), 6).getAbsolutePath());
		ActivityController<PdfSASTestReaderActivity> controller = Robolectric.buildActivity(PdfSASTestReaderActivity.class, intent).setup();
		PdfSASTestReaderActivity reader = controller.get();
		// Waits up to 10 seconds for all six pages to reach the pager.
		waitFor(() -> reader.getPageCount() == 6, 10000);
		((ViewPager) reader.findViewById(R.id.pdf_view_pager)).setCurrentItem(3, false);
		// Item 3 shows the fourth page; idling lets the reader react to reaching it before item 4
		// is checked.
		idle(500);
		assertEquals(6, reader.getPageCount());
		// Item 4, the fifth page, must stay a page item rather than a gallery.
		assertFalse(reader.getPageGroup(4).isGallery());
		// closed as its close button does: a reader destroyed with its (static) document open
		// would make the next reader of another file finish at once
		reader.layoutCloseReader(null);
	}
}
