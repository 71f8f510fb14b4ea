/*
 * Checks the app start against the local server through the evAppInitDone events, which a Recorder
 * collects as InitResult values, and through the app state. A normal start gives status 1 and
 * caches the price list. A start without network first shows the cache and ends with status 2. A
 * stopped server without cache gives -1 with the incompatible-version alert, and an unlisted name
 * gives -1000 with the connection-error alert.
 */
package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import com.obnomex.mol.MainActivity;
import com.newscope.epaper.waz.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class InitTest extends CoreTestBase {

	@Test
	public void startLoadsConfigFeedsAndCatalogFromTheServer() {
		Recorder done = new Recorder("evAppInitDone");
		startMain();
		waitFor(() -> !done.data.isEmpty(), 30000);
		InitResult state = (InitResult) done.data.get(0);
		assertEquals(1, state.getStatus());
		assertTrue(state.getPlacesJson().getGroups().size() >= 3);
		// the server's price list is kept for the next start
		assertTrue(App.getInstance().getCache().getText("prices.csv").contains("abo.tageszeitung.monat;19,99 €"));
	}

	@Test
	public void offlineStartServesTheCacheWithStatus2() {
		startMain();
		// the group count of the online start, which the offline result must match.
		int groups = App.getInstance().getState().getPlacesJson().getGroups().size();
		ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		// back from the background without network, the app is started again
		App.getInstance().invalidateState();
		// the recorder is made after the online start, so the two entries awaited are those of the
		// restart.
		Recorder done = new Recorder("evAppInitDone");
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> done.data.size() >= 2, 30000);
		InitResult early = (InitResult) done.data.get(0);
		InitResult last = (InitResult) done.data.get(1);
		// the cache is shown at once, then kept as the result of the start without network
		assertTrue(early.isOffline());
		assertEquals(2, last.getStatus());
		assertEquals(groups, last.getPlacesJson().getGroups().size());
	}

	@Test
	public void serverDownWithoutCacheGivesTheErrorResult() {
		Runnable restart = stopServer();
		try {
			// old alerts are cleared so that awaitAlert returns the one this start raises.
			clearAlerts();
			Robolectric.buildActivity(MainActivity.class).setup();
			waitFor(() -> App.getInstance().getState() != null, 30000);
			assertEquals(-1, App.getInstance().getState().getStatus());
			assertEquals(text(R.string.p4pengine_incompatible_version), awaitAlert());
		} finally {
			// the server is restarted even when an assertion fails, so later tests find it
			// running.
			restart.run();
		}
	}

	@Test
	public void appIdMissingFromTheConfigListIsAnError() {
		// a name the server's config list does not hold.
		AppConfig.instance.setDisplayName("NICHT-GELISTET");
		clearAlerts();
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> App.getInstance().getState() != null, 30000);
		assertEquals(-1000, App.getInstance().getState().getStatus());
		assertEquals(text(R.string.p4pengine_connection_error), awaitAlert());
	}
}
