/*
 * Checks the auto download after start. The requests the app made to start AutoDownloadService are
 * fed by hand to a service built with Robolectric, one per product group. The test waits until the
 * latest accepted issue is downloaded and the service stopped itself. It then switches the setting
 * off and checks that a new start asks for nothing.
 */
package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.newscope.epaper.waz.R;
import com.obnomex.AppTestBase;
import com.obnomex.mol.MOLApp;
import com.obnomex.mol.MainActivity;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.billing.ProductGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

public class AutoDownloadTest extends AppTestBase {

	/** The next start of the auto download the app asked for (Robolectric only records them). */
	private static Intent nextRequest() {
		// Robolectric keeps started services in a queue. Intents for other services are skipped
		// until one for AutoDownloadService is found, or null when the queue is empty.
		Intent i;
		do {
			i = Shadows.shadowOf(App.getInstance()).getNextStartedService();
		} while (i != null && (i.getComponent() == null || !i.getComponent().getClassName().equals(AutoDownloadService.class.getName())));
		return i;
	}

	private static boolean downloaded(Issue doc) {
		// State 3 is the value these tests treat as a completed download.
		return App.createDownload(doc).getState() == 3;
	}

	@Test
	public void latestIssuesDownloadedAfterInitOnlyWithAutoDownloadOn() {
		MainActivity main = startMain();
		List<ProductGroup> groups = App.getInstance().getState().getPlacesJson().getGroups();
		// the service gets the requests as the system would start it
		ServiceController<AutoDownloadService> service = Robolectric.buildService(AutoDownloadService.class).create();
		int n = 0;
		for (Intent request; (request = nextRequest()) != null; ) {
			// Start ids count from 1 in the order the requests were queued, so n ends as the
			// number of requests.
			service.withIntent(request).startCommand(0, ++n);
		}
		assertEquals(groups.size(), n);
		// the latest issue the licence allows is fetched (a free one), an unpaid latest one is not
		Issue free = null, unpaid = null;
		for (ProductGroup g : groups) {
			Issue latest = g.getLatestDocument();
			// If several groups have an accepted latest issue, free holds the last one found.
			// unpaid is taken only from the group named Abendblatt.
			if (App.getInstance().getStorage().accepts(latest)) {
				free = latest;
			} else if (g.getName().equals("Abendblatt")) {
				unpaid = latest;
			}
		}
		assertNotNull(free);
		Issue wanted = free;
		waitFor(() -> downloaded(wanted) && Shadows.shadowOf(service.get()).isStoppedBySelf(), 60000);
		assertFalse(downloaded(unpaid));
		service.destroy();

		// switched off in the settings, the next start asks for nothing
		main.showSettings();
		idle(300);
		main.findViewById(R.id.settingsAutoDownloadPdfsBtn).performClick();
		assertFalse(MOLApp.isAutoDownloadPdfs());
		Robolectric.buildActivity(MainActivity.class).setup();
		idle(500);
		assertNull(nextRequest());
	}
}
