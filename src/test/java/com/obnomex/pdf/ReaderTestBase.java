/*
 * Shared steps for reader tests, using the idle and waitFor helpers inherited from AppTestBase.
 * openFromKiosk drives the main activity through paper choice, app id registration and a kiosk
 * download, and returns the intent that would start the reader. startReader builds the reader from
 * that intent, and frames, swipe and tap move time, drag and touch as a screen would. The reader's
 * document and instance are static, so closeReader runs before and after each test; one test's
 * open document then never changes how the next reader starts. runPageService plays the recorded
 * service starts into one PdfPPDService.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.newscope.epaper.waz.R;
import com.obnomex.AppTestBase;
import com.obnomex.mol.MOLApp;
import com.obnomex.mol.MainActivity;
import com.obnomex.mol.PdfActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.media.PageSource;
import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.uilib.QueCoverFlow;
import com.obnomex.util.download.DownloadItem;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

/**
 * The reader as a user reaches it: the app starts, the first paper is picked, the device is
 * registered to the print subscriber's app id of the server data (its subscription unlocks the
 * paper), an issue is downloaded in the kiosk and opened; the intent MOLActivity.showIssue sends
 * starts the reader. The window is drawn as on a screen (real drawing: views draw partly outside
 * the canvas).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ReaderTestBase extends AppTestBase {

	/** The print subscriber's app id in the server data (app.json "accounts"). */
	static final String SUBSCRIBER = "PA10020030";

	/**
	 * Closes a reader left open, as its close button does: its document is static (kept for the
	 * reader's own process), and a reader opening another file finds no document then.
	 */
	@Before
	@After
	public void closeReader() {
		// Does nothing when no reader was made or its document is already gone, so it can run
		// before the first test and after a test that closed its own reader.
		PdfReaderActivity reader = PdfReaderActivity.getInstance();
		if (reader != null && PdfReaderActivity.getDocument() != null) {
			reader.layoutCloseReader(null);
		}
	}

	/** Downloads the first kiosk issue that matches in the kiosk and returns the reader's intent. */
	protected static Intent openFromKiosk(Predicate<Issue> which) {
		MainActivity main = startMain();
		waitFor(() -> main.findViewById(R.id.chooseMainIssueList) != null, 20000);
		ListView papers = (ListView) main.findViewById(R.id.chooseMainIssueList);
		// The first paper in the list is picked; the next button then leaves the choice screen.
		papers.performItemClick(papers.getChildAt(0), 0, 0);
		main.findViewById(R.id.chooseMainIssueNextBtn).performClick();
		idle(300);
		main.showSettings();
		idle(300);
		main.findViewById(R.id.settingsAppIdBtn).performClick();
		((EditText) main.findViewById(R.id.settAppIdEdit)).setText(SUBSCRIBER);
		ShadowAlertDialog.reset();
		// Reset first so the wait below sees only the answer to this registration; ProgressDialog
		// is an AlertDialog subclass, so the progress shown meanwhile is skipped.
		main.findViewById(R.id.settAppIdRegisterButton).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 30000);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		main.showMainScreen();
		idle(500);

		// Issues are scanned from index 0; if none matches, get throws IndexOutOfBoundsException
		// at the end of the list instead of looping forever.
		List<Issue> issues = MOLApp.getInstance().getKioskIssues();
		int index = 0;
		while (!which.test(issues.get(index))) {
			index++;
		}
		Issue issue = issues.get(index);
		((QueCoverFlow) main.findViewById(R.id.kioskCoverFlow)).setCurrentItem(index, false);
		idle(300);
		// Made before the buy tap so no evZipDirReady event is missed; the wait needs both
		// download state 3 and at least one recorded event.
		Recorder ready = new Recorder("evZipDirReady");
		main.findViewById(R.id.kioskBuyBtn).performClick();
		waitFor(() -> App.createDownload(issue).getState() == 3 && !ready.data.isEmpty(), 60000);
		// A second tap on the same button, now that the issue is downloaded, opens it; the
		// reader's start is then taken from the activities main started.
		main.findViewById(R.id.kioskBuyBtn).performClick();
		idle(300);
		return nextStarted(main, PdfActivity.class);
	}

	/** The next activity the activity started with the given class (others are skipped). */
	protected static Intent nextStarted(Activity activity, Class<?> type) {
		// Pops recorded starts until one names the class; starts without a component are skipped.
		// Returns null once the list is used up, and popped intents are gone for later calls.
		Intent intent;
		do {
			intent = Shadows.shadowOf(activity).getNextStartedActivity();
		} while (intent != null && (intent.getComponent() == null
				|| !intent.getComponent().getClassName().equals(type.getName())));
		return intent;
	}

	/**
	 * Starts the reader with the intent and waits until its pages are laid out and drawn; the
	 * activities started before are forgotten (Robolectric keeps one list for the whole app).
	 */
	protected static <T extends PdfReaderActivity> T startReader(Class<T> type, Intent intent) {
		// The call in the condition removes one entry each time, so the loop body needs nothing;
		// afterwards the test sees only what the reader starts.
		while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// forget it
		}
		T reader = Robolectric.buildActivity(type, intent).setup().get();
		waitFor(() -> reader.pageAdapter != null, 20000);
		frames(reader, 200);
		return reader;
	}

	/**
	 * Lets time pass as on a screen: the clock moves on frame by frame and the window is drawn
	 * each frame (the pager's scrolling and the page views' tiles advance while they are drawn).
	 */
	protected static void frames(Activity activity, long ms) {
		View decor = activity.getWindow().getDecorView();
		// The decor may not be laid out yet, so each side is at least 1 pixel, because
		// createBitmap rejects a zero size.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// One 16 ms step per frame, with the clock moved before each draw: 200 ms gives 13 frames,
		// at t = 0, 16, ..., 192.
		for (long t = 0; t < ms; t += 16) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			decor.draw(canvas);
		}
	}

	/** Drags the pager by most of its width, to the next item (forward) or the previous one. */
	protected static void swipe(Activity activity, ViewPager pager, boolean forward) {
		pager.beginFakeDrag();
		for (int i = 0; i < 10; i++) {
			// Ten steps of 6% drag 60% of the width; a leftward, negative drag moves to the next
			// item.
			pager.fakeDragBy((forward ? -0.06f : 0.06f) * pager.getWidth());
		}
		pager.endFakeDrag();
		frames(activity, 800);
	}

	/** The page view of the item the reader shows. */
	protected static com.obnomex.pdf.engine.PdfView pageView(PdfReaderActivity reader) {
		return (com.obnomex.pdf.engine.PdfView) reader.pageAdapter.currentFragment.getView().findViewById(R.id.pdf_view);
	}

	/**
	 * Taps the middle of a page's media entry on the page view of a single-page item, as shown
	 * on the screen (drawn before and after). The view fits the page's width (the zoom mode the reader starts in) and centres it vertically.
	 */
	static void tap(PdfReaderActivity reader, PageSource source) {
		frames(reader, 50);
		View view = pageView(reader);
		PdfPage page = PdfReaderActivity.getDocument().getPage(source.getRawPageIndex());
		// Maps page units to view pixels with one scale, fitting the width: a page 595 wide in a
		// view 1190 wide gives 2. The top offset centres a page shorter than the view, and is 0
		// for a taller page, which then starts at the top.
		float scale = view.getWidth() / (float) page.getWidth();
		float top = Math.max(0, (view.getHeight() - page.getHeight() * scale) / 2);
		RectF bounds = source.getBounds();
		// The media bounds are in page units, so their centre is scaled and moved down by the same
		// offset.
		tap(view, bounds.centerX() * scale, top + bounds.centerY() * scale);
		frames(reader, 50);
	}

	/** A tap, confirmed as a single tap once the double-tap time has passed. */
	protected static void tap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Both events share one down time and the up comes 50 ms later, so the gesture reads as a
		// short tap at one point.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// 400 ms moves the clock past the double-tap wait, so the single tap is confirmed rather
		// than held for a second one.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** The first media entry of the raw page with the given media_type. */
	static PageSource source(int rawPage, String type) {
		// Only the first entry of the type counts; with none, the test fails with the type and the
		// raw page in the message.
		for (PageSource s : PdfReaderActivity.getAnnotations(rawPage)) {
			if (s.getMediaType().equals(type)) {
				return s;
			}
		}
		throw new AssertionError("no " + type + " on page " + rawPage);
	}

	/**
	 * Runs the page download service with the requests the app started (Robolectric records
	 * started services; one service instance takes them all, as on a device).
	 */
	static void runPageService() {
		// One created service takes every start, with start ids counting from 1; recorded starts
		// of other services are dropped while the list drains.
		ServiceController<PdfPPDService> service = Robolectric.buildService(PdfPPDService.class).create();
		Intent intent;
		int id = 1;
		while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(PdfPPDService.class.getName())) {
				service.withIntent(intent).startCommand(0, id++);
			}
		}
	}
}
