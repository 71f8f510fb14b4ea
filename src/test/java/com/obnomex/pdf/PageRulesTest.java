/*
 * Checks how the page sizes in a split issue's page map become the reader's pager items. Each test
 * writes only PagesMap.json into a temporary folder, so documents open from the map alone, with no
 * part file present. The landscape test opens the reader on that folder twice: once pairing single
 * pages into spreads, and once with the landscape zoom flag, which shows every raw page alone. The
 * map test reads the same kind of folder through DocumentParser and SplitPdfDocument directly.
 */
package com.obnomex.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;

import com.newscope.epaper.waz.R;
import com.obnomex.pdf.engine.DocumentParser;
import com.obnomex.pdf.engine.FragmentPage;
import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.pdf.engine.SplitPdfDocument;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The rules the reader's pages rest on: spreads, logical and physical pages, the page map. */
public class PageRulesTest extends ReaderTestBase {

	/**
	 * A portrait page entry, higher than wide; an entry wider than tall, such as 1190.6 by 841.9,
	 * counts as a double page.
	 */
	private static final String A4 = "{\"width\":595.3,\"height\":841.9}";

	/** A split issue's folder with its page map only (no parts). */
	private static File splitFolder(String pagesMap) throws IOException {
		// A fresh temporary folder on each call, so the maps of different tests never share a
		// file.
		File folder = Files.createTempDirectory("4711").toFile();
		try (FileOutputStream out = new FileOutputStream(new File(folder, "PagesMap.json"))) {
			out.write(pagesMap.getBytes(StandardCharsets.UTF_8));
		}
		return folder;
	}

	private static PdfReaderActivity open(File folder, boolean landscape50zoom) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfReaderActivity.class);
		intent.putExtra("PDF_FILE_PATH", folder.getAbsolutePath());
		// Split issues carry a part URL template whose %s takes a page number as text, as the
		// split issue test fills it.
		intent.putExtra("ppdUrlTemplate", "http://127.0.0.1:9/4711.%s.zip");
		intent.putExtra("pdfLandscape50zoom", landscape50zoom);
		return startReader(PdfReaderActivity.class, intent);
	}

	/**
	 * Compares the pager items in order, and their count must match exactly: physical holds raw
	 * page indexes, logical holds the 0-based page numbers each item covers.
	 */
	private static void assertItems(PdfReaderActivity reader, int[][] physical, int[][] logical) {
		assertEquals(physical.length, reader.getPageCount());
		for (int i = 0; i < physical.length; i++) {
			FragmentPage item = reader.getPageGroup(i);
			assertArrayEquals(physical[i], item.getPhysicalPages());
			assertArrayEquals(logical[i], item.getLogicalPages());
		}
	}

	@Test
	public void landscapePairsSinglePagesBetweenTheFirstAndALoneDoublePage() throws IOException {
		// raw page 2 is a double page (wider than tall): it holds logical pages 2 and 3
		File folder = splitFolder("{\"pageCount\":6,\"pages\":[" + A4 + "," + A4 + ",{\"width\":1190.6,\"height\":841.9},"
				+ A4 + "," + A4 + "," + A4 + "]}");
		RuntimeEnvironment.setQualifiers("+land");
		PdfReaderActivity reader = open(folder, false);
		// Raw page 2 prints as numbers 3 and 4 because raw pages 0 and 1 took 1 and 2; every later
		// raw page shifts by one, so raw page 3 prints as 5.
		PdfPage wide = PdfReaderActivity.getDocument().getPage(2);
		assertArrayEquals(new int[] {3, 4}, wide.getPageNumbers());
		assertEquals("3-4", wide.getPageLabel());
		assertArrayEquals(new int[] {5}, PdfReaderActivity.getDocument().getPage(3).getPageNumbers());
		// Raw 0 stays alone as the first page, raw 1 stays alone because the next raw page is a
		// double page, raw 2 is its own item, raw 3 and 4 pair, and raw 5 is left over; the
		// logical indexes cover seven pages, 0 to 6.
		assertItems(reader, new int[][] {{0}, {1}, {2}, {3, 4}, {5}}, new int[][] {{0}, {1}, {2, 3}, {4, 5}, {6}});
		assertArrayEquals(new int[] {5, 6}, reader.getPageGroup(3).getLogicalPageNos());

		// logical pages find the item that holds them, so do raw pages
		ViewPager pager = (ViewPager) reader.findViewById(R.id.pdf_view_pager);
		// Logical 5 lies in the item holding logical {4, 5}, which is item 3; logical 3 lies in
		// the double page, item 2.
		assertTrue(reader.showLogicalPages(new int[] {5}, false));
		assertEquals(3, pager.getCurrentItem());
		assertTrue(reader.showLogicalPages(new int[] {3}, false));
		assertEquals(2, pager.getCurrentItem());
		// showPagesAt takes raw indexes: raw 4 is also in item 3.
		assertTrue(reader.showPagesAt(new int[] {4}, false));
		assertEquals(3, pager.getCurrentItem());
		// Logical 7 is past the last index, 6, so nothing matches, false comes back and the pager
		// stays on item 3.
		assertFalse(reader.showLogicalPages(new int[] {7}, false));
		assertEquals(3, pager.getCurrentItem());

		// the zoom mode of landscape shows every page alone
		reader = open(folder, true);
		assertItems(reader, new int[][] {{0}, {1}, {2}, {3}, {4}, {5}}, new int[][] {{0}, {1}, {2, 3}, {4}, {5}, {6}});
		// The document is static, so it is closed as the close button does; otherwise the next
		// reader would still find it open.
		reader.layoutCloseReader(null);
	}

	@Test
	public void pageMapOfASplitIssue() throws Exception {
		// A two-page map: one portrait page and one double page.
		File folder = splitFolder("{\"pageCount\":2,\"pages\":[" + A4 + ",{\"width\":1190.6,\"height\":841.9}]}");
		// the folder or the map itself, sizes in whole points
		for (File file : new File[] {folder, new File(folder, "PagesMap.json")}) {
			// Works from the folder or from the map file; fractional points round to the nearest
			// whole point: 595.3 to 595, 841.9 to 842, 1190.6 to 1191.
			DocumentParser map = new DocumentParser(file);
			assertEquals(2, map.getPageCount());
			assertEquals(new Rect(0, 0, 595, 842), map.getPage(0).getBounds());
			assertEquals(new Rect(0, 0, 1191, 842), map.getPage(1).getBounds());
		}
		SplitPdfDocument document = new SplitPdfDocument(folder);
		assertTrue(document.open());
		assertEquals(2, document.getPageCount());
		assertTrue(document.getPage(1).isWide());
		// no part on the device yet
		assertEquals(null, document.getPart(0));

		// a map that lists fewer pages than it counts, or none, opens no document
		assertFalse(new SplitPdfDocument(splitFolder("{\"pageCount\":3,\"pages\":[" + A4 + "]}")).open());
		assertFalse(new SplitPdfDocument(Files.createTempDirectory("4712").toFile()).open());
	}
}
