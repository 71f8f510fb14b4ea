/*
 * Listener for a page-load task on one product group. When the page arrives, it passes the group's
 * latest document and the loaded page payload to the app's registerProbeAbo, with false.
 */
package com.obnomex.pdftest;

import com.obnomex.p4p.PageInfo;
import com.obnomex.p4p.PageLoadListener;
import com.obnomex.p4p.ServiceResponse;
import com.obnomex.p4p.billing.ProductGroup;

final class ArticleDownloadCallback implements PageLoadListener {
	final PdfTestApp app;
	final ProductGroup pg;

	ArticleDownloadCallback(PdfTestApp app, ProductGroup pg) {
		this.app = app;
		this.pg = pg;
	}

	@Override
	public final void onPageLoaded(ServiceResponse<PageInfo> page) {
		this.app.registerProbeAbo(this.pg.getLatestDocument(), page.payload, false);
	}
}
