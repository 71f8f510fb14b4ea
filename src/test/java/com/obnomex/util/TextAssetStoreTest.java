/*
 * Checks TextAssetStore, which returns named texts. Before any init it returns the bundled asset,
 * and after the kiosk's init it returns the server's newer file, which the imprint menu shows in a
 * web view. It also checks that a stored text replaces the asset until it is removed, and that
 * isOutdated compares a given date with the stored one.
 */
package com.obnomex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.os.Looper;
import android.webkit.WebView;

import com.newscope.epaper.waz.R;
import com.obnomex.AppTestBase;
import com.obnomex.mol.MainActivity;
import com.obnomex.p4p.App;

import org.junit.Test;
import org.robolectric.Shadows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

public class TextAssetStoreTest extends AppTestBase {

	/** A text file as the store reads it: its lines, each ended by '\n'. */
	private static String lines(String path) throws Exception {
		// Rebuilds the file with '\n' after every line, so line endings match however the file
		// ends. For example, "a\r\nb" becomes "a\nb\n".
		StringBuilder sb = new StringBuilder();
		for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
			sb.append(line).append('\n');
		}
		return sb.toString();
	}

	@Test
	public void imprintMenuShowsTheServersNewerTextInsteadOfTheBundledOne() throws Exception {
		// Services start without an activity or init, so the store holds only the bundled text.
		App.get().initializeServices();
		TextAssetStore store = App.get().getCache();
		assertEquals(lines("src/main/assets/impressum.html"), store.getText("impressum.html"));
		MainActivity main = startMain();
		// The served file is compared byte for byte as UTF-8 and is not rebuilt line by line like
		// the asset.
		String served = new String(Files.readAllBytes(Paths.get("stubs/server/data/impressum.html")), StandardCharsets.UTF_8);
		assertEquals(served, store.getText("impressum.html"));

		main.findViewById(R.id.menuImpressumBtn).performClick();
		// Advances the main looper by 500 ms, so the click's dialog fragment is added and its web
		// view is loaded.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Fragment dialog = main.getFragmentManager().findFragmentByTag("dialog");
		WebView web = (WebView) dialog.getView().findViewById(R.id.infoWebView);
		assertEquals(served, Shadows.shadowOf(web).getLastLoadData().data);

		// the date the server gave is current; a later one is newer
		Date modified = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(App.get().getState().getMainJson().getImpressumModified());
		assertFalse(store.isOutdated("impressum.html", modified));
		// A date equal to the stored one is not outdated; one second later it is.
		assertTrue(store.isOutdated("impressum.html", new Date(modified.getTime() + 1000)));
	}

	@Test
	public void storedTextReplacesTheAssetUntilRemoved() throws Exception {
		App.get().initializeServices();
		TextAssetStore store = App.get().getCache();
		Date date = new Date(1700000000000L);
		store.storeText("privacy.html", "<p>neu</p>", date);
		assertEquals("<p>neu</p>", store.getText("privacy.html"));
		assertFalse(store.isOutdated("privacy.html", date));
		store.remove("privacy.html");
		// seeded again from the bundled asset, dated 1970: anything dated is newer
		assertEquals(lines("src/main/assets/privacy.html"), store.getText("privacy.html"));
		assertTrue(store.isOutdated("privacy.html", new Date(1000)));
		assertFalse(store.isOutdated("privacy.html", new Date(0)));
	}
}
