/*
 * One access entry from the document check; without a document id it holds -1.
 */
package com.obnomex.p4p;

import java.util.Date;

public final class PdfDocumentEntry
{
	public int pdfDocumentId;
	public int days;
	public int pdfPlaceId;
	public String issueDate;
	public Date currentDate;

	public PdfDocumentEntry()
	{
		pdfDocumentId = -1;
	}
}
