/*
 * Follows one downloaded issue, not page by page and without media, through the reader. In
 * portrait each pager item holds one page; after a swipe, a rotation rebuilds the activity from
 * saved state while the static document stays open. Back then closes both the activity and the
 * document. A second test leaves a reader without closing it and checks that the reader, started
 * on another file, still opens that file.
 */
package com.obnomex.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.newscope.epaper.waz.R;
import com.obnomex.mol.PdfActivity;
import com.obnomex.pdf.engine.PdfDocument;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Reading a downloaded issue. */
public class ReadIssueTest extends ReaderTestBase {

	@Test
	public void readAnIssuePageByPageThenInSpreadsAndClose() {
		Intent intent = openFromKiosk(issue -> !issue.isPageByPage() && !issue.hasMediaFlag());
		int issueId = intent.getIntExtra("PDF_ISSUE_ID", -1);
		// The kiosk hands over a single PDF named after the issue id, unlike a split issue, which
		// opens as its folder.
		assertEquals(issueId + ".pdf", new File(intent.getStringExtra("PDF_FILE_PATH")).getName());

		ActivityController<PdfActivity> controller = Robolectric.buildActivity(PdfActivity.class, intent);
		PdfActivity reader = controller.setup().get();
		// pageAdapter being set marks the pages as ready; the test polls for up to 20 seconds
		// before drawing frames.
		waitFor(() -> reader.pageAdapter != null, 20000);
		frames(reader, 200);
		PdfDocument document = PdfReaderActivity.getDocument();
		assertEquals(intent.getStringExtra("PDF_FILE_PATH"), document.getPath());
		// portrait: one page per pager item
		int pages = document.getPageCount();
		// At least three pages are needed so that page 0 stays alone and pages 1 and 2 can form
		// the landscape spread checked below.
		assertTrue(pages >= 3);
		assertEquals(pages, reader.getPageCount());
		for (int i = 0; i < pages; i++) {
			assertArrayEquals(new int[] {i}, reader.getPageGroup(i).getPhysicalPages());
		}
		ViewPager pager = (ViewPager) reader.findViewById(R.id.pdf_view_pager);
		// swipe ends with 800 ms of drawn frames, so the pager has settled on item 1 when it is
		// checked.
		swipe(reader, pager, true);
		assertEquals(1, pager.getCurrentItem());
		assertArrayEquals(new int[] {1}, reader.getVisiblePhysicalPages());

		// turned to landscape: the reader is made anew on the open document, pages 2 and 3 form a
		// spread, and the page read stays in view
		Bundle state = new Bundle();
		// The state is saved before destroy so the new activity can restore the page read; destroy
		// does not close the static document.
		controller.pause().saveInstanceState(state).stop().destroy();
		RuntimeEnvironment.setQualifiers("+land");
		PdfActivity landscape = Robolectric.buildActivity(PdfActivity.class, intent).setup(state).get();
		frames(landscape, 200);
		assertEquals(document, PdfReaderActivity.getDocument());
		assertArrayEquals(new int[] {0}, landscape.getPageGroup(0).getPhysicalPages());
		assertArrayEquals(new int[] {1, 2}, landscape.getPageGroup(1).getPhysicalPages());
		// Portrait item 1 was raw page 1; in landscape it lies in the spread {1, 2}, which is
		// again item 1, so both of its pages count as visible.
		assertArrayEquals(new int[] {1, 2}, landscape.getVisiblePhysicalPages());
		assertEquals(1, ((ViewPager) landscape.findViewById(R.id.pdf_view_pager)).getCurrentItem());

		// back closes the reader and its document (the code asks no confirmation)
		ShadowDialog.reset();
		landscape.onBackPressed();
		assertTrue(landscape.isFinishing());
		assertNull(PdfReaderActivity.getDocument());
		// ShadowDialog was reset just before back, so any dialog found now would have come from
		// the back press.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void anotherFileOpensWhileTheLastDocumentIsStillHeld() throws Exception {
		Intent intent = openFromKiosk(issue -> !issue.isPageByPage() && !issue.hasMediaFlag());
		ActivityController<PdfActivity> controller = Robolectric.buildActivity(PdfActivity.class, intent);
		PdfActivity first = controller.setup().get();
		waitFor(() -> first.pageAdapter != null, 20000);
		// left without its close button: the process keeps the document
		controller.pause().stop().destroy();
		File path = new File(intent.getStringExtra("PDF_FILE_PATH"));
		File other = new File(path.getParentFile(), "other.pdf");
		// A copy of the same file under another name gives a different path with content known to
		// open.
		Files.copy(path.toPath(), other.toPath());

		PdfActivity reader = startReader(PdfActivity.class, new Intent(intent).putExtra("PDF_FILE_PATH", other.getPath()));
		// The reader must not finish on finding the earlier document still held, and must now hold
		// the document of the new path.
		assertFalse(reader.isFinishing());
		assertEquals(other.getPath(), PdfReaderActivity.getDocument().getPath());
	}
}
