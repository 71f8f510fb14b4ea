/*
 * Opens a blank four-page PDF in the ad-showing test reader and checks that the ad page added
 * after the last page, when no ad is delivered, hides its banner yet keeps the full pager width.
 * The activity controller is driven through setup and then through pause, stop and destroy, so the
 * reader is torn down at the end.
 */
package com.obnomex.pdf;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.newscope.epaper.waz.R;
import com.obnomex.AppTestBase;
import com.obnomex.p4p.App;
import com.obnomex.pdftest.PdfSASTestReaderActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;

// native graphics, as the other tests that open a reader: the PDF library loads in one sandbox only
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdPageTest extends AppTestBase {

	@Test
	public void adPageAfterLastPageShowsPlaceholderWhenNoAdComes() throws IOException {
		startMain();
		File file = blankPdf(new File(App.getInstance().getFilesDir(), "ads.pdf"), 4);
		Intent intent = new PdfView(App.getInstance(), PdfSASTestReaderActivity.class, file).getIntent();
		ActivityController<PdfSASTestReaderActivity> controller = Robolectric.buildActivity(PdfSASTestReaderActivity.class, intent).setup();
		PdfSASTestReaderActivity reader = controller.get();
		// The document must be loaded before the ad page can be appended; each wait allows 10 s.
		waitFor(() -> reader.getPageCount() == 4, 10000);
		// the fourth page gets an ad page after it
		reader.viewPager.setCurrentItem(3, false);
		waitFor(() -> reader.getPageCount() == 5, 10000);
		reader.viewPager.setCurrentItem(4, false);
		idle(500);
		SASPageFragment ad = null;
		// The last SASPageFragment found is taken; if there is none, ad stays null and the next
		// line throws.
		for (Fragment f : reader.getSupportFragmentManager().getFragments()) {
			if (f instanceof SASPageFragment) {
				ad = (SASPageFragment) f;
			}
		}
		// no ad: the banner is hidden, the page keeps its place and size
		View banner = ad.getView().findViewById(R.id.sas_banner);
		assertEquals(View.INVISIBLE, banner.getVisibility());
		assertEquals(reader.viewPager.getWidth(), ad.getView().getWidth());
		controller.pause().stop().destroy();
	}
}
