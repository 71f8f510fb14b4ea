/*
 * Opens a page-by-page issue from the kiosk, whose folder holds the page map and the first part,
 * and checks that only page 0 can open at first. The page service then runs while the local server
 * holds its file answers, so the progress text, the visible bar and a blank second page can be
 * seen midway. Releasing the files lets every part arrive, each requested once, and the page view
 * draws bitmaps once it asks again.
 */
package com.obnomex.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.newscope.epaper.waz.R;
import com.obnomex.mol.PdfActivity;
import com.obnomex.pdf.engine.PdfDocument;
import com.obnomex.stubs.server.LocalServer;

import org.junit.Test;

import java.io.File;

/** A split issue opens with its first part; the page service brings the other pages. */
public class SplitIssueTest extends ReaderTestBase {

	/** Draws the view and counts the bitmaps (rendered page tiles) it draws. */
	private static int drawnBitmaps(View view) {
		// An array, so the anonymous canvas can raise a counter that the method reads afterwards.
		final int[] count = {0};
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				count[0]++;
			}
		};
		view.draw(canvas);
		return count[0];
	}

	@Test
	public void missingPagesComeFromThePageServiceAndAppear() {
		Intent intent = openFromKiosk(issue -> issue.isPageByPage());
		// the split issue opens as its folder, which holds PagesMap.json and the first part
		File folder = new File(intent.getStringExtra("PDF_FILE_PATH"));
		assertTrue(new File(folder, "PagesMap.json").isFile());
		String template = intent.getStringExtra("ppdUrlTemplate");

		PdfActivity reader = startReader(PdfActivity.class, intent);
		PdfDocument document = PdfReaderActivity.getDocument();
		int pages = document.getPageCount();
		assertTrue(pages > 1);
		assertEquals(pages, reader.getPageCount());
		// True for page 0, whose part is already on the device, and false for page 1 before the
		// service has run.
		assertTrue(reader.canOpen(document.getPage(0)));
		assertFalse(reader.canOpen(document.getPage(1)));

		TextView progress = (TextView) reader.findViewById(R.id.pdf_ppd_progress).findViewById(R.id.progress_text);
		ViewPager pager = (ViewPager) reader.findViewById(R.id.pdf_view_pager);
		// While files are held the service stays at its first page, so the progress reads 1 of all
		// pages during the swipe; the finally block releases them even when an assertion fails.
		LocalServer.get().holdFiles(true);
		try {
			runPageService();
			waitFor(() -> ("1 / " + pages).contentEquals(progress.getText()), 20000);
			assertEquals(View.VISIBLE, reader.findViewById(R.id.pdf_ppd_progress).getVisibility());
			swipe(reader, pager, true);
			// page 2 is not there yet: a blank page
			assertEquals(0, drawnBitmaps(pageView(reader)));
		} finally {
			LocalServer.get().holdFiles(false);
		}
		// Once all parts are in, the text reads pages / pages and the bar is gone.
		waitFor(() -> (pages + " / " + pages).contentEquals(progress.getText()), 30000);
		assertEquals(View.GONE, reader.findViewById(R.id.pdf_ppd_progress).getVisibility());
		for (int page = 1; page < pages; page++) {
			assertTrue(reader.canOpen(document.getPage(page)));
			// Page index 1 fills the template with 2, its 1-based number; each such URL path must
			// have been requested exactly once.
			String part = Uri.parse(String.format(template, Integer.toString(page + 1))).getPath();
			assertEquals(1, LocalServer.get().requests(part).size());
		}
		// the page view asks again and shows the page once its part is there
		waitFor(() -> {
			frames(reader, 200);
			return drawnBitmaps(pageView(reader)) > 0;
		}, 20000);
	}
}
