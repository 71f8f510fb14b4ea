/*
 * Holds what the updater needs to refresh one product group's template: the group name, the
 * template zip's modification date and URL, and the local template file.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.billing.ProductGroup;
import com.obnomex.pdf.PdfConstants;

import java.io.File;
import java.util.Date;

final class AvHtmlTemplateEntry {
	
	final AvHtmlTemplateUpdater owner;
	String title;
	Date releaseDate;
	String url;
	File file;
	
	public AvHtmlTemplateEntry(AvHtmlTemplateUpdater anOwner, ProductGroup i) {
		this.owner = anOwner;
		this.title = i.getName();
		this.releaseDate = i.getTemplateZipModified();
		this.url  = i.getTemplateZipUrl();
		this.file = PdfConstants.templateFileFor(i.getId());
	}
}
