package com.obnomex.stubs.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.newscope.epaper.waz.R;
import com.obnomex.mol.MainActivity;
import com.obnomex.p4p.App;
import com.obnomex.pdftest.PdfTestApp;
import com.obnomex.pdftest.PdfTestMainActivity;
import com.obnomex.stubs.server.LocalServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app in Robolectric, its host (a stand-in for an Android device). It starts
 * the local server from stubs/, lets Robolectric create the Application from the manifest (MOLApp,
 * or PdfTestApp for the second program), launches the launcher activity, waits for the app's init
 * and prints the visible texts of the screen and saves a PNG of the window.
 * Arguments: [mol|pdftest] [screen: a MainActivity method show&lt;Screen&gt;, e.g. Library].
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static void main(String[] argv) throws Exception {
		// The test method runs in Robolectric's own class loader: the screen goes by a property.
		System.setProperty("start.screen", argv.length > 1 ? argv[1] : "");
		String method = argv.length > 0 && argv[0].equals("pdftest") ? "pdftest" : "mol";
		Result r = new JUnitCore().run(Request.method(Start.class, method));
		for (Failure f : r.getFailures()) {
			System.err.println(f.getTrace());
		}
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void mol() throws Exception {
		LocalServer.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForInit();
		String screen = System.getProperty("start.screen", "");
		if (!screen.isEmpty()) {
			// As a user must: the first paper of the newspaper choice, Next, then the screen.
			ListView papers = (ListView) activity.findViewById(R.id.chooseMainIssueList);
			if (papers != null && papers.isShown()) {
				papers.performItemClick(papers.getChildAt(0), 0, 0);
				activity.findViewById(R.id.chooseMainIssueNextBtn).performClick();
				idle(2000);
			}
			MainActivity.class.getMethod("show" + screen).invoke(activity);
			idle(2000);
		}
		show(activity, screen.isEmpty() ? "start" : screen);
	}

	@Test
	@org.robolectric.annotation.Config(application = PdfTestApp.class)
	public void pdftest() throws Exception {
		LocalServer.start();
		Activity activity = Robolectric.buildActivity(PdfTestMainActivity.class).setup().get();
		waitForInit();
		show(activity, "pdftest");
	}

	static void waitForInit() throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (App.getInstance().getState() == null && System.currentTimeMillis() < end) {
			idle(100);
		}
		idle(3000);
	}

	static void idle(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		do {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
	}

	static void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String file = System.getProperty("start.dir", "target") + "/screen-" + name + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== saved " + file);
	}

	static void printTexts(View v) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				printTexts(g.getChildAt(i));
			}
		}
	}
}
