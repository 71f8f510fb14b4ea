package com.obnomex.util.thumb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.newscope.epaper.waz.R;
import com.obnomex.AppTestBase;
import com.obnomex.mol.MOLApp;
import com.obnomex.mol.MainActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.stubs.server.LocalServer;
import com.obnomex.uilib.QueCoverFlow;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.List;

public class CoverThumbTest extends AppTestBase {

	@Test
	public void kioskShowsTheSelectedCoverFromTheServerAndCachesItsFile() {
		MainActivity main = startMain();
		ListView groups = (ListView) main.findViewById(R.id.chooseMainIssueList);
		groups.performItemClick(groups.getChildAt(0), 0, 0);
		main.findViewById(R.id.chooseMainIssueNextBtn).performClick();
		idle(300);
		QueCoverFlow flow = (QueCoverFlow) main.findViewById(R.id.kioskCoverFlow);
		Issue issue = MOLApp.getInstance().getKioskIssues().get(flow.getCurrentItem());
		String url = issue.getCoverUrl(true);
		String tag = Long.toString(issue.getPdfUpdate().getTime());
		waitFor(() -> ThumbManager.getInstance().load(url, tag, null).getBitmap() != null, 30000);
		idle(300);

		Bitmap cover = ThumbManager.getInstance().load(url, tag, null).getBitmap();
		boolean shown = false;
		for (int i = 0; i < flow.getChildCount(); i++) {
			ImageView image = (ImageView) flow.getChildAt(i).findViewById(R.id.kioskCoverImg);
			shown |= image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() == cover;
		}
		assertTrue(shown);
		File file = ThumbManager.getInstance().getCacheFile(url);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), bounds);
		assertEquals(cover.getWidth(), bounds.outWidth);
		assertEquals(cover.getHeight(), bounds.outHeight);
	}

	/** Counts the thumbnails it was told of. */
	static final class Counter implements ThumbListener {
		int loaded;

		@Override
		public boolean onThumbLoaded(ThumbRequest request) {
			loaded++;
			return true;
		}
	}

	@Test
	public void largeImagesAreScaledAndReloadedFromTheFileUnlessUnreadableOrRetagged() throws Exception {
		// bytes that are no image decode to null, as on a device
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		startMain();
		List<Issue> issues = App.get().getState().getPlacesJson().getIssues();
		String url = issues.get(issues.size() - 1).getCoverUrl(false);
		String path = new URL(url).getPath();
		ThumbManager manager = ThumbManager.getInstance();
		int maxThumbSize = manager.maxThumbSize;
		manager.maxThumbSize = 60 * 80 * 4;
		try {
			Counter counter = new Counter();
			ThumbRequest request = manager.load(url, "1", counter);
			waitFor(() -> counter.loaded == 1, 30000);
			// the server's 120x160 image holds four times the pixels allowed
			assertEquals(60, request.getBitmap().getWidth());
			assertEquals(80, request.getBitmap().getHeight());
			File file = manager.getCacheFile(url);
			assertEquals(60, BitmapFactory.decodeFile(file.getPath()).getWidth());
			assertEquals(1, LocalServer.get().requests(path).size());

			// dropped from memory: read from the file
			request.setBitmap(null);
			manager.load(url, "1", counter);
			waitFor(() -> counter.loaded == 2, 30000);
			assertNotNull(request.getBitmap());
			assertEquals(1, LocalServer.get().requests(path).size());

			// a file that cannot be decoded is downloaded anew
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(new byte[] {1, 2, 3});
			}
			request.setBitmap(null);
			manager.load(url, "1", counter);
			waitFor(() -> counter.loaded == 3, 30000);
			assertEquals(2, LocalServer.get().requests(path).size());
			assertEquals(60, BitmapFactory.decodeFile(file.getPath()).getWidth());

			// a new tag (the issue was changed) downloads it again
			manager.load(url, "2", counter);
			waitFor(() -> counter.loaded == 4, 30000);
			assertEquals(3, LocalServer.get().requests(path).size());
		} finally {
			manager.maxThumbSize = maxThumbSize;
		}
	}
}
