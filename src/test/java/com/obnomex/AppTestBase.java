package com.obnomex;

import android.os.Looper;

import com.obnomex.events.EventListener;
import com.obnomex.events.Events;
import com.obnomex.mol.MainActivity;
import com.obnomex.p4p.App;
import com.obnomex.stubs.server.LocalServer;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as the program joins it: Robolectric creates MOLApp from the manifest, against the
 * local server (started on a free port before the app, which is moved to it by "epaper.server").
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@BeforeClass
	public static void startServer() {
		LocalServer.start(0);
		System.setProperty("epaper.server", LocalServer.baseUrl());
	}

	/** Launches the launcher activity and waits until the app's init has posted its result. */
	protected static MainActivity startMain() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> App.getInstance().getState() != null, 60000);
		idle(500);
		return controller.get();
	}

	/** Runs the main looper until the condition holds; fails after the timeout. */
	protected static void waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle(50);
		}
	}

	/** Runs the main looper for a while, letting background threads post to it. */
	protected static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Records the data of each posting of an event (the bus holds listeners weakly: keep this). */
	protected static final class Recorder implements EventListener {
		public final List<Object> data = new ArrayList<Object>();

		public Recorder(String event) {
			Events.post(event, this);
		}

		@Override
		public boolean onEvent(String name, Object value) {
			data.add(value);
			return true;
		}
	}
}
