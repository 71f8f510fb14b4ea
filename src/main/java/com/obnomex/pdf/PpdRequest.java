/*
 * Describes one queued fetch: the owning service, the issue directory and the part URL template.
 * Equality and hashing use only the directory, so a second request for the same issue matches the
 * first one.
 */
package com.obnomex.pdf;

import java.io.File;

/**
 * The pages of one split document to fetch; requests are equal for the same directory, and the
 * document open in the reader goes first.
 */
final class PpdRequest implements Comparable<PpdRequest>
{
	final PdfPPDService service;
	final File directory;
	final String urlTemplate;
	
	
	PpdRequest(PdfPPDService service, File directory, String urlTemplate)
	{
		this.service = service;
		this.directory = directory;
		this.urlTemplate = urlTemplate;
	}
	
	
	final boolean isOpened()
	{
		return this.directory.equals(this.service.openedDir);
	}
	
	
	@Override
	public final int compareTo(PpdRequest other)
	{
		// Ranks 0 for the opened directory and 1 for any other. Opened against unopened gives 0 -
		// 1 = -1, and two unopened requests compare as 0. The rank follows whichever directory is
		// open when the comparison runs.
		return (isOpened() ? 0 : 1) - (other.isOpened() ? 0 : 1);
	}
	
	
	@Override
	public final boolean equals(Object other)
	{
		return other instanceof PpdRequest && this.directory.equals(((PpdRequest)other).directory);
	}
	
	
	@Override
	public final int hashCode()
	{
		return this.directory.hashCode();
	}
}
