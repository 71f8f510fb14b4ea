/*
 * Holds an issue directory, a part URL pattern and whether the issue is the one being read.
 * process hands all three to PdfPPDService once the page map exists. extract is what PpdWorker
 * calls for every part zip it downloads.
 */
package com.obnomex.pdf;

import com.obnomex.p4p.App;
import com.obnomex.util.FileUtil;

import java.io.File;

/**
 * Post-processor of a split issue's download: the download brings the first part (with
 * PagesMap.json); process then has PdfPPDService fetch the other parts from the URL pattern
 * ("%s" = 1-based part number). extract unpacks one part zip into the issue directory.
 */
public final class SplitZipExtractor
{
	private final File directory;
	private final String urlPattern;
	private final boolean isOpened;
	
	
	public SplitZipExtractor(String localPath, String urlPattern, boolean isOpened)
	{
		this.directory = new File(localPath);
		this.urlPattern = urlPattern;
		this.isOpened = isOpened;
	}
	
	
	public final File getDirectory()
	{
		return this.directory;
	}
	
	
	/**
	 * Called once the first part is downloaded and unpacked; false when the issue directory has no
	 * page map or no service could be started.
	 */
	public final boolean process()
	{
		// Returns false before touching the service when the page map file is missing or there is
		// no application instance.
		if(!new File(this.directory, "PagesMap.json").isFile() || App.getInstance() == null)
			return false;
		try
		{
			PdfPPDService.startPpd(App.getInstance(), this.directory, this.urlPattern, this.isOpened);
			return true;
		}
		catch(Throwable t)
		{
			// Any failure to start the service, including runtime errors, is reported as false
			// instead of being thrown.
			return false;
		}
	}
	
	
	/**
	 * Unpacks a part zip into the issue directory and deletes it.
	 */
	public final boolean extract(File zip)
	{
		return FileUtil.unzip(zip, this.directory, true);
	}
}
