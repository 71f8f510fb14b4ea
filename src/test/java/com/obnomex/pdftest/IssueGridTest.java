/*
 * Drives the test kiosk's issue grid in PdfTestMainActivity against the local server. It downloads
 * and opens an issue and reloads one republished on the server. A device registered to another app
 * id must get its purchases back, a long press offers the zoom dialog, and select mode deletes
 * downloaded issues. startKiosk, grid, singleFilePosition, download, tap, longPress, state and
 * backInTheApp come from PdfTestBase. Republishing changes the server's data, so the server is
 * stopped after the class.
 */
package com.obnomex.pdftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.newscope.epaper.waz.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.p4p.billing.BillingRecord;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.billing.ProductGroup;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.stubs.server.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class IssueGridTest extends PdfTestBase {

	/** An issue is republished here: the next class gets a server of its own. */
	@AfterClass
	public static void dropServer() {
		// The next class then starts a server of its own instead of seeing the republished issue.
		LocalServer.stop();
	}

	private static Intent nextStarted(PdfTestMainActivity a) {
		// The next recorded start of any class, or null when none is left.
		return Shadows.shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void tapDownloadsOpensInTheReaderAndLoadsAnUpdatedIssueAgain() {
		PdfTestMainActivity a = startKiosk();
		GridView grid = grid(a);
		// the grid holds the issues of all the server's publications
		int issues = 0;
		// Sums the documents of every product group in the places data; the grid must show one
		// cell for each.
		for (ProductGroup group : App.getInstance().getState().getPlacesJson().getGroups()) {
			issues += group.getDocuments().size();
		}
		assertEquals(issues, grid.getAdapter().getCount());

		// The first single-file issue, not yet downloaded: state 0 and the download label.
		int pos = singleFilePosition(a, 0);
		Issue issue = issueAt(a, pos);
		assertEquals(0, state(issue));
		assertEquals(text(R.string.pdftest_state_download), stateText(grid, pos));
		download(a, pos);
		assertEquals(text(R.string.pdftest_state_read), stateText(grid, pos));
		// Downloading alone must start nothing; only the tap that follows opens the reader.
		assertNull(nextStarted(a));

		// downloaded: a tap opens it in the reader
		tap(grid, pos);
		Intent reader = nextStarted(a);
		assertEquals(PdfReaderActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(issue.getIssueId(), reader.getIntExtra("PDF_ISSUE_ID", -1));
		assertTrue(new File(reader.getStringExtra("PDF_FILE_PATH")).isFile());

		// published anew: back in the app, the grid offers the update; a tap loads it again
		LocalServer.get().republish(issue.getIssueId());
		// backInTheApp lets the app take in the server's change, after which the cell shows the
		// update label.
		backInTheApp();
		assertEquals(text(R.string.pdftest_state_update), stateText(grid, pos));
		// With files held the reload cannot finish, so the state is not yet 3 and no reader start
		// is recorded; finally releases the files even when an assertion fails.
		LocalServer.get().holdFiles(true);
		try {
			tap(grid, pos);
			assertNotEquals(3, state(issue));
			assertNull(nextStarted(a));
		} finally {
			LocalServer.get().holdFiles(false);
		}
		// The reload is done when the state is back at 3; the short idle lets the grid redraw its
		// label.
		waitFor(() -> state(issue) == 3, 30000);
		idle(200);
		// updated: the cell offers reading it, and a tap opens it
		assertEquals(text(R.string.pdftest_state_read), stateText(grid, pos));
		tap(grid, pos);
		assertEquals(issue.getIssueId(), nextStarted(a).getIntExtra("PDF_ISSUE_ID", -1));
		Issue catalog = App.getInstance().getState().getPlacesJson().getDocumentById(issue.getIssueId());
		// After the reload, the archive's stored update for the issue must equal the catalog's.
		assertEquals(catalog.getPdfUpdate(), App.getInstance().getArchive().findTransaction(issue.getIssueId()).getPdfUpdate());
	}

	@Test
	public void deviceMovedToAnotherAppIdGetsItsPurchasesBackInTheApp() throws Exception {
		PdfTestMainActivity a = startKiosk();
		idle(500);
		// The account id before, so the test can show below that the app took a new one.
		String before = DeviceSettings.getInstance().getAccountId();
		// the reader registers this device to the app id of their print subscription elsewhere
		String account = LocalServer.get().accountIds().get(0);
		// Sent straight to the server, not through the app; the app learns of it only when it
		// comes back.
		HttpURLConnection register = (HttpURLConnection) new URL(LocalServer.baseUrl() + "/p4p/device/register?udid="
				+ DeviceSettings.getInstance().getDeviceId() + "&appid=" + account).openConnection();
		// Basic authentication: user:password from the configured settings, encoded in Base64.
		register.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
				(AppSettings.current.authUser + ":" + AppSettings.current.authPassword).getBytes(StandardCharsets.UTF_8)));
		// The answer is a JSON array; the first payment of its first object names the product
		// bought under that app id.
		JSONObject answer = new JSONArray(new String(register.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject(0);
		String bought = answer.getJSONArray("payments").getJSONObject(0).getJSONObject("product").getString("productId");

		// back in the app: the new app id is taken, its purchases synced, and the grid gets the state
		Object grid = grid(a).getAdapter();
		// The old adapter is kept above; backInTheApp's result must have status 1, and afterwards
		// the app holds the registered account id.
		assertEquals(1, backInTheApp().getStatus());
		assertNotEquals(before, DeviceSettings.getInstance().getAccountId());
		assertEquals(account, DeviceSettings.getInstance().getAccountId());
		boolean synced = false;
		// Any stored billing record with the bought product id counts as synced.
		for (BillingRecord r : App.getInstance().getStorage().getEntries()) {
			synced |= bought.equals(r.getProductId());
		}
		assertTrue(synced);
		// A different adapter instance shows that the grid was rebuilt with the new state.
		assertNotSame(grid, grid(a).getAdapter());
	}

	@Test
	public void longPressOffersTheZoomOptionsAndOpensWithTheChosenOnes() {
		PdfTestMainActivity a = startKiosk();
		GridView grid = grid(a);
		int pos = singleFilePosition(a, 0);
		Issue issue = issueAt(a, pos);
		// not downloaded: the press is left to the click, no dialog
		ShadowAlertDialog.reset();
		// Before the download the long press returns false, leaving it to the click, and since the
		// reset no dialog has appeared.
		assertFalse(longPress(grid, pos));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		download(a, pos);
		assertTrue(longPress(grid, pos));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// the options start from the publication's defaults
		boolean portrait = issue.getCatalog().getProperties().isPortraitZoom();
		boolean landscape = issue.getCatalog().getProperties().isLandscapeZoom();
		assertEquals(portrait, dialog.getListView().isItemChecked(0));
		assertEquals(landscape, dialog.getListView().isItemChecked(1));
		// Clicking item 1 flips only the landscape choice, so the reader gets portrait unchanged
		// and landscape inverted; the getBooleanExtra defaults below are the opposite values, so a
		// missing extra fails.
		Shadows.shadowOf(dialog).clickOnItem(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		Intent reader = nextStarted(a);
		assertEquals(issue.getIssueId(), reader.getIntExtra("PDF_ISSUE_ID", -1));
		assertEquals(portrait, reader.getBooleanExtra("pdfPortrait50zoom", !portrait));
		assertEquals(!landscape, reader.getBooleanExtra("pdfLandscape50zoom", landscape));
	}

	@Test
	public void deleteModeDeletesTheSelectedDownloadedIssues() {
		PdfTestMainActivity a = startKiosk();
		GridView grid = grid(a);
		int pos = singleFilePosition(a, 0);
		int keptPos = singleFilePosition(a, 1);
		// Three different single-file issues: one to delete, one to keep downloaded, one never
		// downloaded.
		int notLoaded = singleFilePosition(a, 2);
		Issue deleted = download(a, pos);
		Issue kept = download(a, keptPos);
		View select = a.findViewById(R.id.select_button);
		View delete = a.findViewById(R.id.delete_button);
		View cancel = a.findViewById(R.id.cancel_button);

		// Select mode swaps the select button for delete and cancel.
		select.performClick();
		assertEquals(View.GONE, select.getVisibility());
		assertEquals(View.VISIBLE, delete.getVisibility());
		assertEquals(View.VISIBLE, cancel.getVisibility());
		// only downloaded issues can be picked; delete waits for the first pick
		tap(grid, notLoaded);
		assertFalse(delete.isEnabled());
		tap(grid, pos);
		assertTrue(delete.isEnabled());
		// a long press does nothing in this mode, and a tap opens nothing
		assertFalse(longPress(grid, pos));
		assertNull(nextStarted(a));

		// Delete asks for confirmation first; its positive button starts the deletion.
		delete.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.delete_confirm), String.valueOf(Shadows.shadowOf(confirm).getMessage()));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deletion is done once the state is back at 0; then the download folder is empty and the
		// archive holds no transaction for the issue, while the kept issue stays at 3.
		waitFor(() -> state(deleted) == 0, 30000);
		idle(300);
		assertEquals(0, App.createDownload(deleted).listFiles().length);
		assertNull(App.getInstance().getArchive().findTransaction(deleted.getIssueId()));
		assertEquals(3, state(kept));
		// back in the normal mode, the grid offers the deleted issue for download again
		assertEquals(View.VISIBLE, select.getVisibility());
		assertEquals(View.GONE, delete.getVisibility());
		assertEquals(text(R.string.pdftest_state_download), stateText(grid, pos));
	}
}
