/*
 * Tests issue downloads. One test goes from the kiosk's buy button through download and unpacking
 * to opening the reader; another falls back through a list of mirror URLs; a third resumes a
 * broken body with a Range request and refuses a zip entry that would land outside the target.
 * Progress collects the task's callbacks, Recorders collect the zip-ready and error events, and
 * the waits poll the item's state or those records.
 */
package com.obnomex.util.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.newscope.epaper.waz.R;
import com.obnomex.AppTestBase;
import com.obnomex.mol.MOLApp;
import com.obnomex.mol.MainActivity;
import com.obnomex.mol.PdfActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.uilib.QueCoverFlow;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class IssueDownloadTest extends AppTestBase {

	/** Records what a download task reports. */
	static final class Progress implements ProgressListener, CompletionListener {
		final List<Integer> values = new ArrayList<Integer>();
		int failed, completed;

		@Override
		public void onProgress(DownloadTask task, int value, int max) {
			// Scales each report to thousandths of the total, so the final report, where value
			// equals max, reads 1000. For example, 512 of 1024 gives 500.
			values.add(value * 1000 / max);
		}

		@Override
		public void onFailed(DownloadTask task) {
			failed++;
		}

		@Override
		public void onDownloadComplete(DownloadTask task) {
			completed++;
		}
	}

	private static MainActivity startKiosk() {
		// After startMain, picking the first publication and pressing next opens the kiosk.
		MainActivity main = startMain();
		ListView groups = (ListView) main.findViewById(R.id.chooseMainIssueList);
		groups.performItemClick(groups.getChildAt(0), 0, 0);
		main.findViewById(R.id.chooseMainIssueNextBtn).performClick();
		idle(300);
		return main;
	}

	private static int firstFreeWholeIssue(List<Issue> issues) {
		for (int i = 0; i < issues.size(); i++) {
			// Returns the first issue that storage accepts and that is not downloaded page by
			// page; throws an AssertionError if there is none.
			if (App.get().getStorage().accepts(issues.get(i)) && !issues.get(i).isPageByPage()) return i;
		}
		throw new AssertionError("no free issue");
	}

	@Test
	public void kioskDownloadButtonFetchesUnpacksAndOpensAFreeIssue() {
		MainActivity main = startKiosk();
		List<Issue> issues = MOLApp.getInstance().getKioskIssues();
		int index = firstFreeWholeIssue(issues);
		Issue issue = issues.get(index);
		((QueCoverFlow) main.findViewById(R.id.kioskCoverFlow)).setCurrentItem(index, false);
		idle(200);
		// Created before the click, so the ready event cannot be missed.
		Recorder ready = new Recorder("evZipDirReady");
		main.findViewById(R.id.kioskBuyBtn).performClick();

		DownloadItem item = App.createDownload(issue);
		Progress progress = new Progress();
		// The listeners are attached after the click, so early reports may be missed; the checks
		// below need only the order of the values and the last one.
		item.getTask().addListener(progress);
		item.getTask().addCompletionListener(progress);
		waitFor(() -> item.getState() == 3, 60000);
		idle(300);

		assertTrue(ready.data.contains(item));
		assertTrue(new File(item.targetDir, issue.getIdString() + ".pdf").isFile());
		// Once unpacked, the PDF named after the issue id is in the target directory and the
		// downloaded zip is gone.
		assertFalse(item.getFile().exists());
		assertEquals(1, progress.completed);
		assertEquals(Integer.valueOf(1000), progress.values.get(progress.values.size() - 1));
		List<Integer> sorted = new ArrayList<Integer>(progress.values);
		Collections.sort(sorted);
		// Sorting a copy and comparing it with the original shows that progress never went
		// backwards.
		assertEquals(sorted, progress.values);
		// the awaited issue opens in the reader, and its cover now offers to open it
		Intent next = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(PdfActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(main.getString(R.string.kioskOpenButton), ((Button) main.findViewById(R.id.kioskBuyBtn)).getText().toString());
	}

	@Test
	public void aFailingUrlFallsBackToTheMirrorAndNoWorkingUrlIsAFailure() {
		startMain();
		List<Issue> issues = App.get().getState().getPlacesJson().getIssues();
		Issue issue = issues.get(firstFreeWholeIssue(issues));
		// Inserts "-missing" before ".zip", making a URL the server does not have.
		String missing = issue.getZipPath().replace(".zip", "-missing.zip");
		Recorder ready = new Recorder("evZipDirReady");
		Recorder error = new Recorder("evZipDirDlError");

		DownloadItem mirrored = DownloadManager.getInstance().createMirroredItem("mirrored",
				new String[] {missing, issue.getZipPath()}, "v1", 0);
		mirrored.start();
		waitFor(() -> !ready.data.isEmpty(), 60000);
		// The first URL fails, so the item ends up on the second one, which getUrl then returns.
		assertEquals(issue.getZipPath(), mirrored.getUrl());
		assertTrue(new File(mirrored.targetDir, issue.getIdString() + ".pdf").isFile());

		DownloadItem broken = DownloadManager.getInstance().createMirroredItem("broken",
				new String[] {missing, missing + "2"}, "v1", 0);
		Progress progress = new Progress();
		// The listener is attached before start, so the single failure callback is counted.
		broken.getTask(true).addListener(progress);
		broken.start();
		waitFor(() -> !error.data.isEmpty(), 60000);
		assertEquals(broken, error.data.get(0));
		assertEquals(1, progress.failed);
		// After every URL has failed, the item's state is back at 0.
		assertEquals(0, broken.getState());
	}

	private static byte[] zip(String... namesAndTexts) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// Takes pairs of name and text; an odd number of arguments throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
				zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
			}
		}
		return bytes.toByteArray();
	}

	@Test
	public void aBrokenBodyResumesWithRangeAndAnEntryOutsideTheTargetIsRefused() throws Exception {
		char[] text = new char[200000];
		Arrays.fill(text, 'x');
		byte[] whole = zip("issue.pdf", new String(text));
		// The second entry's name climbs one directory above the target.
		byte[] evil = zip("issue.pdf", "ok", "../evil.txt", "evil");
		App.get().initializeServices();
		List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
		// Port 0 lets the system pick a free port, which is read back for the base URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// the first reply breaks off after half of the body; a ranged request gets the rest
		server.createContext("/whole.zip", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			ranges.add(String.valueOf(range));
			// Keeps only the digits of the header, so "bytes=12345-" gives 12345; this works only
			// for open-ended ranges.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			// The first reply announces the full length but writes only half. With a 1000-byte zip
			// it promises 1000 and writes 500, and the resumed request with "bytes=500-" then gets
			// 206 and the remaining 500.
			ex.sendResponseHeaders(range == null ? 200 : 206, whole.length - from);
			OutputStream out = ex.getResponseBody();
			out.write(whole, from, range == null ? whole.length / 2 : whole.length - from);
			out.flush();
			ex.close();
		});
		server.createContext("/evil.zip", ex -> {
			ex.sendResponseHeaders(200, evil.length);
			ex.getResponseBody().write(evil);
			ex.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			Recorder ready = new Recorder("evZipDirReady");
			Recorder error = new Recorder("evZipDirDlError");
			DownloadItem item = DownloadManager.getInstance().createItem("resumed", base + "/whole.zip", "v1", whole.length);
			item.start();
			waitFor(() -> !ready.data.isEmpty() || !error.data.isEmpty(), 60000);
			// Exactly one ready event, for this item, and no error.
			assertEquals(Arrays.asList(item), ready.data);
			assertEquals("null", ranges.get(0));
			// The second request must resume from a nonzero offset with an open-ended range.
			assertTrue(ranges.get(1).matches("bytes=[1-9]\\d*-"));
			assertEquals(200000, new File(item.targetDir, "issue.pdf").length());

			DownloadItem refused = DownloadManager.getInstance().createItem("refused", base + "/evil.zip", "v1", 0);
			refused.start();
			waitFor(() -> !error.data.isEmpty(), 60000);
			assertEquals(refused, error.data.get(0));
			// "../evil.txt" would land in the target's parent directory; the file must not exist
			// there, and the target directory itself must be removed after the failure.
			assertFalse(new File(refused.targetDir.getParentFile(), "evil.txt").exists());
			assertFalse(refused.targetDir.exists());
		} finally {
			server.stop(0);
		}
	}
}
