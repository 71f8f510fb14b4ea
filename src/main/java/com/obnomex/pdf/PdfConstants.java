/*
 * Keeps the reader's process-wide settings: static tile and cache sizes, the activity classes in a
 * singleton, and a JSON page map of the last page read per issue. trackPageView reloads the map
 * file, updates one entry and writes the whole map back. findPageIndex reads only the map in
 * memory. File paths depend on register() having set filesDirectory.
 */
package com.obnomex.pdf;

import android.content.Context;
import android.util.Log;

import com.obnomex.util.FileUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Settings of the PDF reader and the activities it launches. PdfActivityRegistry fills them when the
 * app builds its config, in every process of the app.
 */
public final class PdfConstants
{
	public static final String TAG = PdfConstants.class.getSimpleName();
	
	/** Edge length of a render tile in pixels. */
	public static final int TILE_SIZE = 256;
	
	/** Cache size passed to every PDFCore that is opened. */
	public static int coreConfig = 16;
	
	/** Upper limit of the secondary (thumbnail) cache in MB. */
	public static int cacheSizeMb = 32;
	
	private static final PdfConstants instance = new PdfConstants();
	
	/** Last page read per issue id, kept in the page map file. */
	private static JSONObject pageMap = new JSONObject();
	
	/**
	 * Null until register(); while it is null the page map lives only in memory.
	 */
	static File filesDirectory = null;
	
	/** The reader started by openPdf. */
	public Class<?> readerActivity = PdfReaderActivity.class;
	/** The page index (panorama) activity, null when none. */
	public Class<?> indexActivity = null;
	/** The article viewer, null when articles are not shown natively. */
	public Class<?> articleActivity = null;
	/** The HTML5 viewer, null when none. */
	public Class<?> htmlActivity = null;
	
	
	private PdfConstants()
	{
	}
	
	
	public static PdfConstants getInstance()
	{
		return instance;
	}
	
	
	public final Class<?> getPanoramaActivityClass()
	{
		return this.indexActivity;
	}
	
	
	/**
	 * Records the page shown of an issue as its last page read in the page map.
	 */
	public final synchronized void trackPageView(int issueId, int logicalPage)
	{
		try
		{
			// Reloading first keeps entries another process wrote since this one last read the
			// file.
			loadPageMap();
			pageMap.put(Integer.toString(issueId), logicalPage);
			File file = getPageMapFile();
			if(file != null)
			{
				// The whole map replaces the file's content each time.
				FileOutputStream out = new FileOutputStream(file);
				try
				{
					out.write(pageMap.toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
			}
		}
		catch(Throwable t)
		{
			// A write failure is only logged; the new entry still stays in the map in memory.
			Log.e(TAG, "Cannot save page map", t);
		}
	}
	
	
	/**
	 * Reads the page map file again, since the reader may have written it from its own process.
	 */
	public static synchronized void loadPageMap()
	{
		File file = getPageMapFile();
		// Without a file the map in memory stays as it is.
		if(file == null || !file.isFile())
			return;
		try
		{
			// The map is replaced only after the text parses, so bad content leaves the old map.
			pageMap = new JSONObject(FileUtil.readText(file));
		}
		catch(Throwable t)
		{
			Log.e(TAG, "Cannot read page map", t);
		}
	}
	
	
	/**
	 * The last page read of an issue plus the offset, -1 when none is stored.
	 */
	public static synchronized int findPageIndex(int issueId, int offset)
	{
		// For example, a stored 4 with offset 1 gives 5, and no entry gives -1 whatever the
		// offset. Call loadPageMap first to see another process's writes.
		int page = pageMap.optInt(Integer.toString(issueId), -1);
		return page < 0 ? -1 : page + offset;
	}
	
	
	private static File getPageMapFile()
	{
		return filesDirectory == null ? null : new File(filesDirectory, "pdfPageMap.json");
	}
	
	
	/**
	 * The app's article template (the global template archive is unpacked here).
	 */
	public static File getDefaultTemplateDirectory()
	{
		return new File(filesDirectory, "pdfav");
	}
	
	
	/**
	 * The article template of a product group.
	 */
	public static File templateFileFor(int rootId)
	{
		return new File(filesDirectory, "pdfav_" + rootId);
	}
	
	
	/**
	 * A launcher for the registered reader with the given PDF file or split directory.
	 */
	public static PdfView openPdf(Context context, File pdf)
	{
		// Uses the registered reader class, or PdfReaderActivity when register() has not run.
		return new PdfView(context, instance.readerActivity, pdf);
	}
}
