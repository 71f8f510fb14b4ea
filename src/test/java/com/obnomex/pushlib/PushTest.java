/*
 * Tests push handling in the MainActivity app. deliver broadcasts an intent the way the push
 * service would, then builds and runs the GCMIntentService that the broadcast started. The results
 * are read from new init results, the notification manager's shadow and the push reports logged by
 * LocalServer. While the activity is in front, a message triggers a new init and posts no
 * notification; in the background it posts one; with push switched off in the settings it posts
 * nothing.
 */
package com.obnomex.pushlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.newscope.epaper.waz.R;
import com.obnomex.AppTestBase;
import com.obnomex.mol.GCMIntentService;
import com.obnomex.mol.MainActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.InitResult;
import com.obnomex.stubs.server.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public class PushTest extends AppTestBase {

	/** The monitor lives in statics, which end with the process in Android; the tests share one JVM. */
	@Before
	public void freshMonitor() throws ReflectiveOperationException {
		// getDeclaredField throws NoSuchFieldException if either name no longer matches a field,
		// and then every test fails during setup.
		for (String name : new String[] { "instance", "appContext" }) {
			Field f = GlobalAppMonitor.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Sends the intent as the push service does, a broadcast to the app, and runs the service start it caused. */
	private static void deliver(Intent intent) {
		String app = App.getInstance().getPackageName();
		// The package and the category both carry the app's package name, so the broadcast reaches
		// only this app's receiver.
		App.getInstance().sendBroadcast(intent.setPackage(app).addCategory(app));
		idle(100);
		Intent started;
		// Skips services started for other components. If no GCMIntentService start was recorded,
		// the queue runs empty and started.getComponent() throws a NullPointerException.
		do {
			started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (started.getComponent() == null || !started.getComponent().getClassName().equals(GCMIntentService.class.getName()));
		// Robolectric records service starts but does not run them, so the service is created here
		// and its start command is called with flags 0 and start id 1.
		Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
	}

	private static List<Notification> notifications() {
		NotificationManager nm = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		return Shadows.shadowOf(nm).getAllNotifications();
	}

	private static ActivityController<MainActivity> start() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Waits for the first init to give the app a state; the idle lets the UI settle before
		// anything is delivered.
		waitFor(() -> App.getInstance().getState() != null, 60000);
		idle(500);
		return main;
	}

	@Test
	public void pushRefreshesInFrontAndNotifiesInBackground() {
		ActivityController<MainActivity> main = start();
		InitResult before = App.getInstance().getState();
		Recorder done = new Recorder("evAppInitDone");
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE"));
		// The wait needs both conditions: the recorder saw the current state, and that state is
		// not the one from before, so only the init caused by the push ends it.
		waitFor(() -> done.data.contains(App.getInstance().getState()) && App.getInstance().getState() != before, 30000);
		assertTrue(notifications().isEmpty());

		// Pausing and stopping the activity puts the app in the background for the next delivery.
		main.pause().stop();
		idle(200);
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Heute neu"));
		waitFor(() -> !notifications().isEmpty(), 10000);
		Notification n = notifications().get(0);
		Context app = App.getInstance();
		assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Heute neu", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(MainActivity.class.getName(), Shadows.shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// a message without text shows the default one
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE"));
		String text = app.getString(R.string.push_default_msg_new_issue_available);
		// Reads index 0 again, so the wait passes once the first entry in the shadow's list has
		// the default text.
		waitFor(() -> text.equals(notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString()), 10000);
	}

	@Test
	public void pushSwitchedOffInSettingsIsReportedAndShowsNothing() {
		// a device with the push service
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		Shadows.shadowOf(App.getInstance().getPackageManager()).installPackage(gsf);
		ActivityController<MainActivity> main = start();
		// The nanoTime suffix makes the token unique, so pushReports ignores reports left by
		// earlier tests on the shared server.
		String token = "token-" + System.nanoTime();
		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		deliver(registration.putExtra("registration_id", token));
		waitFor(() -> pushReports(token).size() == 1, 10000);
		assertEquals("1", pushReports(token).get(0).get("enabled"));

		main.get().showSettings();
		idle(300);
		main.get().findViewById(R.id.settingsPushBtn).performClick();
		// Clicking the push button in the settings sends a second report for the same token, with
		// enabled set to "0".
		waitFor(() -> pushReports(token).size() == 2, 10000);
		assertEquals("0", pushReports(token).get(1).get("enabled"));

		main.pause().stop();
		idle(200);
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		deliver(message.putExtra("message", "Neue Ausgabe"));
		// A fixed wait is used because nothing is expected; a notification posted after this
		// second would not be caught.
		idle(1000);
		assertTrue(notifications().isEmpty());
	}

	private static List<Map<String, Object>> pushReports(String token) {
		List<Map<String, Object>> reports = LocalServer.get().reports("push");
		// Removes other tokens' reports from the returned list, leaving this token's reports in
		// the server's order.
		reports.removeIf(r -> !token.equals(r.get("token")));
		return reports;
	}
}
