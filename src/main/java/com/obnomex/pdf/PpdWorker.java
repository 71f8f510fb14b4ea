/*
 * Background thread that drains the service's request queue one request at a time. For each
 * request it reads the page map and checks which part PDFs already exist. It broadcasts that
 * state, then downloads and unpacks each missing part in page order, broadcasting again after
 * every part. Each broadcast uses an action derived from the directory and is limited to the app's
 * own package, so a receiver can tell issues apart.
 */
package com.obnomex.pdf;

import android.content.Intent;
import android.util.Log;

import com.obnomex.pdf.engine.DocumentParser;
import com.obnomex.util.FileUtil;

import java.io.File;

/**
 * The thread of PdfPPDService: takes one request after the other and fetches the missing one-page
 * parts of its document (part n from the URL template with n, as <dir>/<n-1>.zip, unpacked into the
 * directory), telling the reader after each part which pages are there.
 */
final class PpdWorker extends Thread
{
	final PdfPPDService service;
	
	
	PpdWorker(PdfPPDService service)
	{
		super("PpdWorker");
		this.service = service;
		// The worker starts itself as soon as it is built, so no separate start call is needed.
		start();
	}
	
	
	/**
	 * The part of a raw page, named after the directory: dir/dir.3.pdf for page 2.
	 */
	static File getPartFile(File directory, int pageIdx)
	{
		return new File(directory, directory.getName() + "." + (pageIdx + 1) + ".pdf");
	}
	
	
	@Override
	public final void run()
	{
		PpdRequest request;
		// A null request ends the loop and the thread. A request that throws is only logged, so
		// the next request still runs.
		while((request = this.service.takeNextRequest()) != null)
		{
			try
			{
				fetch(request);
			}
			catch(Throwable t)
			{
				Log.e(PdfPPDService.TAG, "Page download failed for " + request.directory, t);
			}
		}
	}
	
	
	private void fetch(PpdRequest request)
	{
		DocumentParser parser = PdfPPDService.openDocument(request.directory);
		// When there is no page map or it has zero pages, nothing is fetched and nothing is
		// broadcast.
		if(parser == null || parser.getPageCount() <= 0)
			return;
		boolean[] available = new boolean[parser.getPageCount()];
		for(int i = 0; i < available.length; i++)
			available[i] = getPartFile(request.directory, i).exists();
		// The first broadcast reports the parts already on disk before any download, so the reader
		// can show those at once.
		publish(request, available);
		
		SplitZipExtractor extractor = new SplitZipExtractor(request.directory.getAbsolutePath(), request.urlTemplate, false);
		for(int i = 0; i < available.length; i++)
		{
			if(available[i])
				continue;
			// Zip i is fetched from the template with i + 1 substituted as a string, so raw page 0
			// uses "1".
			File zip = PdfPPDService.getZipFile(request.directory, i);
			// A part that cannot be fetched ends the request, e.g. without network; the next start
			// of the reader tries again.
			if(!FileUtil.downloadFile(String.format(request.urlTemplate, Integer.toString(i + 1)), zip, true)
					|| !extractor.extract(zip))
			{
				// The partial or failed zip is removed, so the next attempt downloads it afresh.
				zip.delete();
				return;
			}
			// The flag is re-checked on disk rather than set to true, so it stays false if the zip
			// did not hold the expected part name.
			available[i] = getPartFile(request.directory, i).exists();
			publish(request, available);
		}
	}
	
	
	private void publish(PpdRequest request, boolean[] available)
	{
		Intent intent = new Intent(PdfPPDService.getPpdAction(this.service, request.directory));
		intent.setPackage(this.service.getPackageName());
		// A copy is sent so that later writes to the array in the loop cannot change the flags
		// already sent.
		intent.putExtra(PPDBroadcastReceiver.EXTRA_AVAILABLE, available.clone());
		this.service.sendBroadcast(intent);
	}
}
