/*
 * Tests the first-start choice of the main paper: what the list holds, that Next stores the chosen
 * group, and that with a single paper no choice is needed. The helpers waitForChoice, choose and
 * kiosk from StartTestBase drive the screens. The second test changes the stored country and
 * reruns the background init, and it puts the country back in finally.
 */
package com.obnomex.mol.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.mol.MOLApp;
import com.obnomex.mol.MainActivity;
import com.obnomex.mol.MolBaseFragment;
import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.p4p.billing.ProductGroup;
import com.newscope.epaper.waz.R;

import org.junit.Test;

/** Choosing the main paper at the start. */
public class ChooseMainIssueTest extends StartTestBase {

	@Test
	public void nextStoresTheChosenPaperAndOpensItsKiosk() {
		MainActivity a = startMain();
		ListView list = waitForChoice(a);
		// the papers of the feed, supplements left out, the app's own paper first
		assertEquals(2, list.getCount());
		assertEquals("Tageszeitung", ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals("Tageszeitung + Abendblatt", ((TextView) list.getChildAt(1)).getText().toString());
		// The date label must show the state's current document release date in dateFormat.
		assertEquals(MolBaseFragment.dateFormat.format(App.getInstance().getState().getDocument().getReleaseDate()),
				((TextView) a.findViewById(R.id.chooseMainIssueDate)).getText().toString());
		// nothing chosen yet: Next waits for a row
		assertFalse(a.findViewById(R.id.chooseMainIssueNextBtn).isEnabled());

		choose(a, "Abendblatt");
		ProductGroup chosen = MOLApp.getInstance().getMainIssue();
		assertEquals("Abendblatt", chosen.getName());
		// The stored group id must be the chosen group's id, since the next start below goes by
		// it.
		assertEquals(chosen.getId(), MOLApp.getMainLocalIssueGroup());
		KioskFragment kiosk = kiosk(a);
		// The kiosk shows one cover per document of the chosen group.
		assertEquals(chosen.getDocuments().size(), kiosk.adapter.getCoverCount());
		assertEquals("Abendblatt", kiosk.titleText.getText().toString());

		// the next start goes straight to the kiosk of the stored paper
		MainActivity again = startMain();
		// The longer wait allows for the new start running its init again.
		waitFor(() -> again.getCurrentFragment() instanceof KioskFragment, 30000);
		assertEquals(chosen.getId(), MOLApp.getMainLocalIssueGroup());
	}

	@Test
	public void withOnePaperItIsPickedByItself() {
		MainActivity a = startMain();
		waitForChoice(a);
		// the Swiss catalog holds one paper (and its supplement): a new country drops the state,
		// the next init reads that catalog
		DeviceSettings.getInstance().putString(1, "ch");
		DeviceSettings.getInstance().save();
		try {
			// The init is rerun here, after the country change, and the fragment is expected to
			// switch to the kiosk on its own with exactly one paper listed.
			App.getInstance().startBackgroundInit(true);
			waitFor(() -> a.getCurrentFragment() instanceof KioskFragment, 30000);
			assertEquals(1, MOLApp.getInstance().getIssueList().size());
			assertEquals(MOLApp.getInstance().getIssueList().get(0).getId(), MOLApp.getMainLocalIssueGroup());
		} finally {
			DeviceSettings.getInstance().putString(1, "de");
			DeviceSettings.getInstance().save();
		}
	}
}
