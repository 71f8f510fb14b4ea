/*
 * Base activity for the reader. It reads its whole configuration from the launching intent in
 * onCreate, exposes it through getters, and writes it back into every intent it starts, so each
 * activity it launches sees the same settings and the currently visible pages. It also owns shared
 * UI helpers: a lazily built close confirmation dialog, a message dialog that dismisses itself
 * after three seconds, one reusable progress dialog, and soft keyboard control. The resumed flag
 * follows onResume and onPause.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.newscope.epaper.waz.R;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.compat.P4PPdfReaderBaseActivityBase;

import java.io.File;
import java.util.Date;

public class PdfReaderBaseActivity extends P4PPdfReaderBaseActivityBase
{	
	private String ppdUrlTemplate = null;
	private String title;
	private File pdfFile;
	/**
	 * Raw start page index; here it is only carried from the incoming intent to outgoing ones.
	 */
	private int startPage = 0;
	private InputMethodManager inputMethodManager;
	private String bookmarksPrefix;
	private String pdfFilePath;
	private File pdfDirectory;
	/**
	 * -1 means no preview limit. hasPreviewLimit treats any value from 0 up as a limit, so 0
	 * counts too.
	 */
	private int previewMaxPages = -1;
	public boolean landscape50zoom = false;
	private boolean portrait50zoom = true;
	private boolean hasMedia = false;
	private boolean sendPageByEmail = true;
	private boolean serverTextSearchEnabled = true;
	private boolean localTextSearchEnabled = true;
	
	private AlertDialog confirmDialog = null;
	/**
	 * Written by PageFragmentAdapter as the pager settles on a page and forwarded by putPdfExtras.
	 * Each starts as whatever the intent carried, possibly null.
	 */
	int[] visiblePhysicalPages;
	int[] visibleLogicalPages;
	int[] visibleLogicalPageNos;
	private String customTemplatePath;
	private ProgressDialog progressDialog;
	private int groupId = -1;
	private int issueId = -1;
	private int companyId = -1;
	/**
	 * Null when the intent has no release date.
	 */
	private Date releaseDate = null;
	/**
	 * Resolved once by getOutputDirectory and then reused.
	 */
	private File outputDirectory;
	/**
	 * True between onResume and onPause.
	 */
	private boolean resumed = false;
	
	
	public final boolean isActivityResumed()
	{
		return this.resumed;
	}
	
	
	public final String getPdfFilePath()
	{
		return pdfFilePath;
	}
	
	
	public final File getPdfFile()
	{
		return pdfFile;
	}
	
	public final File getPdfDirectory()
	{
		return pdfDirectory;
	}
	
	
	public final String getPpdUrlTemplate()
	{
		return this.ppdUrlTemplate;
	}
	
	
	public final boolean hasPpdUrlTemplate()
	{
		return this.ppdUrlTemplate != null;
	}
	
	
	public final boolean hasPreviewLimit()
	{
		return this.previewMaxPages >= 0;
	}
	
	
	public final boolean isPortrait50zoom()
	{
		return this.portrait50zoom;
	}
	
	
	public final boolean isLandscape50zoom()
	{
		return this.landscape50zoom;
	}
	
	
	public final String getBookmarksPrefix()
	{
		return this.bookmarksPrefix;
	}
	
	
	public final int[] getVisiblePhysicalPages()
	{
		return this.visiblePhysicalPages;
	}
	
	
	public final int[] getVisibleLogicalPageNos()
	{
		return this.visibleLogicalPageNos;
	}
	
	
	public final String getPdfTitle()
	{
		return this.title;
	}
	
	
	public final boolean hasMedia()
	{
		return this.hasMedia;
	}
	
	
	public final boolean canSendPageByEmail()
	{
		return this.sendPageByEmail;
	}
	
	
	public final Date getReleaseDate()
	{
		return this.releaseDate;
	}
	
	
	public final int getGroupId()
	{
		return this.groupId;
	}
	
	
	public final int getIssueId()
	{
		return this.issueId;
	}
	
	
	protected void readIntentExtras()
	{
		Intent intentCaller = getIntent();
		
		this.pdfFilePath = intentCaller.getStringExtra("PDF_FILE_PATH");
		// PDF_FILE_PATH must be present, because new File(null) throws NullPointerException.
		this.pdfFile = new File(this.pdfFilePath);
		// A directory path is its own pdfDirectory, while a file path uses its parent; for example
		// /a/b/x.pdf gives /a/b.
		if(this.pdfFile.isDirectory())
			this.pdfDirectory = pdfFile;
		else
			this.pdfDirectory = pdfFile.getParentFile();
		
		this.ppdUrlTemplate = intentCaller.getStringExtra("ppdUrlTemplate");
		this.title = intentCaller.getStringExtra("PDF_TITLE");
		// An absent title becomes the empty string, so after onCreate getPdfTitle returns ""
		// rather than null.
		if(title == null)
			title = "";
		// Each extra falls back to the field's initial value when absent, so the initial values
		// above are the effective defaults.
		this.bookmarksPrefix = intentCaller.getStringExtra("PDF_BOOKMARKS_PREFFIX");
		this.startPage = intentCaller.getIntExtra("PDF_START_RAW_PAGE_IDX", this.startPage);
		this.previewMaxPages = intentCaller.getIntExtra("PDF_PREVIEW_MAX_PAGES", this.previewMaxPages);
		this.landscape50zoom = intentCaller.getBooleanExtra("pdfLandscape50zoom", this.landscape50zoom);
		this.portrait50zoom = intentCaller.getBooleanExtra("pdfPortrait50zoom", this.portrait50zoom);
		this.hasMedia = intentCaller.getBooleanExtra("PDF_HAS_MEDIA", this.hasMedia);
		this.sendPageByEmail = intentCaller.getBooleanExtra("PDF_SEND_PAGE_BY_EMAIL", this.sendPageByEmail);
		this.serverTextSearchEnabled = intentCaller.getBooleanExtra("SERVER_TEXT_SEARCH_ENABLED", this.serverTextSearchEnabled);
		this.localTextSearchEnabled = intentCaller.getBooleanExtra("LOCAL_TEXT_SEARCH_ENABLED", this.localTextSearchEnabled);
		this.groupId = intentCaller.getIntExtra("PDF_GROUP_ID", this.groupId);
		this.issueId = intentCaller.getIntExtra("PDF_ISSUE_ID", this.issueId);
		this.companyId = intentCaller.getIntExtra("COMPANY_ID", this.companyId);
		
		// Long.MIN_VALUE marks a missing date. putPdfExtras leaves the extra out when the date is
		// null, so the missing state survives a round trip.
		long releaseDate = intentCaller.getLongExtra("PDF_RELEASE_DATE", Long.MIN_VALUE);
		if(releaseDate != Long.MIN_VALUE)
			this.releaseDate = new Date(releaseDate);
		
		this.customTemplatePath = intentCaller.getStringExtra("pdfAVCustomTemplatePath");
		
		// the currently visible pages
		this.visiblePhysicalPages = intentCaller.getIntArrayExtra("PDF_CURR_VISIBLE_PHYSICAL_PAGES_IDX");
		this.visibleLogicalPages = intentCaller.getIntArrayExtra("PDF_CURR_VISIBLE_LOGICAL_PAGES_IDX");
		this.visibleLogicalPageNos = intentCaller.getIntArrayExtra("PDF_CURR_VISIBLE_LOGICAL_PAGES_NO");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Extras are read before anything else in this class uses the fields.
		this.readIntentExtras();
		
		this.progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(false);
		// hideKeyboard and showKeyboard rely on this, so they only work after onCreate.
		this.inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	
	@Override
	protected void onPause()
	{
		super.onPause();
		this.resumed = false;
	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		this.resumed = true;
	}
	
	
	@Override
	protected void onStart()
	{
		super.onStart();
		GlobalAppMonitor.notifyComponentStart(this);
	}
	
	
	@Override
	protected void onStop()
	{
		super.onStop();
		GlobalAppMonitor.notifyComponentStop(this);
	}


	protected final void closeReader()
	{
		// finishActivity is overridable; the base version simply calls finish().
		finishActivity();
	}
	
	
	protected void finishActivity()
	{
		finish();
	}
	
	
	public final AlertDialog buildConfirmDialog()
	{
		// Built once and cached, so later calls return the same dialog; touching outside it does
		// not close it.
		if(this.confirmDialog == null)
		{
			AlertDialog.Builder aDialogBuilder = new AlertDialog.Builder(this);
			aDialogBuilder.setTitle(R.string.confirm_close_title);
			aDialogBuilder.setMessage(R.string.confirm_close_message);
			aDialogBuilder.setNegativeButton(R.string.confirm_close_cancel, new EmptyClickListener(this));
			aDialogBuilder.setPositiveButton(R.string.confirm_close_ok, new FinishClickListener(this));
			this.confirmDialog = aDialogBuilder.create();
			this.confirmDialog.setCanceledOnTouchOutside(false);
			
		}
		return this.confirmDialog;
	}
	
	
	public final boolean isServerTextSearchEnabled()
	{
		return this.serverTextSearchEnabled;
	}
	
	
	public final boolean isLocalTextSearchEnabled()
	{
		return this.localTextSearchEnabled;
	}
	
	
	public final AlertDialog showMessageWithButton(int aTitle, int aMessageId, int aButtonMessage, DialogInterface.OnClickListener aListener)
	{
		AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
		// A message id of 0 leaves the dialog without a message, and a button text id of 0 uses
		// the platform OK label. The listener may be null, as ThumbnailRenderTask passes.
		if(aMessageId != 0)
			aBuilder.setMessage(aMessageId);
		if(aButtonMessage == 0) // add button, but no custom text
			aBuilder.setPositiveButton(android.R.string.ok, aListener);
		else // add button with custom text
			aBuilder.setPositiveButton(aButtonMessage, aListener);
		
		AlertDialog aRet = aBuilder.create();
		aRet.show();
		
		return aRet;
	}
	
	
	public final AlertDialog showMessageDialog(int aTitle, int aMessageId, int aOkMessage)
	{
		AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
		
		if(aMessageId != 0)
			aBuilder.setMessage(aMessageId);
		
		AlertDialog aDialog = aBuilder.create();
		aDialog.setCancelable(true);
		aDialog.setCanceledOnTouchOutside(true);
		// DialogAutoDismisser dismisses it 3000 ms after it is shown, though the user may cancel
		// it sooner by back or an outside touch.
		aDialog.setOnShowListener(new DialogAutoDismisser(this, 3000, aDialog));
		aDialog.show();
		return aDialog;
	}
	
	
	public final void dismissProgress()
	{
		// Does nothing when the dialog is absent or not showing.
		if(this.progressDialog!=null && this.progressDialog.isShowing())
			this.progressDialog.dismiss();
	}
	
	
	public final void showProgress(int aMessage, DialogInterface.OnCancelListener aUserCancelListener)
	{
		// A dialog already on screen is left as it is, so a second call does not replace its
		// message or cancel listener.
		if(this.progressDialog == null || this.progressDialog.isShowing())
			return;
		
		this.progressDialog.setOnCancelListener(aUserCancelListener);
		// A message id of 0 clears the message.
		this.progressDialog.setMessage(aMessage == 0? null : getText(aMessage));
		this.progressDialog.show();
	}
	
	
	public final File getOutputDirectory()
	{
		// Resolved on the first call only: the custom template path if it exists then, else the
		// default directory. Later changes on disk are not seen.
		if(this.outputDirectory == null)
		{
			if(this.customTemplatePath == null)
			{
				this.outputDirectory = PdfConstants.getDefaultTemplateDirectory();
			}
			else
			{
				this.outputDirectory = new File(this.customTemplatePath);
				if(!this.outputDirectory.exists())
					this.outputDirectory = PdfConstants.getDefaultTemplateDirectory();
			}
		}
		return this.outputDirectory;
	}
	
	
	public final void showProgressMessage(int aMessageId)
	{
		if(this.progressDialog==null || this.progressDialog.isShowing())
			return;
	
		this.progressDialog.setMessage(aMessageId == 0? null : getText(aMessageId));
		// Clears any cancel listener left by showProgress, so a cancel here runs no callback.
		this.progressDialog.setOnCancelListener(null);
		this.progressDialog.show();
	}
	
	
	public void hideKeyboard(View aOriginView)
	{
		this.inputMethodManager.hideSoftInputFromWindow(aOriginView.getApplicationWindowToken(), 0);
	}
	
	
	public void showKeyboard(View aOriginView)
	{
		this.inputMethodManager.showSoftInput(aOriginView, 0);
	}

	
	protected void putPdfExtras(Intent aIntent)
	{
		// Every field read in readIntentExtras is written back under the same key, so a started
		// activity of this class rebuilds the same state.
		aIntent.putExtra("PDF_FILE_PATH", this.pdfFilePath);
		aIntent.putExtra("PDF_TITLE", this.title);
		aIntent.putExtra("ppdUrlTemplate", this.ppdUrlTemplate);
		aIntent.putExtra("PDF_BOOKMARKS_PREFFIX", this.bookmarksPrefix);
		aIntent.putExtra("PDF_START_RAW_PAGE_IDX", startPage);
		aIntent.putExtra("PDF_PREVIEW_MAX_PAGES", this.previewMaxPages);
		aIntent.putExtra("pdfLandscape50zoom", this.landscape50zoom);
		aIntent.putExtra("pdfPortrait50zoom", this.portrait50zoom);
		aIntent.putExtra("PDF_HAS_MEDIA", this.hasMedia);
		aIntent.putExtra("PDF_SEND_PAGE_BY_EMAIL", this.sendPageByEmail);
		aIntent.putExtra("SERVER_TEXT_SEARCH_ENABLED", this.serverTextSearchEnabled);
		aIntent.putExtra("LOCAL_TEXT_SEARCH_ENABLED", this.localTextSearchEnabled);
		aIntent.putExtra("PDF_GROUP_ID", this.groupId);
		aIntent.putExtra("PDF_ISSUE_ID", this.issueId);
		aIntent.putExtra("COMPANY_ID", this.companyId);
		if(this.releaseDate != null)
			aIntent.putExtra("PDF_RELEASE_DATE", this.releaseDate.getTime());
		aIntent.putExtra("pdfAVCustomTemplatePath", this.customTemplatePath);
		
		aIntent.putExtra("PDF_CURR_VISIBLE_PHYSICAL_PAGES_IDX", this.visiblePhysicalPages);
		aIntent.putExtra("PDF_CURR_VISIBLE_LOGICAL_PAGES_IDX", this.visibleLogicalPages);
		aIntent.putExtra("PDF_CURR_VISIBLE_LOGICAL_PAGES_NO", this.visibleLogicalPageNos);
	}
	
	@Override
	public void startActivity(Intent aIntent)
	{
		// Runs for every started intent, so these extras overwrite any the caller set under the
		// same keys.
		putPdfExtras(aIntent);
		super.startActivity(aIntent);
	}
	
	
	@Override
	public void startActivityForResult(Intent aIntent, int aRequestCode)
	{
		// Launches that expect a result carry the reader settings too, just as startActivity does.
		putPdfExtras(aIntent);
		super.startActivityForResult(aIntent, aRequestCode);
	}
}
