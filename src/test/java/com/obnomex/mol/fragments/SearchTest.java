/*
 * Tests of the search screen against the local stub server. A phrase is typed in, the search
 * button is clicked, and each test checks both the requests the server recorded and what
 * SearchResultFragment lists. The server's log keeps requests from earlier steps, so each test
 * counts them before acting and expects exactly one more afterwards. The tests cover the hit list
 * and opening an unlocked hit in PdfAvActivity, the paper and section filters in the sent request,
 * and empty or hitless phrases.
 */
package com.obnomex.mol.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.AppTestBase;
import com.obnomex.mol.MainActivity;
import com.obnomex.mol.PdfAvActivity;
import com.obnomex.mol.xmlfeatures.Article;
import com.obnomex.p4p.App;
import com.obnomex.p4p.billing.ProductGroup;
import com.obnomex.stubs.server.LocalServer;
import com.newscope.epaper.waz.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchTest extends AppTestBase {

	/**
	 * Starts the app, opens the search screen and fills in the words without sending them. The
	 * caller clicks the search button.
	 */
	private static MainActivity search(String words) {
		MainActivity activity = startMain();
		activity.showSearch();
		idle(300);
		((EditText) activity.findViewById(R.id.searchEditText)).setText(words);
		return activity;
	}

	/** The searches sent for the words so far. */
	private static List<Map<String, String>> searches(String words) {
		List<Map<String, String>> result = new ArrayList<>();
		// Takes every recorded request to the search path and keeps those whose phrase parameter
		// equals the words exactly.
		for (Map<String, String> r : LocalServer.get().requests("/xml/search")) {
			if (words.equals(r.get("phrase"))) {
				result.add(r);
			}
		}
		return result;
	}

	/** Picks the row with the text in the picker the button opens, then confirms it. */
	private static void pick(MainActivity activity, int button, String text) {
		activity.findViewById(button).performClick();
		// The picker is taken as the latest dialog right after the click, so the button must show
		// it at once.
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView rows = (ListView) dialog.findViewById(R.id.searchDialogListView);
		for (int i = 0; i < rows.getCount(); i++) {
			if (text.equals(rows.getItemAtPosition(i))) {
				// Only rows equal to the text are checked. If none matches, nothing new is checked
				// before Choose is clicked.
				rows.setItemChecked(i, true);
			}
		}
		dialog.findViewById(R.id.searchDialogChooseBtn).performClick();
	}

	@Test
	public void wordsListTheHitsAndAnUnlockedOneOpensInTheArticleView() throws Exception {
		MainActivity activity = search("Stadt");
		// Counted before the click so the check below holds whatever earlier tests sent.
		int sent = searches("Stadt").size();
		activity.findViewById(R.id.searchButton).performClick();
		waitFor(() -> activity.getCurrentFragment() instanceof SearchResultFragment, 20000);
		assertEquals(sent + 1, searches("Stadt").size());
		SearchResultFragment page = (SearchResultFragment) activity.getCurrentFragment();
		List<Article> hits = page.articles;
		// Bodies arrive after the list is shown, so the checks wait until every hit has one.
		waitFor(() -> hits.stream().allMatch(a -> a.getBody() != null), 20000);
		assertTrue(hits.size() > 1);
		// The counter label is the number of hits followed by " Treffer".
		assertEquals(hits.size() + " Treffer", ((TextView) activity.findViewById(R.id.search_result_number_text)).getText().toString());
		for (Article a : hits) {
			// Title and body together are lowercased, so the word must appear in one of them in
			// any case.
			assertTrue((a.getTitle() + a.getBody()).toLowerCase().contains("stadt"));
		}

		// a locked row (an issue not bought) opens nothing, an unlocked one the article view
		ListView list = (ListView) activity.findViewById(R.id.search_result_list);
		// locked ends up as the first locked row, and open as the first unlocked row after it. For
		// example, lock flags [no, yes, no, yes] give locked 1 and open 2.
		int locked = -1, open = -1;
		for (int i = 0; i < hits.size(); i++) {
			if (SearchResultFragment.isLocked(hits.get(i))) {
				locked = locked < 0 ? i : locked;
			} else if (locked >= 0 && open < 0) {
				open = i;
			}
		}
		list.performItemClick(null, locked, locked);
		// A tap on a locked row starts no activity.
		assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
		list.performItemClick(null, open, open);
		Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(PdfAvActivity.class.getName(), intent.getComponent().getClassName());
		// The file holds an int count followed by that many articles, each read back through
		// Article(DataInputStream). Only unlocked ones may appear, and the one at
		// pdfSelectedMediaIdx must be the tapped hit.
		try (DataInputStream in = new DataInputStream(new FileInputStream(intent.getStringExtra("CustomSetOfArticlesFilePath")))) {
			int count = in.readInt();
			int selected = intent.getIntExtra("pdfSelectedMediaIdx", -1);
			for (int i = 0; i < count; i++) {
				Article listed = new Article(in);
				assertFalse(SearchResultFragment.isLocked(listed));
				if (i == selected) {
					assertEquals(hits.get(open).getArticleId(), listed.getArticleId());
				}
			}
		}
		// the article view opens from that intent on the tapped article
		PdfAvActivity view = Robolectric.buildActivity(PdfAvActivity.class, intent).setup().get();
		idle(300);
		assertFalse(view.isFinishing());
		ViewPager pager = (ViewPager) view.findViewById(R.id.article_pager);
		String shown = null;
		for (Fragment f : view.getSupportFragmentManager().getFragments()) {
			// The shown page is the fragment whose index argument equals the pager's current item.
			// Its view is a WebView, and the last HTML loaded into it is checked.
			if (f.getArguments().getInt("fragmentIdxARG") == pager.getCurrentItem()) {
				shown = Shadows.shadowOf((WebView) f.getView()).getLastLoadDataWithBaseURL().data;
			}
		}
		// The title appears HTML-escaped in the page, and the body appears as it is.
		assertTrue(shown.contains(TextUtils.htmlEncode(hits.get(open).getTitle())));
		assertTrue(shown.contains(hits.get(open).getBody()));
	}

	@Test
	public void thePickedPaperAndSectionNarrowTheSearch() {
		MainActivity activity = search("Stadt");
		pick(activity, R.id.searchNewspaperSpinner, "Abendblatt");
		pick(activity, R.id.searchSectionSpinner, "Sport");
		int before = searches("Stadt").size();
		activity.findViewById(R.id.searchButton).performClick();
		waitFor(() -> activity.getCurrentFragment() instanceof SearchResultFragment, 20000);
		int paper = -1;
		// Finds the paper id by name. The last group with that name wins, and the id stays -1 if
		// none has it.
		for (ProductGroup g : App.getInstance().getState().getPlacesJson().getGroups()) {
			paper = g.getName().equals("Abendblatt") ? g.getId() : paper;
		}
		List<Map<String, String>> searches = searches("Stadt");
		assertEquals(before + 1, searches.size());
		// The new request sits at index before, since the list holds the requests in the order
		// they were sent.
		Map<String, String> sent = searches.get(before);
		assertEquals(Integer.toString(paper), sent.get("pdf_place_id"));
		assertEquals("Sport", sent.get("category"));
		List<Article> hits = ((SearchResultFragment) activity.getCurrentFragment()).articles;
		assertTrue(!hits.isEmpty());
		waitFor(() -> hits.stream().allMatch(a -> a.getBody() != null), 20000);
		for (Article a : hits) {
			// Every hit must belong to the picked paper's group and the picked section.
			assertEquals(paper, a.getIssue().getGroupId());
			assertEquals("Sport", a.getCategory());
		}
	}

	@Test
	public void anEmptyPhraseSendsNothingAndNoHitShowsTheMessage() {
		MainActivity activity = search("");
		EditText field = (EditText) activity.findViewById(R.id.searchEditText);
		int searches = LocalServer.get().requests("/xml/search").size();
		// the user typed into the field, so it holds the focus
		field.requestFocus();
		Shadows.shadowOf(activity).setCurrentFocus(field);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle(300);
		// An empty phrase sends no request, and the progress indicator never shows.
		assertEquals(searches, LocalServer.get().requests("/xml/search").size());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.searchProgress).getVisibility());

		field.setText("Zeppelinlandung");
		activity.findViewById(R.id.searchButton).performClick();
		// A phrase with no hits shows an alert instead of the result screen, and the search screen
		// stays current.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 20000);
		assertEquals(activity.getString(R.string.searchNoResults),
				Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertTrue(activity.getCurrentFragment() instanceof SearchFragment);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.searchProgress).getVisibility());
	}
}
