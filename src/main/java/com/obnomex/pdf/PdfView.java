/*
 * Wraps an Intent aimed at a reader activity class. The constructor stores the document's absolute
 * path, each setter adds or removes one extra, and open starts the activity with them. Extras must
 * be set before open, since the intent is sent as it stands then; getIntent returns this same
 * Intent.
 */
package com.obnomex.pdf;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obnomex.p4p.billing.Issue;

import java.io.File;

/**
 * Builds the intent that opens a document in the reader (not the page view of the engine); every
 * setter puts one of the extras PdfReaderBaseActivity reads.
 */
public final class PdfView
{
	public static final String TAG = PdfView.class.getSimpleName();
	
	private final Context context;
	private final Intent intent;
	
	
	public PdfView(Context context, Class<?> readerActivity, File pdf)
	{
		this.context = context;
		this.intent = new Intent(context, readerActivity);
		// pdf must not be null; its absolute path is stored, so a relative File still resolves.
		setDocumentPath(pdf.getAbsolutePath());
	}
	
	
	public final Intent getIntent()
	{
		return this.intent;
	}
	
	
	/**
	 * Starts the reader; false when it cannot be started.
	 */
	public final boolean open()
	{
		try
		{
			this.context.startActivity(this.intent);
			return true;
		}
		catch(Throwable t)
		{
			// Any failure, such as no activity matching the class, is logged and reported as
			// false.
			Log.e(TAG, "Cannot open reader", t);
			return false;
		}
	}
	
	
	public final void setDocumentPath(String path)
	{
		this.intent.putExtra("PDF_FILE_PATH", path);
	}
	
	
	public final void setIssue(Issue issue)
	{
		this.intent.putExtra("PDF_ISSUE_ID", issue.getIssueId());
		this.intent.putExtra("PDF_GROUP_ID", issue.getGroupId());
		// Without a release date no PDF_RELEASE_DATE extra is set at all.
		if(issue.getReleaseDate() != null)
			this.intent.putExtra("PDF_RELEASE_DATE", issue.getReleaseDate().getTime());
	}
	
	
	/**
	 * The logical page to start at; replaces a start page set by setCloudPage.
	 */
	public final void setPage(int logicalPage)
	{
		// Removing the other key keeps only one kind of start page in the intent, so the last call
		// wins.
		this.intent.removeExtra("PDF_START_RAW_PAGE_IDX");
		this.intent.putExtra("PDF_START_LOGICAL_PAGE_IDX", logicalPage);
	}
	
	
	/**
	 * The raw page to start at, as the cloud index stores it; replaces a start page set by setPage.
	 */
	public final void setCloudPage(int rawPage)
	{
		this.intent.removeExtra("PDF_START_LOGICAL_PAGE_IDX");
		this.intent.putExtra("PDF_START_RAW_PAGE_IDX", rawPage);
	}
	
	
	public final void setMedia(boolean hasMedia)
	{
		this.intent.putExtra("PDF_HAS_MEDIA", hasMedia);
	}
	
	
	public final void setTheme(int theme)
	{
		this.intent.putExtra("PDF_THEME", theme);
	}
	
	
	/**
	 * The prefix of the page bookmarks of this document.
	 */
	public final void setCacheKey(String cacheKey)
	{
		this.intent.putExtra("PDF_BOOKMARKS_PREFFIX", cacheKey);
	}
	
	
	/**
	 * Only the first pages are shown (preview).
	 */
	public final void setLimit(int maxPages)
	{
		this.intent.putExtra("PDF_PREVIEW_MAX_PAGES", maxPages);
	}
	
	
	public final void clearLimit()
	{
		// Removing the extra lifts the preview limit set by setLimit.
		this.intent.removeExtra("PDF_PREVIEW_MAX_PAGES");
	}
	
	
	public final void setTitle(String title)
	{
		this.intent.putExtra("PDF_TITLE", title);
	}
	
	
	public final void setDateLabel(String dateLabel)
	{
		this.intent.putExtra("PDF_DATE_LABEL", dateLabel);
	}
	
	
	public final void setPortraitZoom(boolean zoom)
	{
		this.intent.putExtra("pdfPortrait50zoom", zoom);
	}
	
	
	public final void setLandscapeZoom(boolean zoom)
	{
		this.intent.putExtra("pdfLandscape50zoom", zoom);
	}
	
	
	/**
	 * A file opened on its own, not an issue of the kiosk: it has no media and no server index.
	 */
	public final void setStandalone(boolean standalone)
	{
		// Trace: setMedia(true) followed by setStandalone(true) stores false, while
		// setStandalone(false) keeps true. A later setMedia overrides this again.
		this.intent.putExtra("PDF_HAS_MEDIA", !standalone && this.intent.getBooleanExtra("PDF_HAS_MEDIA", false));
		this.intent.putExtra("SERVER_TEXT_SEARCH_ENABLED", !standalone);
	}
}
