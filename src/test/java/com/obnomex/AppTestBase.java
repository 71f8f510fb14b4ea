/*
 * Shared setup for the app's Robolectric tests. A local server is started once per class and its
 * address is passed to the app through a system property, and before each test the process-wide
 * singletons are reset by reflection. The helpers drive the main looper by hand: idle runs it in
 * short steps with real sleeps so worker threads can post to it, waitFor repeats that until a
 * condition holds, and startMain launches the main activity and waits for the app's state.
 * blankPdf writes a minimal valid PDF, and Recorder collects event values.
 */
package com.obnomex;

import android.os.Looper;

import com.obnomex.events.EventDispatcher;
import com.obnomex.events.EventListener;
import com.obnomex.events.Events;
import com.obnomex.mol.MainActivity;
import com.obnomex.mol.Tracker;
import com.obnomex.mol.xmlfeatures.Managers;
import com.obnomex.p4p.App;
import com.obnomex.pdftest.PdfTestApp;
import com.obnomex.stubs.server.LocalServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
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
		// Port 0 lets the server choose a free port, and baseUrl is read after start so it carries
		// that port.
		LocalServer.start(0);
		// Set in @BeforeClass, so the property is there before Robolectric creates the application
		// for the class's first test.
		System.setProperty("epaper.server", LocalServer.baseUrl());
	}

	/**
	 * Each test starts as a new process: what Android ends with the process lives here in statics of
	 * the one JVM that the tests share. The event bus (the screens of earlier tests, never destroyed,
	 * would still hear this test's events), the article features' singletons, the tracker's decision.
	 */
	@Before
	public void freshProcess() throws Exception {
		// The private static field is found by name; if it is renamed, getDeclaredField throws and
		// every test fails during setup.
		Field bus = EventDispatcher.class.getDeclaredField("instance");
		bus.setAccessible(true);
		bus.set(null, null);
		// PdfTestApp makes its bitmap cache in onCreate, which has run by now; MOLApp makes none
		if (!(RuntimeEnvironment.getApplication() instanceof PdfTestApp)) {
			forgetSingletons();
		}
	}

	/** Drops the article features' singletons and the tracker's decision, as a new process would. */
	protected static void forgetSingletons() {
		Managers.forget();
		try {
			for (String name : new String[] { "initialized", "enabled" }) {
				// setBoolean only works on primitive boolean fields; anything else throws and ends
				// as an AssertionError.
				Field f = Tracker.class.getDeclaredField(name);
				f.setAccessible(true);
				f.setBoolean(null, false);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Writes a PDF of blank A4 pages. */
	protected static File blankPdf(File file, int pages) throws IOException {
		// Page objects are numbered from 3 on, since 1 is the catalog and 2 the page tree; e.g. 2
		// pages give "3 0 R 4 0 R ".
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < pages; i++) {
			kids.append(3 + i).append(" 0 R ");
		}
		String[] objects = new String[2 + pages];
		objects[0] = "<< /Type /Catalog /Pages 2 0 R >>";
		// The MediaBox on the page tree is inherited by every page; 595x842 points is A4.
		objects[1] = "<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " /MediaBox [0 0 595 842] >>";
		for (int i = 0; i < pages; i++) {
			objects[2 + i] = "<< /Type /Page /Parent 2 0 R >>";
		}
		StringBuilder out = new StringBuilder("%PDF-1.4\n");
		// Every xref table starts with the free entry of object 0, so the count is the objects
		// plus one.
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			// The offset is taken before the object is appended, so it points at the object's
			// start. Each entry is exactly 20 bytes, and every character is one byte in
			// ISO-8859-1, so character counts equal byte offsets.
			xref.append(String.format("%010d 00000 n \n", out.length()));
			out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		// startxref must give the byte offset of the xref keyword.
		int start = out.length();
		out.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		try (FileOutputStream o = new FileOutputStream(file)) {
			o.write(out.toString().getBytes(StandardCharsets.ISO_8859_1));
		}
		return file;
	}

	/** Launches the launcher activity and waits until the app's init has posted its result. */
	protected static MainActivity startMain() {
		// setup takes the activity through create, start and resume and makes it visible.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> App.getInstance().getState() != null, 60000);
		idle(500);
		return controller.get();
	}

	/** Runs the main looper until the condition holds; fails after the timeout. */
	protected static void waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		// The condition is checked before any looper step, so one that already holds returns at
		// once.
		while (!condition.getAsBoolean()) {
			// The timeout is only checked after a failed check, so a condition that comes true in
			// the last step still passes.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle(50);
		}
	}

	/** Runs the main looper for a while, letting background threads post to it. */
	protected static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		// A do-while, so the looper runs at least once even for 0 ms.
		do {
			// Runs the tasks queued on the main looper; the sleep between runs gives real
			// background threads time to post more.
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
			// Passing a listener registers it, as EventBusTest shows; this is not a posting of a
			// value.
			Events.post(event, this);
		}

		@Override
		public boolean onEvent(String name, Object value) {
			data.add(value);
			// Returning true keeps the recorder registered for later postings.
			return true;
		}
	}
}
