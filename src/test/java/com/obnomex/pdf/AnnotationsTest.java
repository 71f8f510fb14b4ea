package com.obnomex.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.newscope.epaper.waz.R;
import com.obnomex.mol.PdfActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.billing.MergedIssue;
import com.obnomex.p4p.media.PageLinkObject;
import com.obnomex.p4p.media.PageSource;
import com.obnomex.p4p.media.RenderedArticle;
import com.obnomex.p4p.media.UrlObject;
import com.obnomex.pdf.engine.GalleryRect;
import com.obnomex.pdftest.PdfTestApp;
import com.obnomex.pdftest.PdfTestMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The media on the pages of an issue. */
public class AnnotationsTest extends ReaderTestBase {

	@Test
	public void pageMediaJumpOpenShareAndPageThroughGalleries() {
		Intent intent = openFromKiosk(issue -> issue.hasMediaFlag());
		PdfActivity reader = startReader(PdfActivity.class, intent);
		ViewPager pager = (ViewPager) reader.findViewById(R.id.pdf_view_pager);
		int last = PdfReaderActivity.getDocument().getPageCount() - 1;

		// a URL opens in the browser
		PageSource url = source(0, "url");
		tap(reader, url);
		Intent view = Shadows.shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(((UrlObject) url).getUrl(), view.getDataString());
		// this app registers no article viewer for pages: a tap on an article shows the overlay
		tap(reader, source(0, "article_json"));
		assertTrue(reader.isOverlayShown());
		assertNull(Shadows.shadowOf(reader).getNextStartedActivity());
		reader.hideOverlay();
		// a page link jumps to its (logical) page, here the last one
		PageSource link = source(0, "page_link");
		assertEquals(last, ((PageLinkObject) link).getTargetPage());
		tap(reader, link);
		frames(reader, 300);
		assertArrayEquals(new int[] {last}, ((PdfReaderActivity) reader).visibleLogicalPages);
		assertEquals(last, pager.getCurrentItem());

		// the page before holds an HTML5 piece, which opens as soon as the page shows
		swipe(reader, pager, false);
		Intent html = nextStarted(reader, PdfHTML5Activity.class);
		PageSource piece = source(last - 1, "html5");
		File file = new File(PdfReaderActivity.getAnnotationSource().getMediaDirectory(), piece.getJson().optString("file"));
		assertEquals(Uri.fromFile(file).toString(), html.getStringExtra("EXTRA_URI"));
		assertTrue(file.isFile());
		PdfHTML5Activity html5 = Robolectric.buildActivity(PdfHTML5Activity.class, html).setup().get();
		WebView web = (WebView) html5.findViewById(R.id.html5_web_view);
		assertEquals(html.getStringExtra("EXTRA_URI"), Shadows.shadowOf(web).getLastLoadedUrl());
		html5.onBackPressed();
		assertTrue(html5.isFinishing());
		// a tap on it opens it as well
		tap(reader, piece);
		assertEquals(html.getStringExtra("EXTRA_URI"), nextStarted(reader, PdfHTML5Activity.class).getStringExtra("EXTRA_URI"));

		// a share button offers the text to the apps that send text
		swipe(reader, pager, false);
		assertArrayEquals(new int[] {1}, reader.getVisiblePhysicalPages());
		PageSource share = source(1, "share");
		tap(reader, share);
		Intent chooser = Shadows.shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(share.getJson().optString("text"), send.getStringExtra(Intent.EXTRA_TEXT));

		// a gallery opens over the page; a swipe pages through its images, back closes it
		tap(reader, source(1, "gallery"));
		GalleryRect gallery = GalleryRect.getCurrent();
		assertTrue(gallery.isOverlay());
		assertEquals(0, gallery.getPageIndex());
		fling(pageView(reader), -1);
		assertEquals(1, gallery.getPageIndex());
		fling(pageView(reader), -1);
		fling(pageView(reader), -1);
		assertEquals(2, gallery.getPageIndex());
		fling(pageView(reader), 1);
		assertEquals(1, gallery.getPageIndex());
		reader.onBackPressed();
		assertFalse(reader.isFinishing());
		assertNull(GalleryRect.getCurrent());
	}

	/**
	 * The demo kiosk (the second program, com.obnomex.pdftest) registers the article viewer for
	 * pages: a tap on an article opens it with the page's articles.
	 */
	@Test
	@Config(application = PdfTestApp.class)
	public void anArticleOpensTheArticleViewWhereSwipeAndFontSizeWork() {
		PdfTestMainActivity kiosk = Robolectric.buildActivity(PdfTestMainActivity.class).setup().get();
		waitFor(() -> App.getInstance().getState() != null, 60000);
		idle(500);
		// the grid lists the issues as PageGridFragment merges them
		List<MergedIssue> issues = App.getInstance().getArchive().mergeIssues(App.getInstance().getState().getDocuments(), false, App.getInstance().getStorage());
		int position = 0;
		while (!issues.get(position).hasMediaFlag()) {
			position++;
		}
		Issue issue = issues.get(position);
		GridView grid = (GridView) kiosk.findViewById(com.obnomex.resources.Ids.page_grid);
		grid.setSelection(position);
		idle(100);
		grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
		waitFor(() -> App.createDownload(issue).getState() == 3, 60000);
		grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
		idle(300);
		PdfReaderActivity reader = startReader(PdfReaderActivity.class, nextStarted(kiosk, PdfReaderActivity.class));

		tap(reader, source(0, "article_json"));
		Intent intent = nextStarted(reader, PdfArticleViewActivity.class);
		ActivityController<PdfArticleViewActivity> controller = Robolectric.buildActivity(PdfArticleViewActivity.class, intent);
		PdfArticleViewActivity view = controller.setup().get();
		frames(view, 100);
		assertEquals(2, view.articles.size());
		assertEquals(view.getString(R.string.page_number_format, 1), ((TextView) view.findViewById(R.id.article_title)).getText().toString());
		assertTrue(shown(view).contains(((RenderedArticle) view.articles.get(0)).getContent().optString("title")));
		assertTrue(shown(view).contains("font-size: 130%"));
		assertFalse(view.currentFragment.webView.getSettings().getAllowUniversalAccessFromFileURLs());

		ViewPager pager = (ViewPager) view.findViewById(R.id.article_pager);
		swipe(view, pager, true);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(shown(view).contains(((RenderedArticle) view.articles.get(1)).getContent().optString("title")));
		assertFalse(((ViewGroup) view.findViewById(R.id.article_indicator_container)).getChildAt(1).isEnabled());

		button(view, R.string.pdf_article_font_larger).performClick();
		assertTrue(shown(view).contains("font-size: 160%"));
		button(view, R.string.pdf_article_back).performClick();
		assertTrue(view.isFinishing());
		controller.pause().stop().destroy();
		// the size chosen is kept for the next article
		view = Robolectric.buildActivity(PdfArticleViewActivity.class, intent).setup().get();
		frames(view, 100);
		assertTrue(shown(view).contains("font-size: 160%"));
		button(view, R.string.pdf_article_font_smaller).performClick();
		button(view, R.string.pdf_article_font_smaller).performClick();
		button(view, R.string.pdf_article_font_smaller).performClick();
		assertTrue(shown(view).contains("font-size: 100%"));
	}

	/** The page the article view's web view shows. */
	private static String shown(PdfArticleViewActivity view) {
		return Shadows.shadowOf(view.currentFragment.webView).getLastLoadDataWithBaseURL().data;
	}

	/** The button of the activity with the given text. */
	private static View button(android.app.Activity activity, int text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	/** A quick horizontal swipe over the middle of the view, to the left (-1) or right (1). */
	private static void fling(View view, int direction) {
		float y = view.getHeight() / 2f, x = view.getWidth() / 2f;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + direction * 20 * i, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + direction * 100, y, 0));
		frames((android.app.Activity) view.getContext(), 300);
	}
}
