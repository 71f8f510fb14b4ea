/*
 * Base class of the core tests, on top of AppTestBase. It has helpers to click views and idle, to
 * wait for and read the app's alerts, to look up issues and their unlock state, and to read or
 * stop the local server. Alerts are tracked through ShadowAlertDialog's latest dialog, so
 * clearAlerts must come before the action whose answer awaitAlert should return.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;

import com.obnomex.AppTestBase;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.stubs.server.LocalServer;

import org.junit.Before;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the tests of the app's core jobs share: clicks, the alerts the app shows, the server's
 * record of this device.
 */
public abstract class CoreTestBase extends AppTestBase {

	/**
	 * A fresh server for each test: it keeps the app ids of devices, and the device id is the same
	 * in every test, so a later start would otherwise find this device known with another app id.
	 */
	@Before
	public void freshServer() {
		// Stopping and restarting on the same port gives each test a server without the device
		// records of earlier tests.
		stopServer().run();
	}

	/** Clicks the view of the activity (or of a dialog's view when given) and lets the app run. */
	protected static void click(View root, int id) {
		root.findViewById(id).performClick();
		// Idles 200 ms so the work the click started can run before the next step.
		idle(200);
	}

	protected static void click(Activity activity, int id) {
		click(activity.getWindow().getDecorView(), id);
	}

	/** Waits for an alert that is not a progress dialog and returns its message. */
	protected static String awaitAlert() {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Progress dialogs are AlertDialogs too. They are excluded so the helper returns the
			// app's answer rather than its wait indicator.
			return d != null && d.isShowing() && !(d instanceof ProgressDialog);
		}, 30000);
		return String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Forgets the alerts shown so far, so that awaitAlert waits for the next one. */
	protected static void clearAlerts() {
		ShadowAlertDialog.reset();
	}

	protected static String text(int resId) {
		return App.getInstance().getString(resId);
	}

	/** An issue of the catalog the app loaded. */
	protected static Issue issue(int id) {
		return App.getInstance().getState().getPlacesJson().getDocumentById(id);
	}

	protected static boolean unlocked(Issue issue) {
		return App.getInstance().getStorage().accepts(issue);
	}

	/** The app id the server holds for this device. */
	protected static String serverAppId() {
		return LocalServer.get().appIdOf(DeviceSettings.getInstance().getDeviceId());
	}

	/** Stops the server; the returned runnable starts it again on the same port. */
	protected static Runnable stopServer() {
		// The port is read while the server still runs, so the returned runnable can start the new
		// server where the app expects it.
		final int port = LocalServer.get().getPort();
		LocalServer.stop();
		return () -> LocalServer.start(port);
	}
}
