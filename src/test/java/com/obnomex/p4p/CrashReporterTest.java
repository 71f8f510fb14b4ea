/*
 * Checks that the crash reporter's ExceptionHandler becomes the default uncaught exception handler
 * only when the settings' string holds an app id. After each test the JVM's original handler is
 * put back.
 */
package com.obnomex.p4p;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnomex.AppTestBase;
import com.obnomex.mol.AppStrings;
import com.obnomex.mol.MainActivity;

import net.hockeyapp.android.ExceptionHandler;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class CrashReporterTest extends AppTestBase {

	/**
	 * Read when the test instance is built, before any start in the test can replace it.
	 */
	private final Thread.UncaughtExceptionHandler jvmHandler = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
	}

	@Test
	public void crashReporterRegisteredAtStartOnlyWithAppIdInSettings() {
		startMain();
		assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);

		// settings that name the crash reporter's app id (resource string 1)
		AppStrings.strings.primaryText = "0123456789abcdef0123456789abcdef";
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
		// Lets the second activity's queued work run before restoreHandler resets the handler.
		idle(1000);
	}
}
