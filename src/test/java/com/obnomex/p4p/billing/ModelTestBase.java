/*
 * Gives the billing and cache tests startApp and refresh, both of which block until an
 * evAppInitDone event carries an online InitResult. The Recorder is created before the init starts
 * so that an early event is not missed.
 */
package com.obnomex.p4p.billing;

import com.obnomex.AppTestBase;
import com.obnomex.p4p.App;
import com.obnomex.p4p.InitResult;

/**
 * Starts and refreshes the app until the init has posted its online result, so that no init is
 * left running into the next test (the app's state is set before the init has ended).
 */
public abstract class ModelTestBase extends AppTestBase {

	/** startMain, then the init's online result. */
	protected static InitResult startApp() {
		Recorder done = new Recorder("evAppInitDone");
		startMain();
		return awaitOnline(done, null);
	}

	/** The app's refresh (as a push or the return to the foreground starts it), until its new online state. */
	protected static InitResult refresh() {
		InitResult before = App.getInstance().getState();
		Recorder done = new Recorder("evAppInitDone");
		App.getInstance().startBackgroundInit(true);
		return awaitOnline(done, before);
	}

	private static InitResult awaitOnline(Recorder done, InitResult before) {
		waitFor(() -> {
			for (Object state : done.data) {
				// refresh passes the state from before its init, so a repost of that old state
				// does not count, and offline results never end the wait.
				if (state != before && !((InitResult) state).isOffline()) {
					return true;
				}
			}
			return false;
		}, 60000);
		return App.getInstance().getState();
	}
}
