/*
 * Base activity for the app's screens. It shows alerts, builds the PdfView that opens an issue,
 * and shows the hello, update, end-of-life and in-app message dialogs when the app's init state is
 * pending. A static stack tracks the activities: onResume moves the activity to the top and
 * attaches it to App, onStop pops it only while it is on top, and onDestroy removes it and
 * attaches the new top or null. The exitOnDestroy flag, set by showErrorAndExit or finishAndExit,
 * ends the whole process in onDestroy.
 */
package com.obnomex.p4p;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.p4p.billing.BillingRecord;
import com.obnomex.p4p.billing.HelloMessages;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.billing.MergedIssue;
import com.obnomex.p4p.billing.ProductGroup;
import com.obnomex.p4p.billing.Subscription;
import com.obnomex.p4p.billing.TimedRecord;
import com.obnomex.p4p.cache.BitmapCache;
import com.obnomex.p4p.cloud.CloudPageIndex;
import com.obnomex.p4p.compat.P4PActivityBase;
import com.obnomex.p4p.inappmsg.InAppMessages;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.paylib.UserSession;
import com.obnomex.pdf.PdfConstants;
import com.obnomex.pdf.PdfView;
import com.obnomex.resources.DimenIds;
import com.obnomex.resources.LayoutTypes;
import com.obnomex.resources.MiscIds;
import com.obnomex.resources.StringIds;
import com.obnomex.uilib.InappMessageDialog;
import com.obnomex.util.download.DownloadItem;
import com.obnomex.util.gui.UiRunnable;
import com.obnomex.util.gui.LoadCallback;
import com.newscope.epaper.waz.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

public class P4PActivity extends P4PActivityBase implements InitListener, LoadCallback {

	
	public static final String 								TAG = P4PActivity.class.getSimpleName();
	/**
	 * Shared by every instance; its top is the activity most recently resumed and not yet stopped,
	 * which is the one attached to App.
	 */
	private static final Stack<P4PActivity>					activityStack = new Stack<P4PActivity>();
	
	
	/**
	 * True between onResume and onPause; read through isActivityResumed.
	 */
	private boolean			 								resumed = false;
	private InputMethodManager								inputMethodManager;
	/**
	 * Built once in onCreate; showIssueUpdatePopup shows it only when it exists and is not already
	 * showing.
	 */
	private AlertDialog	 									issueUpdateDialog;
	private ProgressDialog									progressDialog;
	/**
	 * Static, so the startup notice appears once per process across all activities, through
	 * showStartupNoticeOnce.
	 */
	protected static boolean 								showStartupNotice = true;

	/**
	 * A zero title or message id leaves that part out, and a zero button id falls back to the
	 * platform OK label; the listener may be null. The dialog is shown before it is returned.
	 */
	public final AlertDialog showAlert(int titleId, int messageId, int positiveId, DialogInterface.OnClickListener positiveListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	if(titleId != 0) builder.setTitle(titleId);
    	if(messageId != 0) builder.setMessage(messageId);
    	if(positiveId == 0) positiveId = android.R.string.ok;
    	builder.setPositiveButton(positiveId, positiveListener);
    	AlertDialog dialog = builder.create();
    	dialog.show();
    	return dialog;
	}
	
	/**
	 * A null message leaves the body empty and a null button text uses the platform OK label; the
	 * button gets a null listener, so pressing it only closes the dialog.
	 */
	public final AlertDialog showMessageAlert(String title, String message, String positiveText, DialogInterface.OnClickListener positiveListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	if(message != null) builder.setMessage(message);
    	if(positiveText == null) builder.setPositiveButton(android.R.string.ok, null);
    	else builder.setPositiveButton(positiveText, null);
    	AlertDialog dialog = builder.create();
    	dialog.show();
    	return dialog;
	}
	
	public final AlertDialog showNoResultsAlert(int titleId, int messageId, int positiveId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog has no buttons, so the show listener set below is what takes it down.
		builder.setMessage(R.string.searchNoResults);
		AlertDialog dialog = builder.create();
		// dismisses itself 3 seconds after being shown
		dialog.setOnShowListener(new DialogShowListener(this, 3000, dialog));
		dialog.show();
		return dialog;
	}
	
	/**
	 * Attaches the task to this activity before handing it, with the delay, to DelayedUiRunnable;
	 * each call starts a new thread.
	 */
	public final void runInBackground(UiRunnable task, int delay) {
		task.attach(this);
		new Thread(new DelayedUiRunnable(this, delay, task)).start();
	}
	@Override
	public void onResult(InitResult aResult) {
		
	}
	
	// the process exits when this activity is destroyed
	private boolean exitOnDestroy = false;
	/**
	 * Any failure while building or showing the dialog is swallowed, and exitOnDestroy is still
	 * set, so the process ends whenever this activity is next destroyed.
	 */
	protected void showErrorAndExit(String title, String message, String url) {
		try {
			final AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setMessage(message);
			b.setPositiveButton(android.R.string.ok, new OpenUrlClickListener(this, url));
			// Not cancelable, so only the OK button, which goes to OpenUrlClickListener with the
			// url, leaves the dialog.
			b.setCancelable(false);
			b.create().show();
		} catch(final Throwable e) {}
		exitOnDestroy = true;
	}
	/**
	 * Returns false without sending when there is no init state, and true without sending when the
	 * main config is missing. Otherwise it returns whether some activity accepted the mail intent.
	 */
	protected final boolean sendFeedbackMail(int categoryMsgId, int titleMsgId, int feedbackMailTextResId) {
		if(App.getInstance().getState() == null) return false;
		final com.obnomex.p4p.billing.AppConfig mainConfig = App.getInstance().getState().getMainJson();
		if(mainConfig == null) return true;
				
		// build email address
		String emailTo = mainConfig.getFeedbackEmail().get(DeviceSettings.getInstance().getString(1, "de"));
		// The lookup above uses device string setting 1 (default "de") as the key. A null result
		// retries with the "de" entry, and a null or empty address then falls back to
		// App.getFlavorSuffix().
		if(emailTo == null) emailTo = mainConfig.getFeedbackEmail().get("de");
		if(emailTo == null || emailTo.length() == 0) {
			emailTo = App.getFlavorSuffix();
		}
		
		//get feedback template and insert feedback variables
		String bodyText = "";
		
		// With a zero resource id the body stays empty. Otherwise String.format fills the template
		// with six values in order: app version, OS version, device description, device id label
		// (plus device string 11 when useLegacyPayment is on), the category text and an empty
		// string; categoryMsgId must then be a valid string id.
		if(feedbackMailTextResId != 0)
		{
			String deviceId = DeviceSettings.getInstance().getDeviceIdLabel()
					+ (AppConfig.useLegacyPayment ? " / " + DeviceSettings.getInstance().getString(11, null) : "");
			String bodyTemplateText = getResources().getText(feedbackMailTextResId).toString();
			bodyText = String.format(bodyTemplateText, AppConfig.instance.getAppVersion(), AppConfig.getOsVersion(), AppConfig.instance.getDeviceDescription(), deviceId, getString(categoryMsgId), "");
		}
		
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
		sendIntent.setType("message/rfc822");
		sendIntent.setData(Uri.parse("mailto:" + emailTo));
		
		if( titleMsgId != 0) sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(titleMsgId));
		sendIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
		boolean emailClientFound = false;
		// ActivityNotFoundException means no installed app handles the mailto intent; it becomes a
		// false result instead of a crash.
		try {
			startActivity(sendIntent);
			emailClientFound = true;
		} catch(ActivityNotFoundException e) {
			emailClientFound = false;
		}
		
		return emailClientFound;
		
	}
	/**
	 * Returns false when createPdfView gives null, for example a preview of a group whose limit is
	 * 0 or an issue with no matching file; otherwise returns what PdfView.open reports.
	 */
	public boolean showIssue(Issue anIssue, int startPage, boolean isPreview) {
		PdfView pdf = createPdfView(anIssue, startPage, isPreview);
		return pdf != null && pdf.open();
	}
	
	
	/**
	 * Opens the issue when offline, offers the update options while it is
	 * downloading and otherwise starts its download again.
	 */
	protected final boolean showIssueUpdatePopup(P4PFragment tab, Issue toUpdate, Object callbackObj) {
		boolean displayUpdateDialog = false;
		// Set before any branch, so the tab is recorded even when the issue is simply opened or
		// downloaded again.
		pendingUpdate = tab;

		try {
			// without network just open the issue
			if(!DeviceSettings.isNetworkAvailable()) {
				openIssue(toUpdate);
			}
			else {
				// status 3: already downloading, offer the update options
				if(App.createDownload(toUpdate).getState() == 3) {
					// pendingObject and pendingIssue are set only when the dialog is really shown;
					// if it is already showing, nothing changes and false is returned.
					if(issueUpdateDialog != null && !issueUpdateDialog.isShowing()) {
						pendingObject = callbackObj;
						pendingIssue = toUpdate;
						issueUpdateDialog.show();
						displayUpdateDialog = true;
					}
				}
				else {
					// Records the archive transaction and saves it before the download starts,
					// then drops the cached page bitmaps for this issue id so pages from the
					// earlier copy are not reused.
					App.getInstance().getArchive().addTransaction(toUpdate, true);
					App.getInstance().getArchive().save();

					App.createDownload(toUpdate).start();
					
					/*
					 * clear cached pages of this issue
					 */
					if(BitmapCache.getInstance() != null) {
						BitmapCache.getInstance().removeGroup(toUpdate.getIssueId());
					}
					
					App.getInstance().downloadIssue(toUpdate);
				}
			}
		}catch(final Throwable e) {
			// Any failure is logged and false is returned, even if some steps already ran.
			Log.e(P4PActivity.class.getSimpleName(), "Error in default showIssueUpdatePopup", e);
		}

		return displayUpdateDialog;
	}

	/**
	 * opens the issue at its first page
	 * @param anIssue
	 */
	protected final void openIssue(Issue anIssue) {
		showIssue(anIssue, 0, false);
	}
	
		/**
		 * Shows one dialog with the hello, update and end-of-life messages not yet marked shown,
		 * and marks each message it takes. It requires a nonzero AppConfig.screenSizeMax, which is
		 * also passed as the dialog layout id, and a pending init state whose main config is not
		 * null. Nothing is shown when all three messages end up null.
		 */
		public void layoutShowNewHelloMessages(View view)
	    {
		
			String updateMessage = null;
			if(AppConfig.screenSizeMax != 0) {
				final InitResult r = App.getInstance().getState();
				if(r != null && r.isPending()) {
					final HelloMessages hElloMessages = r.getMainJson().getHelloMessages();
		
					if(hElloMessages != null) {
						String helloMessage = null;
						String eolMessage = null;
						
						if (hElloMessages.hasHello())
						{
							// The texts come from static HelloMessages getters, while the has and
							// mark flags live on this instance.
							helloMessage = HelloMessages.getHelloMessage();
							hElloMessages.markHelloShown();
						}
						
						if (hElloMessages.hasEol())
						{
							eolMessage = HelloMessages.getEolMessage();
							if (eolMessage != null)
							{
								// Check for active subscription
								boolean hasActiveSubscription = false;
								// The EOL text is kept only if a Subscription or TimedRecord valid
								// on the server date maps to a product in the places config; any
								// error in the scan is swallowed and leaves it dropped.
								try{
									for(final BillingRecord r2 : App.getInstance().getStorage()
											.entriesOn(DeviceSettings.getInstance().getServerDate())
											) {
										if(r2 instanceof Subscription || r2 instanceof TimedRecord) {
											if(App.getInstance().getState().getPlacesJson().findProduct(r2.getProductId()) != null) {
												hasActiveSubscription = true;
											}
										}
									}
								}catch(final Throwable e) {
					
								}
								if (!hasActiveSubscription)
								{
									eolMessage = null;
								}
								else
								{
									// The EOL message is marked shown only when it is kept, so a
									// user without a subscription keeps it pending.
									hElloMessages.markEolShown();
								}
							}
						}
						
						if (hElloMessages.hasUpdate())
						{
							updateMessage = HelloMessages.getUpdateMessage();
							hElloMessages.markUpdateShown();
						}
						if (updateMessage != null || helloMessage != null || eolMessage != null)
						{
						
							final int dialogScreenLayoutValue = AppConfig.screenSizeMax;
							InappMessageDialog newFragment = this.createDialogFragment();
		
							Bundle dialogFragmentInput = new Bundle();
							dialogFragmentInput.putInt("dialogLayoutResId", AppConfig.screenSizeMax);
							dialogFragmentInput.putString("updateMessageString", updateMessage);
							dialogFragmentInput.putString("helloMessageString", helloMessage);
							dialogFragmentInput.putString("eolMessageString", eolMessage);
		
							// The full-screen key is put only when the hello layout equals
							// LayoutTypes.HELLO_FULLSCREEN; otherwise it is absent from the
							// bundle.
							if(isHelloLayoutFullScreen()) {
								dialogFragmentInput.putBoolean("shouldDialogBeFullScreen", true);
							}
	
							newFragment.setArguments(dialogFragmentInput);
							newFragment.setStyle(DialogFragment.STYLE_NO_FRAME, MiscIds.DIALOG_STYLE);
							// With a nonzero AppConfig.retryIndex the dialog is added into that
							// container id instead of floating; add means repeated calls stack
							// fragments, while layoutShowAllHelloMessages replaces.
							if (AppConfig.retryIndex != 0) {
								getFragmentManager().beginTransaction().add(AppConfig.retryIndex, newFragment)
								.commit();
							} else {
				            newFragment.show(getFragmentManager(), "");
							}
						}
					}
				}
			}
	    }
		
		/**
		 * Like layoutShowNewHelloMessages, but the hello, update and EOL texts are taken without
		 * checking whether they were shown, and hello and update are marked shown even when null.
		 * The EOL text still needs an active subscription, and the container path uses replace, so
		 * only one fragment is kept there.
		 */
		public void layoutShowAllHelloMessages(View view)
	    {
		
			if(AppConfig.screenSizeMax != 0) {
				final InitResult r = App.getInstance().getState();
				if(r != null && r.isPending()) {
					final HelloMessages hElloMessages = App.getInstance().getState().getMainJson().getHelloMessages();
					if(hElloMessages != null) {
					// show the hello, update and EOL messages regardless of whether they were shown before
	
						final String helloMessage = HelloMessages.getHelloMessage();
						hElloMessages.markHelloShown();
	
						final String updateMessage = HelloMessages.getUpdateMessage();
						hElloMessages.markUpdateShown();
	
						String eolMessage = null;
						boolean hasActiveSubscription = false;
						eolMessage = HelloMessages.getEolMessage();
						if (eolMessage != null)
						{
							// Check for active subscription
							try{
								for(final BillingRecord r2 : App.getInstance().getStorage()
								.entriesOn(DeviceSettings.getInstance().getServerDate())
								) {
									if(r2 instanceof Subscription || r2 instanceof TimedRecord) {
										if(App.getInstance().getState().getPlacesJson().findProduct(r2.getProductId()) != null) {
											hasActiveSubscription = true;
										}
									}
								}
							}catch(final Throwable e) {
	
							}
							if (!hasActiveSubscription)
							{
								eolMessage = null;
							}
							else
							{
								hElloMessages.markEolShown();
							}
						}
	
						if (updateMessage != null || helloMessage != null || eolMessage != null)
						{
	
							final int dialogScreenLayoutValue = AppConfig.screenSizeMax;
							InappMessageDialog newFragment = this.createDialogFragment();
	
							Bundle dialogFragmentInput = new Bundle();
							dialogFragmentInput.putInt("dialogLayoutResId", AppConfig.screenSizeMax);
							dialogFragmentInput.putString("updateMessageString", updateMessage);
							dialogFragmentInput.putString("helloMessageString", helloMessage);
							dialogFragmentInput.putString("eolMessageString", eolMessage);
	
							if(isHelloLayoutFullScreen()) {
								dialogFragmentInput.putBoolean("shouldDialogBeFullScreen", true);
							}
	
							newFragment.setArguments(dialogFragmentInput);
							newFragment.setStyle(DialogFragment.STYLE_NO_FRAME, MiscIds.DIALOG_STYLE);
							if (AppConfig.retryIndex != 0) {
								getFragmentManager().beginTransaction().replace(AppConfig.retryIndex, newFragment)
								.commit();
							} else {
				            newFragment.show(getFragmentManager(), "");
							}
						}
					}
				}
			}
    }
	
	
	/**
	 * Shows every in-app message, COUPON ones included, when AppConfig.screenSizeMin is nonzero
	 * (it is also the layout id) and the init state is pending. The cast requires getAllMessages
	 * to return an ArrayList. With a nonzero AppConfig.lastErrorCode the dialog is added into that
	 * container, and inappFragment is never recorded here.
	 */
	public void layoutShowAllInappMessages(View view) {

		if(AppConfig.screenSizeMin != 0) {

			/*
			 * make sure we have loaded all config items and the pending status is set
			 */
			final InitResult r = App.getInstance().getState();
			if(r != null && r.isPending()) {

				/*
				 * load the messages from InappMessages getAll
				 */
				java.util.List<InappMessage> messageList = InAppMessages.getInstance().getAllMessages();
	
				if (messageList != null && messageList.size() > 0) {

					/*
					 * we got some messages. display auto-popup dialog.
					 */
					final int dialogScreenLayoutValue = AppConfig.screenSizeMin;
					InappMessageDialog newFragment = this.createDialogFragment();

					Bundle dialogFragmentInput = new Bundle();
					dialogFragmentInput.putInt("dialogLayoutResId", AppConfig.screenSizeMin);
					dialogFragmentInput.putParcelableArrayList("pendingMessages", (ArrayList) messageList);

					if(isInappLayoutFullScreen()) {
						dialogFragmentInput.putBoolean("shouldDialogBeFullScreen", true);
					}

					newFragment.setArguments(dialogFragmentInput);
					newFragment.setStyle(DialogFragment.STYLE_NO_FRAME, MiscIds.DIALOG_STYLE);

					if (AppConfig.lastErrorCode != 0) {
						getFragmentManager().beginTransaction().add(AppConfig.lastErrorCode, newFragment)
								.commit();

					}
					else
					{
						newFragment.show(getFragmentManager(), "");
					}
				}
			}
		}
	}

	/**
	 * Dismisses the in-app dialog recorded by an earlier call, if it is still added, and then
	 * shows only the new messages, leaving out COUPON ones.
	 */
	public void layoutShowNewInappMessages(View view)
    {

		if(AppConfig.screenSizeMin != 0) {
			if (P4PActivity.this.inappFragment != null && P4PActivity.this.inappFragment.isAdded())
			{
				P4PActivity.this.inappFragment.dismiss();
				P4PActivity.this.inappFragment = null;
			}
			
			/*
			 * make sure we have loaded all config items and the pending status is set
			 */
			final InitResult r = App.getInstance().getState();
			if(r != null && r.isPending()) {
				/*
				 * load the messages for layout 
				 */
				java.util.List<InappMessage> messageList = InAppMessages.getInstance().getNewMessages();
				//skip messages of type COUPON here
				
	            Iterator<InappMessage> iter = messageList.iterator();
	            // getNewMessages must return a non-null, modifiable list whose messages all have
	            // non-null types, since iterator, remove and equals are called on them here.
	            while (iter.hasNext()) {
	                String inappType = iter.next().getType();
	                if (inappType.equals("COUPON"))
	                	iter.remove();
	            }
				
	            if (messageList != null && messageList.size() > 0) {

					/*
					 * we got some messages. display auto-popup dialog.
					 */
					final int dialogScreenLayoutValue = AppConfig.screenSizeMin;
					InappMessageDialog newFragment = this.createDialogFragment();

					Bundle dialogFragmentInput = new Bundle();
					dialogFragmentInput.putInt("dialogLayoutResId", AppConfig.screenSizeMin);
					dialogFragmentInput.putParcelableArrayList("pendingMessages", (ArrayList) messageList);

					if(isInappLayoutFullScreen()) {
						dialogFragmentInput.putBoolean("shouldDialogBeFullScreen", true);
					}

					newFragment.setArguments(dialogFragmentInput);
					newFragment.setStyle(DialogFragment.STYLE_NO_FRAME, MiscIds.DIALOG_STYLE);

					// inappFragment is recorded only for the floating dialog, so the dismissal at
					// the top covers only that case; in a container, replace swaps out the earlier
					// fragment.
					if (AppConfig.lastErrorCode != 0) {
						getFragmentManager().beginTransaction().replace(AppConfig.lastErrorCode, newFragment)
								.commit();

					}
					else
					{
					newFragment.show(getFragmentManager(), "");
					P4PActivity.this.inappFragment = newFragment;
					}
				}
			}
		}
    }

	/**
	 * Every message method builds its dialog here, so a subclass can return its own
	 * InappMessageDialog.
	 */
	protected InappMessageDialog createDialogFragment() {
		InappMessageDialog newFragment = new InappMessageDialog();
		return newFragment;
	}
	
	/**
	 * The configured layout ids double as layout types: a match with the full-screen type adds the
	 * full-screen flag to the dialog bundle.
	 */
	private static boolean isHelloLayoutFullScreen() {
		return AppConfig.screenSizeMax == LayoutTypes.HELLO_FULLSCREEN;
	}

	private static boolean isInappLayoutFullScreen() {
	
		return AppConfig.screenSizeMin == LayoutTypes.INAPP_FULLSCREEN;
	}	
	
	/**
	 * Returns null without opening anything for a preview of a group whose limit is 0, or when no
	 * matching file is found. Otherwise it opens either the issue PDF named after the issue id or
	 * the PagesMap.json page map. It then copies the page, cloud page, media flag, theme, cache
	 * key, title and intent extras from the issue and its group.
	 */
	public final PdfView createPdfView(Issue anIssue, int aStartPage, boolean isPreview) {
		PdfView pdf = null;
		final ProductGroup root = anIssue.getCatalog();
		
		// Started on every call, previews included, so the root group's templates are refreshed in
		// the background; the view is built without waiting for it.
		new AvHtmlTemplateUpdater(root.getRoot()).start();
		
		// A limit of 0 turns previews off, so isPreview with limit 0 skips everything and returns
		// null.
		if(!isPreview || root.getProperties().getLimit() != 0) {
 			DownloadItem f = isPreview ? App.createPreviewDownload(anIssue) : App.createDownload(anIssue);
			
			// look for the full PDF or the pages map among the downloaded files
			if(isPreview || !anIssue.isPageByPage() || !root.getProperties().isAvailable() ||
					!AppConfig.offlineMode) {
				// The file scan is used for previews, whole-PDF issues, unavailable groups, or
				// when offlineMode is off; only a non-preview page-by-page issue of an available
				// group in offline mode goes straight to the page map.
				File[] fileList = f.listFiles();

				String pdfWithPageSuffix = Integer.toString(anIssue.getIssueId()) + ".pdf";
				
				// The first match wins: for issue 123, 123.pdf opens if it is listed before
				// PagesMap.json. With neither file present pdf stays null and the setup below is
				// skipped.
				for(int i = 0; i < fileList.length; i++) {
					if(fileList[i].getName().equals(pdfWithPageSuffix)) {
						pdf = PdfConstants.openPdf(this, fileList[i]);
						break;
					}else if (fileList[i].getName().equals("PagesMap.json")) {
						pdf = PdfConstants.openPdf(this, f.getPagesMap());
						pdf.getIntent().putExtra("ppdUrlTemplate", anIssue.getSplitZipPattern());
						break;
						}
					}
		        
			}else {
				pdf = PdfConstants.openPdf(this, f.getPagesMap());
				pdf.getIntent().putExtra("ppdUrlTemplate", anIssue.getSplitZipPattern());
			}

			if (pdf != null) {
				pdf.setIssue(anIssue);
				// The group defaults are set first so the start-page handling below can override
				// them.
				pdf.setPage(root.getProperties().getFirstPage());
				pdf.setCloudPage(root.getProperties().getPageOffset());
				pdf.setMedia(anIssue.hasMediaFlag());
				pdf.setTheme(root.getProperties().getTheme());
				pdf.setCacheKey(BitmapCache.buildFileName(anIssue.getGroupId(), anIssue.getIssueId(), anIssue.getReleaseDate().getTime()));
				
				// -1 means resume: with paymentPending the locally saved page index replaces the
				// page, and with loggingEnabled the cloud index replaces the cloud page, each only
				// when it is 0 or more. Any other negative start page keeps the group's first
				// page.
				if(aStartPage == -1) {
					/*
					 * restore the last page from the local page map and the cloud page index
					 */
					if(AppConfig.paymentPending) {
						PdfConstants.loadPageMap();
						int ip = PdfConstants.findPageIndex(anIssue.getIssueId(), 0);
						if(ip >= 0) {
							pdf.setPage(ip);
						}
					}
					if (AppConfig.loggingEnabled) {
						CloudPageIndex.load();
						int ip = CloudPageIndex.pageFor(anIssue.getIssueId());
						if (ip >= 0) {
							pdf.setCloudPage(ip);
						}
					}
				}else if(aStartPage >= 0) {
					pdf.setPage(aStartPage);
				}
				
				// preview limit
				if(isPreview) {
					// Only previews get here with a nonzero limit: a positive limit caps the
					// pages, and a negative one clears any cap.
					final int limit = root.getProperties().getLimit();
					if(limit > 0) {
						pdf.setLimit(limit);
					}else {
						pdf.clearLimit();
					}
				}

				pdf.setTitle(root.getName() + " " + AppConfig.dateFormatDotted.format(anIssue.getReleaseDate()));
				pdf.getIntent().putExtra("PDF_GROUP_ID", anIssue.getGroupId());
				pdf.getIntent().putExtra("PDF_RELEASE_DATE", anIssue.getReleaseDate().getTime());
				pdf.getIntent().putExtra("PDF_ISSUE_ID", anIssue.getIssueId());
				// The template path is passed only when the group has a template zip URL; the
				// folder is resolved from the root id.
				if(root.getTemplateZipUrl() != null)
					pdf.getIntent().putExtra("pdfAVCustomTemplatePath", PdfConstants.templateFileFor(root.getRootId()).getAbsolutePath());
			}
		}

		return pdf;		
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// issue update popup dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Built once and reused by showIssueUpdatePopup; its item clicks go to
		// ActionClickListener.
		builder.setItems(DimenIds.ISSUE_ACTIONS, new ActionClickListener(this));
		builder.setTitle(StringIds.ISSUE_UPDATE_TITLE);
		issueUpdateDialog = builder.create();
		
		// Indeterminate and unaffected by outside taps; onLoadStart shows it and onLoadEnd hides
		// it.
		progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getText(StringIds.LOADING_MESSAGE));
		progressDialog.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	
		// remove returns true only when onStop has not already popped this activity, for example
		// when it is destroyed while another activity is on top.
		if(activityStack.remove(this)) {
			/*
			 * still on the stack: attach the new top activity
			 */
			App.getInstance().attachActivity(activityStack.isEmpty() ? null : activityStack.peek());
		}
	
		if(exitOnDestroy) {
			// Runs after super.onDestroy and the stack update and ends the whole process, not just
			// this activity.
			System.exit(0);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		this.resumed = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		this.resumed = true;
		
		
		// The activity is moved to the top on every resume (held once); onStop pops it only while
		// it is still on top.
		activityStack.remove(this);
		activityStack.push(this);
		// App is always attached to the activity that was just resumed.
		App.getInstance().attachActivity(this);
	}
	

	@Override
	public boolean onSearchRequested() {
		// Returning false means no search is started.
		return false ;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Start and stop are reported to GlobalAppMonitor after the superclass call.
		GlobalAppMonitor.notifyComponentStart(this);
	}
	
	
	
	@Override
	protected void onStop() {
		super.onStop();
		GlobalAppMonitor.notifyComponentStop(this);
		
		// An activity stopped while another is on top stays on the stack until it is resumed again
		// or destroyed.
		if(activityStack.size() > 0 && activityStack.peek() == this) {
			activityStack.pop();
			App.getInstance().attachActivity(activityStack.isEmpty() ? null : activityStack.peek());
		}
	}
	
	protected final void showStartupNoticeOnce() {
		try {
			// If showAlert throws, the flag stays true and a later call tries again.
			if(showStartupNotice) {
				showAlert(0, StringIds.STARTUP_NOTICE_MESSAGE, StringIds.STARTUP_NOTICE_BUTTON, null);
				showStartupNotice = false;
			}
		}catch(Throwable e) {
			
		}
	}
	
	protected final boolean isActivityResumed() {
		return resumed;
	}
	
	/**
	 * Finishes the activity; the process exits once it is destroyed.
	 */
	public final void finishAndExit() {
		// Set before finish, so the onDestroy that follows ends the process.
		exitOnDestroy = true;
		finish();		
	}
	
	public void hideKeyboard(View parent) {
		// inputMethodManager is set in onCreate, so this must not be called before then.
		inputMethodManager.hideSoftInputFromWindow(parent.getApplicationWindowToken(), 0);
	}
	
	/**
	 * pendingUpdate is set on every showIssueUpdatePopup call; pendingIssue and pendingObject are
	 * set only when the update dialog is shown.
	 */
	P4PFragment pendingUpdate;
	Issue pendingIssue;
	Object pendingObject;
	/**
	 * The floating in-app dialog from layoutShowNewInappMessages, kept so its next call can
	 * dismiss it.
	 */
	protected InappMessageDialog inappFragment = null;

	// default issue-update popup callback
	protected static void applyIssueUpdate(Issue issue) {
		// Same steps as the download branch of showIssueUpdatePopup, plus resetChanges for a
		// MergedIssue after the download is queued; errors are logged, not thrown.
		try {
			App.getInstance().getArchive().addTransaction(issue, true);
			App.getInstance().getArchive().save();
			App.createDownload(issue).start();
			if(BitmapCache.getInstance() != null) {
				BitmapCache.getInstance().removeGroup(issue.getIssueId());
			}

			App.getInstance().downloadIssue(issue);
			
			if(issue instanceof MergedIssue) {
				((MergedIssue)issue).resetChanges();
			}
			
		}catch(final Throwable e) {
			Log.e(P4PActivity.class.getSimpleName(), "Error in default onIssueUpdatePopupOptUpdate", e);
		}
	}
	
	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {

		// When the user session consumes the result, the superclass never sees it.
		if(UserSession.getInstance().handleActivityResult(aRequestCode, aResultCode, aData) )
			return;

		super.onActivityResult(aRequestCode, aResultCode, aData);
	}
	
	
	@Override
	public void onLoadStart() {
		if(progressDialog != null) {
			// The loading text is set again each time before showing.
			progressDialog.setMessage(getText(StringIds.LOADING_MESSAGE));
			progressDialog.show();
		}
		
	}

	@Override
	public void onLoadEnd() {
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
	}
	


}
