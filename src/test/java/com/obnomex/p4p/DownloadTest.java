/*
 * Tests the issue download path through App. A free issue is downloaded, unpacked, archived and
 * reported to the server once, then removed by ArchiveDeleteTask. A download while the server is
 * stopped is neither completed nor reported. A page-by-page issue fetches its first part along
 * with the page map. Completion is seen as DownloadItem state 3, and events are caught with
 * Recorder.
 */
package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.billing.Issue;
import com.obnomex.stubs.server.LocalServer;
import com.obnomex.util.download.DownloadItem;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Downloading issues (as the kiosk's cover does) and deleting them (as the library does). */
public class DownloadTest extends CoreTestBase {

	private static List<Object> reportedIssues() {
		List<Object> ids = new ArrayList<Object>();
		// Collects the document ids of the downloads reports the server received. They are stored
		// as ints so that contains and frequency match the boxed 5003.
		for (Map<String, Object> r : LocalServer.get().reports("downloads")) {
			ids.add(((Number) r.get("document_id")).intValue());
		}
		return ids;
	}

	@Test
	public void downloadUnpacksAndReportsTheIssueAndDeleteRemovesIt() {
		startMain();
		// a free issue of the catalog (catalog.json)
		Issue issue = issue(5003);
		assertTrue(unlocked(issue));

		assertTrue(App.getInstance().downloadIssue(issue));
		DownloadItem item = App.createDownload(issue);
		// Both conditions are awaited together, so the archive and file checks below do not run
		// early.
		waitFor(() -> item.getState() == 3 && reportedIssues().contains(5003), 30000);
		assertNotNull(App.getInstance().getArchive().findTransaction(5003));
		assertTrue(new File(item.getLocalPath(), "5003.pdf").isFile());
		// the report is confirmed, so it is not sent again
		idle(500);
		assertTrue(App.getInstance().getArchive().getPendingEntries().isEmpty());
		// With no pending entries, sending reports returns false and the server still holds
		// exactly one report for 5003.
		assertFalse(App.getInstance().sendPdfDownloadReports(false));
		assertEquals(1, Collections.frequency(reportedIssues(), 5003));

		Recorder deleted = new Recorder("evArchivDeleteTaskDone");
		new ArchiveDeleteTask(Collections.singletonList(issue), null, false).execute((Void) null);
		waitFor(() -> !deleted.data.isEmpty(), 30000);
		assertNull(App.getInstance().getArchive().findTransaction(5003));
		// After deletion, a new DownloadItem for the issue reports state 0 and the unpacked PDF is
		// gone.
		assertEquals(0, App.createDownload(issue).getState());
		assertFalse(new File(item.getLocalPath(), "5003.pdf").exists());
	}

	@Test
	public void failedDownloadIsNeitherCompleteNorReported() {
		startMain();
		Issue issue = issue(5003);
		Recorder failed = new Recorder("evZipDirDlError");
		// The server is down for the whole download, so it can only end in the error event. It is
		// restarted before the assertions.
		Runnable restart = stopServer();
		try {
			App.getInstance().downloadIssue(issue);
			waitFor(() -> !failed.data.isEmpty(), 30000);
		} finally {
			restart.run();
		}
		assertFalse(App.createDownload(issue).getState() == 3);
		assertTrue(App.getInstance().getArchive().getPendingEntries().isEmpty());
		assertTrue(reportedIssues().isEmpty());
	}

	@Test
	public void splitIssueLoadsItsFirstPartWithThePageMap() {
		startMain();
		// registered to the print subscriber's app id (app.json), whose subscription opens the issue
		new CodeLookupTask("PA10020030", result -> { }).execute((Void) null);
		Issue issue = issue(5002);
		waitFor(() -> unlocked(issue), 30000);

		DownloadItem item = App.createDownload(issue);
		// The download URL of this split issue names its first part, ending in 5002.1.zip.
		assertTrue(item.getUrl().endsWith("5002.1.zip"));
		assertTrue(App.getInstance().downloadIssue(issue));
		waitFor(() -> item.getState() == 3, 30000);
		assertTrue(new File(item.getLocalPath(), "PagesMap.json").isFile());
		assertTrue(new File(item.getLocalPath(), "5002.1.pdf").isFile());
	}
}
