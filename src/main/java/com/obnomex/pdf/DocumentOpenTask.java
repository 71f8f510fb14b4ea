/*
 * Opens the document on a background thread, prepares the shared static state the reader needs,
 * then publishes the result on the UI thread. openDocument builds a split document for a directory
 * when a PPD URL template is set, or a core document for anything else. It then sets the
 * annotation source, the download source and the tile cache on PdfReaderActivity. onPostExecute
 * stores the document, or clears the shared sources on failure, before telling the activity and
 * clearing the load task.
 */
package com.obnomex.pdf;

import android.os.AsyncTask;

import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.cache.BitmapCache;
import com.obnomex.p4p.cache.EmptyPageGroup;
import com.obnomex.p4p.media.DirectoryProvider;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PdfDocument;
import com.obnomex.pdf.engine.SplitPdfDocument;

import java.io.File;

public final class DocumentOpenTask extends AsyncTask<File, Object, Boolean>
{
	final PdfReaderActivity activity;
	/**
	 * Written in the background and read in onPostExecute; AsyncTask makes the write visible on
	 * the UI thread.
	 */
	PdfDocument document = null;
	
	
	public DocumentOpenTask(PdfReaderActivity activity)
	{
		this.activity = activity;
	}
	
	
	private Boolean openDocument(File... files)
	{
		try
		{
			// Only the first file is used. An empty array throws here and ends as FALSE through
			// the catch.
			File target = files[0];
			PdfReaderActivity activity = this.activity;
			
			// A directory without a template falls to the core branch, which opens it by its
			// absolute path.
			if(target.isDirectory() && activity.getPpdUrlTemplate() != null)
			{
				PdfDocument candidate = new SplitPdfDocument(target);
				document = candidate.open()? candidate : null;
				if(document != null)
					PdfPPDService.startPpd(activity, activity.getPdfFile(), activity.getPpdUrlTemplate(), true);
			}
			else
			{
				PdfDocument candidate = new PDFCore(target.getAbsolutePath(), PdfConstants.coreConfig);
				document = candidate.open()? candidate : null;
			}
			
			if(document == null)
				return Boolean.FALSE;
			
			if(activity.hasMedia())
			{
				File file = document.getFile();
				DirectoryProvider.ensureDirectory(file.getParentFile());
				PdfReaderActivity.annotationSource = DirectoryProvider.openAnnotationSource(document.getFile());
			}

			if(!AppConfig.loggingEnabled)
			{
				// An existing download source, or a missing bookmarks prefix, is replaced by an
				// empty page group. With logging enabled the download source is left untouched.
				if(PdfReaderActivity.downloadSource == null && activity.getBookmarksPrefix() != null)
				{
					BitmapCache.initialize(activity.getBaseContext());
					PdfReaderActivity.downloadSource = BitmapCache.getInstance().loadGroup(activity.getBookmarksPrefix());
				}
				else
				{
					PdfReaderActivity.downloadSource = new EmptyPageGroup();
				}
			}
			
			PdfReaderActivity.tileCache = activity.createTileCache(document);
			
			return Boolean.TRUE;
		}
		catch(Throwable t)
		{
			return Boolean.FALSE;
		}
	}

	
	@Override
	protected Boolean doInBackground(File... aDocumentPaths)
	{
		return openDocument(aDocumentPaths);
	}
	
	
	@Override
	protected void onPostExecute(Boolean success)
	{
		if(success)
		{
			PdfReaderActivity.document = this.document;
		}
		else
		{
			PdfReaderActivity.document = null;
			PdfReaderActivity.annotationSource = null;
			PdfReaderActivity.downloadSource   = null;
		}
		this.activity.onDocumentLoaded(success);
		PdfReaderActivity.clearLoadTask(this.activity, null);
	}
}
