/*
 * Tests the PDF reader's overlay through the real views of a reader opened from a kiosk issue. It
 * covers the thumbnail strip and its current-page mark, the cut tutorial animation and the
 * clipping it saves, and full-text search. It also covers page bookmarks that outlive a new
 * process, sharing the shown spread as JPEGs, and read flags from the bound bookmark service. Each
 * test picks an issue by its flags, opens it with the inherited openFromKiosk and startReader, and
 * moves the UI on with frames, idle and waitFor. The helpers at the end read a thumbnail's mark or
 * a drawable's resource, and send a search.
 */
package com.obnomex.mol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.newscope.epaper.waz.R;
import com.obnomex.mol.xmlfeatures.Managers;
import com.obnomex.mol.xmlfeatures.MerkzettelService;
import com.obnomex.mol.xmlfeatures.MerkzettellStub;
import com.obnomex.p4p.cache.BitmapCache;
import com.obnomex.p4p.cache.PageGroup;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.ReaderTestBase;
import com.obnomex.uilib.HorizontalListView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The reader's overlay over the page (PdfOverlayController), from an issue of the kiosk. */
public class OverlayTest extends ReaderTestBase {

	@Test
	public void overlayOpensAndClosesAndTheThumbnailStripMarksAndGoesToAPage() {
		// Any issue that is neither page by page nor flagged with media; the later tests use the
		// same filter to get the same kind of issue.
		Intent intent = openFromKiosk(issue -> !issue.isPageByPage() && !issue.hasMediaFlag());
		PdfActivity reader = startReader(PdfActivity.class, intent);
		View container = reader.findViewById(R.id.pdfReaderOverlayViewContainer);
		reader.findViewById(R.id.pdfReaderShowOverlayBtn).performClick();
		// Lets the opening run its frames before visibilities are read.
		frames(reader, 100);
		assertEquals(View.VISIBLE, container.getVisibility());
		assertTrue(reader.getActionBar().isShowing());
		// the issue came without a text index: no search is offered
		assertEquals(View.GONE, reader.findViewById(R.id.pdfToolbarSearchBtn).getVisibility());

		View thumbsBtn = reader.findViewById(R.id.pdfToolbarThumbsBtn);
		thumbsBtn.performClick();
		frames(reader, 200);
		ViewFlipper flipper = (ViewFlipper) reader.findViewById(R.id.pdfOverlayViewFlipper);
		assertEquals(View.VISIBLE, flipper.getVisibility());
		// Child 0 of the flipper is the thumbnail strip; search shows child 2.
		assertEquals(0, flipper.getDisplayedChild());
		HorizontalListView strip = (HorizontalListView) reader.findViewById(R.id.pdfOverlayThumbsListView);
		// One strip entry per page of the open document.
		assertEquals(PdfReaderActivity.getDocument().getPageCount(), strip.getAdapter().getCount());
		// Thumbnails are drawn in the background, so frames are advanced until the third child's
		// image is set, for up to 20 s.
		waitFor(() -> {
			frames(reader, 50);
			return ((ImageView) strip.getChildAt(2).findViewById(R.id.pdfOThumbSinglePageImage)).getDrawable() != null;
		}, 20000);
		// Labels use 1-based page numbers: child 2 shows page 3.
		assertEquals(reader.getString(R.string.page_number_format, 3), ((TextView) strip.getChildAt(2).findViewById(R.id.pdfOThumbPageNoTextView)).getText().toString());
		// The reader opened on page 0, so only the first thumbnail carries the mark.
		assertTrue(marked(strip, 0));
		assertFalse(marked(strip, 2));

		// a tap on a thumbnail shows that page and closes the strip, which then marks it
		tapOnScreen(reader, strip.getChildAt(2));
		// The tap went through the decor view like a real touch; physical page 2 is the third
		// page.
		assertArrayEquals(new int[] {2}, reader.getVisiblePhysicalPages());
		assertEquals(View.INVISIBLE, flipper.getVisibility());
		thumbsBtn.performClick();
		frames(reader, 200);
		assertTrue(marked(strip, 2));
		assertFalse(marked(strip, 0));
		thumbsBtn.performClick();
		// A second press of the same button closes the strip again.
		assertEquals(View.INVISIBLE, flipper.getVisibility());

		// Back first closes the overlay and does not finish the reader.
		reader.onBackPressed();
		frames(reader, 100);
		assertFalse(reader.isOverlayShown());
		assertEquals(View.GONE, container.getVisibility());
		assertFalse(reader.getActionBar().isShowing());
		assertFalse(reader.isFinishing());
	}

	@Test
	public void cutPlaysItsFramesThenTheDraggedClippingIsSaved() throws Exception {
		Intent intent = openFromKiosk(issue -> !issue.isPageByPage() && !issue.hasMediaFlag());
		PdfActivity reader = startReader(PdfActivity.class, intent);
		reader.findViewById(R.id.pdfReaderShowOverlayBtn).performClick();
		frames(reader, 100);
		// this app hides the sections list and the multimedia toggle
		assertEquals(View.GONE, reader.findViewById(R.id.pdfToolbarRessortBtn).getVisibility());
		assertEquals(View.GONE, reader.findViewById(R.id.pdfToolbarMultimediaBtn).getVisibility());

		// window animations off (the action bar's would move the clock past the first frames)
		ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
		reader.findViewById(R.id.pdfToolbarCutBtn).performClick();
		ImageView anim = (ImageView) reader.findViewById(R.id.pdfTutorialAnimImg);
		assertEquals(View.VISIBLE, anim.getVisibility());
		assertFalse(reader.getActionBar().isShowing());
		List<Integer> shown = new ArrayList<>();
		// At most 300 steps of 16 ms (4.8 s) while the image is visible. A frame's resource id is
		// recorded only when it changes, so a frame that lasts several steps counts once.
		for (int i = 0; i < 300 && anim.getVisibility() == View.VISIBLE; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			// 0 stands for no drawable and is never recorded.
			int frame = anim.getDrawable() == null ? 0 : Shadows.shadowOf(anim.getDrawable()).getCreatedFromResId();
			if (frame != 0 && (shown.isEmpty() || shown.get(shown.size() - 1) != frame)) {
				shown.add(frame);
			}
		}
		List<Integer> frames = new ArrayList<>();
		// The expected frames are the resources cut_anim01 to cut_anim15, looked up by name.
		for (int i = 1; i <= 15; i++) {
			frames.add(reader.getResources().getIdentifier(String.format("cut_anim%02d", i), "drawable", reader.getPackageName()));
		}
		// All 15 frames, each once and in order.
		assertEquals(frames, shown);
		assertEquals(View.INVISIBLE, anim.getVisibility());
		// When the animation ends, it hides itself and the overlay stays closed.
		assertFalse(reader.isOverlayShown());

		// then a drag over the page (as drawn) cuts that part out
		frames(reader, 100);
		View page = pageView(reader);
		// Clears earlier dialogs, so getLatestAlertDialog only sees those caused by this drag.
		ShadowAlertDialog.reset();
		long t = SystemClock.uptimeMillis();
		// A 200 ms drag from (50,100) to (250,300) in the page view's own coordinates.
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 250, 300, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 250, 300, 0));
		// "saving" while it is written, then "saved"
		String saved = reader.getString(R.string.thumbnail_saved);
		// Polls until the latest dialog shows the saved text; an earlier dialog does not end the
		// wait.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& saved.equals(String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 20000);
		// kept with the issue's bookmarks as a clipping, which bookmarks no page
		PageGroup group = BitmapCache.getInstance().loadGroup(reader.getBookmarksPrefix());
		// Exactly one item, the clipping.
		assertEquals(1, group.getItems().size());
		assertTrue(group.getItems().get(0).isTemporary());
		assertFalse(group.hasPage(0));
	}

	@Test
	public void searchListsTheHitsOfTheIssuesTextIndexAndATapGoesToThePage() {
		// A media-flagged issue, the kind this test expects to come with a text index.
		Intent intent = openFromKiosk(issue -> issue.hasMediaFlag());
		PdfActivity reader = startReader(PdfActivity.class, intent);
		reader.findViewById(R.id.pdfReaderShowOverlayBtn).performClick();
		frames(reader, 100);
		reader.findViewById(R.id.pdfToolbarSearchBtn).performClick();
		frames(reader, 100);
		EditText edit = (EditText) reader.findViewById(R.id.pdfSearchEdit);
		assertEquals(View.VISIBLE, edit.getVisibility());
		// Child 2 of the flipper is the search view.
		assertEquals(2, ((ViewFlipper) reader.findViewById(R.id.pdfOverlayViewFlipper)).getDisplayedChild());
		ListView list = (ListView) reader.findViewById(R.id.pdfSearchList);

		// the paper's name heads every page: one hit per page, in page order
		int pages = PdfReaderActivity.getDocument().getPageCount();
		search(reader, edit, "TAGESZEITUNG");
		assertEquals(pages, list.getAdapter().getCount());
		for (int i = 0; i < pages; i++) {
			// Item ids are page indexes, so hit i is page i.
			assertEquals(i, list.getAdapter().getItemId(i));
		}
		// A word that is not in the index gives an empty list.
		search(reader, edit, "Straßenbahn");
		assertEquals(0, list.getAdapter().getCount());
		// The lowercase query finds the capitalised word, so matching ignores case.
		search(reader, edit, "buslinie");
		assertEquals(1, list.getAdapter().getCount());
		String hit = ((TextView) list.getChildAt(0)).getText().toString();
		// The hit starts with the 1-based page and an ellipsis, followed by the context.
		assertTrue(hit, hit.startsWith("Seite 4: …") && hit.contains("Neue Buslinie zum Klinikum"));

		// Clicking the hit with id 3 shows physical page 3 (page 4 in the label) and closes the
		// overlay.
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		frames(reader, 300);
		assertArrayEquals(new int[] {3}, reader.getVisiblePhysicalPages());
		assertFalse(reader.isOverlayShown());
	}

	@Test
	public void pageBookmarksAreAddedShownOnTheThumbnailsKeptAcrossARestartAndRemoved() {
		Intent intent = openFromKiosk(issue -> !issue.isPageByPage() && !issue.hasMediaFlag());
		PdfActivity reader = startReader(PdfActivity.class, intent);
		reader.findViewById(R.id.pdfReaderShowOverlayBtn).performClick();
		frames(reader, 100);
		ImageView bookmark = (ImageView) reader.findViewById(R.id.pdfOverlayBookmarkBtn);
		// Compared by the resource id the drawable was created from.
		assertEquals(R.drawable.btn_pdf_bookmark_unchecked, drawable(bookmark));
		bookmark.performClick();
		// The first click only opens the add panel; the button in the panel sets the bookmark.
		assertEquals(View.VISIBLE, reader.findViewById(R.id.pdfOverlayBookmarkAddPanel).getVisibility());
		reader.findViewById(R.id.pdfOverlayBookmarkAddBtn).performClick();
		// Saving completes asynchronously, so the test waits until the icon shows the checked
		// state.
		waitFor(() -> drawable(bookmark) == R.drawable.btn_pdf_bookmark_checked, 20000);
		assertEquals(View.GONE, reader.findViewById(R.id.pdfOverlayBookmarkAddPanel).getVisibility());
		reader.findViewById(R.id.pdfToolbarThumbsBtn).performClick();
		frames(reader, 200);
		HorizontalListView strip = (HorizontalListView) reader.findViewById(R.id.pdfOverlayThumbsListView);
		// Page 0 shows the bookmark icon and page 1 does not.
		assertEquals(View.VISIBLE, strip.getChildAt(0).findViewById(R.id.pdfOThumbBookmark).getVisibility());
		assertEquals(View.INVISIBLE, strip.getChildAt(1).findViewById(R.id.pdfOThumbBookmark).getVisibility());

		// a new process reads it from the device
		reader.layoutCloseReader(null);
		// Closing the reader and forgetting the singletons leaves only what was written to
		// storage.
		Managers.forget();
		PdfActivity again = startReader(PdfActivity.class, intent);
		again.findViewById(R.id.pdfReaderShowOverlayBtn).performClick();
		again.findViewById(R.id.pdfToolbarThumbsBtn).performClick();
		frames(again, 200);
		HorizontalListView shown = (HorizontalListView) again.findViewById(R.id.pdfOverlayThumbsListView);
		assertEquals(View.VISIBLE, shown.getChildAt(0).findViewById(R.id.pdfOThumbBookmark).getVisibility());

		again.findViewById(R.id.pdfOverlayBookmarkBtn).performClick();
		// On a bookmarked page, the same button opens the remove panel instead.
		assertEquals(View.VISIBLE, again.findViewById(R.id.pdfOverlayBookmarkRemovePanel).getVisibility());
		again.findViewById(R.id.pdfOverlayBookmarkRemoveBtn).performClick();
		frames(again, 200);
		assertEquals(View.INVISIBLE, shown.getChildAt(0).findViewById(R.id.pdfOThumbBookmark).getVisibility());
		assertEquals(R.drawable.btn_pdf_bookmark_unchecked, drawable((ImageView) again.findViewById(R.id.pdfOverlayBookmarkBtn)));
		// Checks storage as well as the views.
		assertFalse(BitmapCache.getInstance().loadGroup(again.getBookmarksPrefix()).hasPage(0));
	}

	@Test
	public void theShownSpreadIsMarkedAndItsPagesAreSharedAsImages() {
		Intent intent = openFromKiosk(issue -> !issue.isPageByPage() && !issue.hasMediaFlag());
		// Landscape, so the reader shows pages side by side.
		RuntimeEnvironment.setQualifiers("+land");
		PdfActivity reader = startReader(PdfActivity.class, intent);
		// One forward swipe from the cover gives the spread of pages 1 and 2.
		swipe(reader, (ViewPager) reader.findViewById(R.id.pdf_view_pager), true);
		assertArrayEquals(new int[] {1, 2}, reader.getVisiblePhysicalPages());
		reader.findViewById(R.id.pdfReaderShowOverlayBtn).performClick();
		reader.findViewById(R.id.pdfToolbarThumbsBtn).performClick();
		frames(reader, 200);
		HorizontalListView strip = (HorizontalListView) reader.findViewById(R.id.pdfOverlayThumbsListView);
		// Both pages of the spread carry the mark; the cover does not.
		assertFalse(marked(strip, 0));
		assertTrue(marked(strip, 1));
		assertTrue(marked(strip, 2));

		reader.findViewById(R.id.pdfOverlayShareBtn).performClick();
		assertEquals(View.VISIBLE, reader.findViewById(R.id.pdfOverlaySharePanel).getVisibility());
		reader.findViewById(R.id.pdfOverlayShareConfirmBtn).performClick();
		// A one-element array, so the lambda can keep the intent it found.
		Intent[] chooser = new Intent[1];
		// The chooser may start only after later looper turns, so the test polls for it for up to
		// 30 s.
		waitFor(() -> (chooser[0] = Shadows.shadowOf(reader).getNextStartedActivity()) != null, 30000);
		assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
		Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		// The chooser wraps a single SEND_MULTIPLE that carries the images as a list of stream
		// URIs.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("image/jpeg", send.getType());
		List<Uri> images = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// named by their page numbers
		assertEquals(Arrays.asList("E-Paper_Seite_2.jpg", "E-Paper_Seite_3.jpg"),
				images.stream().map(Uri::getLastPathSegment).collect(Collectors.toList()));
		for (Uri image : images) {
			// each page of the spread fits the largest single page image
			BitmapFactory.Options size = new BitmapFactory.Options();
			// Reads only the header, for the type and size.
			size.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(image.getPath(), size);
			assertEquals("image/jpeg", size.outMimeType);
			// The height equals the pdf_size_c dimension exactly, and the width is at most
			// pdf_size_a.
			assertEquals(reader.getResources().getDimensionPixelSize(R.dimen.pdf_size_c), size.outHeight);
			assertTrue(size.outWidth <= reader.getResources().getDimensionPixelSize(R.dimen.pdf_size_a));
		}
	}

	@Test
	public void readFlagsComeFromTheBookmarkServiceAndAnOverviewLeftUnchosenKeepsThePage() throws Exception {
		Intent intent = openFromKiosk(issue -> issue.hasMediaFlag());
		// the service the reader binds to; the first article of the issue was read before
		Intent bind = new Intent(RuntimeEnvironment.getApplication(), MerkzettelService.class);
		// The real service is built by Robolectric, and its binder is what bindService calls for
		// this intent receive.
		IBinder binder = Robolectric.buildService(MerkzettelService.class).create().get().onBind(bind);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), binder);
		// media.json sits next to the issue's PDF: an array of pages, each an array of media
		// objects.
		File media = new File(new File(intent.getStringExtra("PDF_FILE_PATH")).getParentFile(), "media.json");
		JSONArray pages = new JSONArray(new String(Files.readAllBytes(media.toPath()), StandardCharsets.UTF_8));
		List<Integer> articles = new ArrayList<>();
		for (int p = 0; p < pages.length(); p++) {
			for (int i = 0; i < pages.getJSONArray(p).length(); i++) {
				// Only article_json entries count, and their ids are collected in page order.
				if (pages.getJSONArray(p).getJSONObject(i).getString("media_type").equals("article_json")) {
					articles.add(pages.getJSONArray(p).getJSONObject(i).getInt("article_id"));
				}
			}
		}
		// Marks the first media object of page 0 as read for this issue before the reader starts;
		// the loop below expects it to be the first article.
		assertTrue(MerkzettellStub.asInterface(binder).markRead(pages.getJSONArray(0).getJSONObject(0).toString(), intent.getIntExtra("PDF_ISSUE_ID", -1)));

		// A configuration with a smallest width of 600dp.
		RuntimeEnvironment.setQualifiers("+sw600dp");
		PdfActivity reader = startReader(PdfActivity.class, intent);
		// Flags arrive asynchronously from the service, so the test waits until every article has
		// one.
		waitFor(() -> reader.flaggedArticles.size() == articles.size(), 20000);
		for (int id : articles) {
			// Only the article marked as read is flagged true.
			assertEquals(id == articles.get(0), reader.flaggedArticles.get(id));
		}

		// the overview closed without a choice leaves the page as it was
		reader.findViewById(R.id.pdfReaderShowOverlayBtn).performClick();
		reader.findViewById(R.id.pdfToolbarOverviewBtn).performClick();
		// The overview was started for a result, so the test builds it from that intent itself.
		ShadowActivity.IntentForResult request = Shadows.shadowOf(reader).getNextStartedActivityForResult();
		assertNotNull(request);
		PdfOverviewActivity overview = Robolectric.buildActivity(PdfOverviewActivity.class, request.intent).setup().get();
		overview.onBackPressed();
		assertTrue(overview.isFinishing());
		// The overview's result code after back, with no choice made, is fed back to the reader
		// without data.
		Shadows.shadowOf(reader).receiveResult(request.intent, Shadows.shadowOf(overview).getResultCode(), null);
		frames(reader, 300);
		// The reader stays on page 0.
		assertArrayEquals(new int[] {0}, reader.getVisiblePhysicalPages());
	}

	/** Whether the thumbnail at the child position carries the current page's mark. */
	private static boolean marked(HorizontalListView strip, int child) {
		// The mark is a colour background, and transparent means unmarked; the cast throws if the
		// background is not a ColorDrawable.
		ColorDrawable mark = (ColorDrawable) strip.getChildAt(child).findViewById(R.id.pdfOThumbCurrMarkLayout).getBackground();
		return mark.getColor() != Color.TRANSPARENT;
	}

	/**
	 * The resource id a view's drawable was created from, for comparing against R.drawable
	 * constants.
	 */
	private static int drawable(ImageView view) {
		return Shadows.shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** Types the words and sends them with the keyboard's search key. */
	private static void search(PdfActivity reader, EditText edit, String words) {
		edit.setText(words);
		// Calls onEditorAction directly, as the keyboard's search key would, so the editor's
		// action listener runs.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		frames(reader, 200);
	}

	/** A tap where the view is on the screen, as the window receives it. */
	private static void tapOnScreen(PdfReaderActivity reader, View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		// The screen coordinates of the view's centre are sent to the decor view, so the touch
		// passes through the whole view hierarchy.
		tap(reader.getWindow().getDecorView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
		frames(reader, 300);
	}
}
