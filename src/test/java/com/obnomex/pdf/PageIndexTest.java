/*
 * Checks the tablet page index end to end: the reader, opened on a downloaded issue that is not
 * page by page, starts the overview for a result. The test builds the overview from the recorded
 * intent, checks its grid and the last cell's label, and taps that cell. It then hands the
 * returned code back to the reader, which must then show the last page.
 */
package com.obnomex.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.newscope.epaper.waz.R;
import com.obnomex.mol.PdfActivity;
import com.obnomex.mol.PdfOverviewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/** The page index, offered on tablets. */
public class PageIndexTest extends ReaderTestBase {

	@Test
	public void indexGridShowsThePagesAndATapReturnsToThatPage() {
		Intent intent = openFromKiosk(issue -> !issue.isPageByPage());
		// Set after the kiosk flow and before the reader starts, so the reader is built with a
		// smallest width of 600dp, as on a tablet.
		RuntimeEnvironment.setQualifiers("+sw600dp");
		PdfActivity reader = startReader(PdfActivity.class, intent);
		int pages = PdfReaderActivity.getDocument().getPageCount();

		reader.findViewById(R.id.pdfReaderShowOverlayBtn).performClick();
		reader.findViewById(R.id.pdfToolbarOverviewBtn).performClick();
		ShadowActivity.IntentForResult request = Shadows.shadowOf(reader).getNextStartedActivityForResult();
		assertEquals(PdfOverviewActivity.class.getName(), request.intent.getComponent().getClassName());

		PdfOverviewActivity index = Robolectric.buildActivity(PdfOverviewActivity.class, request.intent).setup().get();
		GridView grid = (GridView) index.findViewById(R.id.index_grid);
		frames(index, 100);
		assertEquals(pages, grid.getAdapter().getCount());
		TextView label = (TextView) grid.getChildAt(pages - 1).findViewById(R.id.pdf_index_label);
		assertEquals(reader.getString(R.string.page_number_format, pages), label.getText().toString());

		// Worked example: with 12 pages the last cell is position 11, and the result code expected
		// below is 12, the 1-based page number; the reader then shows physical page 11.
		grid.performItemClick(grid.getChildAt(pages - 1), pages - 1, pages - 1);
		assertTrue(index.isFinishing());
		int result = Shadows.shadowOf(index).getResultCode();
		assertEquals(pages, result);
		// The two activities were built separately, so nothing delivers the result; receiveResult
		// passes it to the reader with the original request intent.
		Shadows.shadowOf(reader).receiveResult(request.intent, result, null);
		frames(reader, 300);
		assertArrayEquals(new int[] {pages - 1}, reader.getVisiblePhysicalPages());
	}
}
