/*
 * Drives the radar screen of the main activity against the local test server: themes are added
 * through the new-theme dialog, listed with an unread badge, opened into their search results and
 * removed through the contextual action bar. The helpers read the UI and the server's request log,
 * and waitFor and idle hold each step until the asynchronous server replies have landed. A second
 * test checks that a saved theme and its badge show again on a fresh activity started after
 * Managers.forget().
 */
package com.obnomex.mol.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.AppTestBase;
import com.obnomex.mol.MOLApp;
import com.obnomex.mol.MainActivity;
import com.obnomex.mol.xmlfeatures.Article;
import com.obnomex.mol.xmlfeatures.Managers;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.stubs.server.LocalServer;
import com.newscope.epaper.waz.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

public class RadarTest extends AppTestBase {

	@Before
	public void drawerLearned() {
		// the user knows the drawer, so it does not open by itself (its slide never ends here)
		MOLApp.getPreferences().edit().putBoolean("navigation_drawer_learned", true).commit();
	}

	/** Fills the new-theme dialog and saves; returns the dialog. */
	private static RadarNewThemeDialog addTheme(MainActivity activity, String name, String words) {
		activity.findViewById(R.id.radar_button).performClick();
		// the dialog is looked up by its tag only after the looper has run, so the shown fragment
		// is in the manager.
		idle(300);
		RadarNewThemeDialog dialog = (RadarNewThemeDialog) activity.getFragmentManager().findFragmentByTag("dialog");
		View root = dialog.getView();
		((EditText) root.findViewById(R.id.radarDialogNameEditText)).setText(name);
		((EditText) root.findViewById(R.id.radarDialogSearchWordsEditText)).setText(words);
		// saving only sends the request; callers then wait for the dialog to leave on success or
		// for an alert on refusal.
		root.findViewById(R.id.radarDialogBtn).performClick();
		return dialog;
	}


	private static String badge(ListView list, int row) {
		TextView badge = (TextView) list.getChildAt(row).findViewById(R.id.radar_notification_text);
		// an empty string stands for a hidden badge, so callers can wait on isEmpty().
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
	}

	private static int addsSent() {
		int count = 0;
		// counts the add requests of this device's account; the first test sends its first theme
		// and the refused one, which gives 2.
		for (Map<String, String> r : LocalServer.get().requests("/xml/themes")) {
			if (DeviceSettings.getInstance().getAccountId().equals(r.get("appid")) && "add".equals(r.get("action"))) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void themeAddedListedWithItsUnreadArticlesRepeatedPhraseRefusedAndDeleted() {
		MainActivity activity = startMain();
		activity.showRadar();
		idle(300);
		assertTrue(activity.findViewById(R.id.radar_text).isShown());

		RadarNewThemeDialog dialog = addTheme(activity, "Verkehr", "Buslinie");
		// a dialog that is no longer added has closed after a successful save.
		waitFor(() -> !dialog.isAdded(), 20000);
		idle(300);
		ListView list = (ListView) activity.findViewById(R.id.radar_saved_theme_list);
		assertEquals(1, list.getCount());
		assertEquals("Verkehr", ((TextView) list.getChildAt(0).findViewById(R.id.radar_saved_theme_title)).getText().toString());
		// the badge shows the theme's one unread article.
		assertEquals("1", badge(list, 0));

		// the same phrase again: the server refuses it, the app says why
		RadarNewThemeDialog again = addTheme(activity, "Busse", "buslinie");
		// the refusal comes as an alert dialog over the theme dialog, which stays open.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 20000);
		assertEquals(activity.getString(R.string.radarNewThemeFailedToAddMessageAlreadyExists),
				Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals(2, addsSent());
		ShadowDialog.getLatestDialog().dismiss();
		// back closes the theme dialog left open after the refusal.
		activity.onBackPressed();
		idle(300);
		assertTrue(!again.isAdded());
		idle(300);

		// the theme's articles
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle(300);
		// the row click opens the search results, which hold the single article for the word.
		List<Article> articles = ((SearchResultFragment) activity.getCurrentFragment()).articles;
		assertEquals(1, articles.size());
		assertTrue(articles.get(0).getTitle().contains("Buslinie"));

		// deleted from the contextual action bar
		activity.onBackPressed();
		idle(300);
		RadarFragment radar = (RadarFragment) activity.getCurrentFragment();
		// the remove item starts the action mode in which rows can be checked.
		Shadows.shadowOf(activity).clickMenuItem(R.id.radarRemoveAction);
		radar.savedThemeList.setItemChecked(0, true);
		// a checked row whose view is made anew, as after scrolling back, shows its mark
		View row = radar.themeAdapter.getView(0, null, radar.savedThemeList);
		assertEquals(R.drawable.selection_filled, Shadows.shadowOf(((ThemeViewHolder) row.getTag()).selectMark.getDrawable()).getCreatedFromResId());
		radar.actionMode.getMenu().performIdentifierAction(R.id.libraryRemoveSelectedAction, 0);
		// the delete is done once the server has logged a del request.
		waitFor(() -> LocalServer.get().requests("/xml/themes").stream().anyMatch(r -> "del".equals(r.get("action"))), 20000);
		idle(300);
		// with no theme left, the empty-state text shows again.
		assertTrue(activity.findViewById(R.id.radar_text).isShown());
	}

	@Test
	public void themesAndTheirUnreadArticlesComeBackAfterARestart() {
		MainActivity activity = startMain();
		activity.showRadar();
		idle(300);
		RadarNewThemeDialog dialog = addTheme(activity, "Sport", "Derby");
		waitFor(() -> !dialog.isAdded(), 20000);

		Managers.forget();
		MainActivity second = startMain();
		second.showRadar();
		idle(300);
		ListView list = (ListView) second.findViewById(R.id.radar_saved_theme_list);
		// badge() reads row 0 only after the && has seen that the row exists.
		waitFor(() -> list.getChildCount() == 1 && !badge(list, 0).isEmpty(), 20000);
		assertEquals("Sport", ((TextView) list.getChildAt(0).findViewById(R.id.radar_saved_theme_title)).getText().toString());
		assertEquals("1", badge(list, 0));
	}
}
