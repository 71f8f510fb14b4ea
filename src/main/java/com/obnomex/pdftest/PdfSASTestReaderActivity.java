package com.obnomex.pdftest;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.SASPageFragment;
import com.obnomex.pdf.engine.FragmentPage;
import com.obnomex.pdf.engine.PageFragment;

/**
 * Reader that shows each page in an SASPageFragment and fills the slot after page 3 when it is
 * empty.
 */
public class PdfSASTestReaderActivity extends PdfReaderActivity {

	@Override
	protected final PageFragment createGroupFragment(int page, FragmentPage fragmentPage) {
		return new SASPageFragment(page, fragmentPage, 35176, "TestSasFragment", 12167);
	}
	
	

	@Override
	protected final void onPagesChanged(int currentIndex, int[] newPages, int[] displayed) {
		
		// When page 3 is shown, the following slot gets the last displayed page unless it already holds a valid one
		
		if (newPages[0] == 3 || (newPages.length == 2 && newPages[1] == 3)){
			FragmentPage page = this.getPageGroup(currentIndex+1);
			if (page == null || page.isValid() == false){
				// Takes the last entry of displayed, so displayed must not be empty here.
				this.setPage(currentIndex+1, new FragmentPage(currentIndex+1,new int[]{displayed[displayed.length-1]},null));
				this.refreshPages();
			}
		}
	}
	
	
}
