/*
 * Holds the process-wide application singleton, the current initialization result and two
 * encrypted stores: the subscription storage and the billing archive that loadStorage opens.
 * Initialization runs through initApp or startBackgroundInit, which start an AppInitAsyncTask or
 * reuse a cached state; setState records the result and rebuildState then shows dialogs, posts
 * evAppInitDone and hands the state to the listener or the attached activity. Purchases enter
 * through the SessionHooks callbacks and processOrderWithMode, which add entries to storage;
 * sendDownloads then validates pending records with the service through processRecord. syncState
 * pulls the server's purchase list and applyPurchases rebuilds storage from it. Most mutating
 * methods are synchronized on the instance, and loadStorage must have run before anything touches
 * storage or the archive.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.obnomex.events.Events;
import com.obnomex.p4p.billing.BillingRecord;
import com.obnomex.p4p.billing.BillingStore;
import com.obnomex.p4p.billing.DialogTexts;
import com.obnomex.p4p.billing.Download;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.billing.LicenseCheck;
import com.obnomex.p4p.billing.Period;
import com.obnomex.p4p.billing.PeriodKind;
import com.obnomex.p4p.billing.Product;
import com.obnomex.p4p.billing.ProductGroup;
import com.obnomex.p4p.billing.PurchaseOption;
import com.obnomex.p4p.billing.PurchaseRecord;
import com.obnomex.p4p.billing.Selector;
import com.obnomex.p4p.billing.SubscriptionStore;
import com.obnomex.p4p.billing.Subscription;
import com.obnomex.p4p.billing.TimedRecord;
import com.obnomex.p4p.cache.BitmapCache;
import com.obnomex.p4p.cloud.CloudSync;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InAppMessages;
import com.obnomex.p4p.sso.SsoSession;
import com.obnomex.paylib.PurchaseActivator;
import com.obnomex.paylib.PurchaseInfo;
import com.obnomex.paylib.SessionHooks;
import com.obnomex.paylib.UserSession;
import com.obnomex.paylib.market.MarketSession;
import com.obnomex.pushlib.PushManager;
import com.obnomex.resources.R;
import com.obnomex.util.DateUtils;
import com.obnomex.util.ProcessUtils;
import com.obnomex.util.TextAssetStore;
import com.obnomex.util.download.CompletionListener;
import com.obnomex.util.download.DownloadItem;
import com.obnomex.util.download.DownloadManager;
import com.obnomex.util.download.DownloadTask;
import com.obnomex.util.thumb.ThumbManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * Base application class of the P4P engine.
 */
public abstract class App extends Application implements StatusListener,SessionHooks,CompletionListener {

    /**
     * Both executors are static and single-threaded, so tasks submitted to either one run one at a
     * time in submission order, shared by the whole process.
     */
    private static ExecutorService mainExecutor = Executors.newSingleThreadExecutor();
    private static ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    public static ExecutorService getMainTaskExecutor() {
        return mainExecutor;
    }

    public static ExecutorService getBackgroundExecutor() {
        return backgroundExecutor;
    }

	/**
	 * Assigned in onCreate; until then getInstance and get return null.
	 */
	private static App instance = null;
	/**
	 * A non-null task blocks initApp and startBackgroundInit from starting another run;
	 * rebuildState clears it unless the state is null or offline.
	 */
	BaseAsyncTask<Boolean, Void, InitResult> initTask = null;

	protected String appKey = null;
	protected static int freeDays = 7;
	public static int graceDays = 3;
	public static int trialDays = 90;
	
	/**
	 * Blocking dialog shown while a long operation is running
	 */
	QuitDialog monitor;
	
	/**
	 * Current initialization state
	 */
	private InitResult state;
	private InitListener initListener;
	private SubscriptionStore storage;
	/**
	 * Currently attached activity, if any
	 */
	private P4PActivity activity;
	/**
	 * Text asset cache
	 */
	private TextAssetStore cache;
	/**
	 * When set, applyPurchases keeps document-based purchases whose issue cannot be found as
	 * pending issue entries instead of dropping them.
	 */
	protected static boolean debugEnabled = false;
	private BillingStore archive;
	/**
	 * Guards initializeServices so its setup runs only once per instance.
	 */
	private boolean initialized = false;
	private SsoSession ssoSession;
	/**
	 * Set while pending billing records are being processed; sendDownloads refuses to start
	 * another run until processPendingQueue resets it to null.
	 */
	private Thread syncThread = null;
	/**
	 * Set while download reports are being sent; sendPdfDownloadReports skips while it is non-null
	 * and sendPdfReports resets it.
	 */
	private BaseAsyncTask<Void, Void,Boolean> reportTask = null;
	private Class<?> activityClass = null;
	/**
	 * Lazily filled by hasFeature from the main json and reset by rebuildState so a new state is
	 * parsed again.
	 */
	private HashSet<String> features = null;
	
	
	public App() {
		super();
	}
	
	public App(Application application) {
		// Attaching the given application as base context makes context calls on this instance go
		// through that application.
		attachBaseContext(application);
	}

	public static App getInstance() {
		return instance;
	}

	/**
	 * Same as getInstance().
	 */
	public static App get() {
		return instance;
	}
	
	protected static void onInit() {
		;
	}
	
	public static boolean isDemoMode() {
		return false;
	}
	
	public static boolean isBetaBuild() {
		return false;
	}

	/**
	 * Starts a purchase through the user session if the purchase info
	 * refers to the given product.
	 * @return the session result, or null if the product does not match
	 */
	public static String startPurchase(final Activity context, PurchaseActivator activator, Product product, PurchaseInfo info, Object source) {
		// The purchase info is changed before the session sees it: the trial flag is copied from
		// the product and any payload is cleared. Ids are compared case-insensitively, and on a
		// mismatch the session is not called and null is returned.
		String result = null;
		if (info.getProductId().equalsIgnoreCase(product.getProductId())) {
			info.setTrial(product.isTrial());
			info.setPayload(null);
			result = UserSession.getInstance().startPurchase(context, activator, info,source);
		}
		return result;
	}
	
	public static void resumeDownloads() {
		// Runs every registered license check whose check is due; nothing else is started here.
		Iterator<LicenseCheck> checks = LicenseCheck.getAllChecks().iterator();
		while (checks.hasNext()) {
			LicenseCheck check = checks.next();
			if (check.isCheckDue()) {
				check.check();
			}
		}
	}

	public static boolean isSandbox() {
		return false;
	}
	
	public static boolean isAmazonBuild() {
		return false;
	}

	/** Whether the iOS template zip serves when a group has an Android one too. */
	public static boolean useIosTemplate() {
		return false;
	}
		
	/**
	 * Removes downloads whose issues are no longer known or no longer
	 * accepted by the selector.
	 * @param selector
	 */
	private synchronized void applyDownloadStatus(Selector selector) {
		// Download keys are parsed as integer issue ids and looked up first in the places json,
		// then in the archive. A key that is not a number throws inside the try, so that item is
		// left untouched. Items whose issue the selector rejects are removed from the archive and
		// deleted, and their cached bitmaps are dropped when a bitmap cache exists.
		DownloadItem[] items = DownloadManager.getInstance().getItems();
		for (int i = 0; i < items.length; i++) {
			try {
				DownloadItem item = items[i];
				int id = Integer.parseInt(item.getKey());
				Issue issue = state.getPlacesJson().getDocumentById(id);
				if (issue == null) {
					issue = getArchive().findTransaction(id);
				}
				if (issue == null) {
					// no more mapping
					items[i].delete();
				} else if (!selector.accepts(issue)) {
					// not accepted
					instance.getArchive().removeTransaction(issue);
					items[i].delete();
					if (BitmapCache.getInstance() != null) {
						BitmapCache.getInstance().removeGroup(issue.getIssueId());
					}
				}
			} catch (Throwable e) {
				;
			}
		}
	}
	
	private boolean hasSsoSession() {
		return ssoSession != null;
	}
	
	
	/**
	 * Validates one pending record with the service. The result is true when the subscription's
	 * group no longer exists, when the service reports an active premium license, or for any
	 * TimedRecord; processOrderWithMode uses it as the order result while processPendingQueue
	 * ignores it.
	 */
	private boolean processRecord(BillingRecord record) {
		boolean result = false;
		if (record instanceof Subscription) {
				Subscription abo = (Subscription)record;
				// The subscription's length in days is sent as duration; purchase records send 1
				// and timed records send 0.
				int days = SubscriptionStore.daysBetween(abo.getStartDate(), abo.getEndDate());
				ProductGroup pl = state.getPlacesJson().getGroupById(abo.getGroupId());
				if (pl == null) {
					// Group does not exist in the main json, purge..
					result = true;
				} else {
					// The issue nearest to the subscription start supplies the issue id that is
					// sent, or 0 when the group has no such issue.
					Issue check = pl.nearestDocument(abo.getStartDate());
					int idx = 0;
					if (check != null) {
						idx = check.getIssueId();
					}
					ServiceResponse<LicenseInfo> resp = P4pRequests.fetchSubscription(abo.getProductId(),days,abo.getGroupId(), idx, abo.getStartDate(),abo.getTransactionId(),state.getMainJson().getPaymentsBuyV2(),abo.getContext(),abo.getPriceLabel(),abo.getReceipt(),abo.getSignature());
					if (resp.success && resp.payload.active) {
						abo.applyUpdate(resp.payload);
						result = resp.payload.isPremium();
					}
					// Keep pending if an error occurred so the record is retried
					if (resp.success) {
						if (resp.payload.active) {
							abo.applyUpdate(resp.payload);
							result = resp.payload.isPremium();
						} else if (!resp.payload.isPremium() && !resp.payload.trial) {
							// No premium history, release from pending
							abo.applyUpdate(resp.payload);
						}
					}
				}
						
		} else if (record instanceof PurchaseRecord) {
			PurchaseRecord pur = (PurchaseRecord)record;
			ServiceResponse<LicenseInfo> resp = P4pRequests.fetchSubscription(pur.getProductId(),1,pur.getGroupId(), pur.getIssueId(), pur.getStartDate(),pur.getTransactionId(),state.getMainJson().getPaymentsBuyV2(),pur.getContext(),pur.getPriceLabel(),pur.getReceipt(),pur.getSignature());
			if (resp.success) {
				if (resp.payload.active) {
					pur.applyResult(resp.payload);
					result = resp.payload.isPremium();
				} else if (!resp.payload.isPremium() && !resp.payload.trial) {
					// No premium history, abort
					pur.applyResult(resp.payload);
				}
			}
		} else if (record instanceof TimedRecord) {
				TimedRecord p = (TimedRecord) record;
				// Timed records are sent without context, price label, receipt or signature, and
				// are marked processed only on an active answer; the method returns true for them
				// in every case.
				ServiceResponse<LicenseInfo> resp = P4pRequests.fetchSubscription(p.getProductId(),0,p.getGroupId(), p.getIssueId(), p.getStartDate(),p.getTransactionId(),state.getMainJson().getPaymentsBuyV2(),null,null,null,null);
                //mark this semi-record as processed on success
                if (resp.success && resp.payload.active) {
                    p.markProcessed();
                }
				result = true;
		}
		return result;
	}
	
	/**
	 * Adds a time based entry for the given product to the local storage.
	 * @param productId
	 * @param txnId
	 * @param start
	 * @param end may be null
	 * @return true if an entry has been added
	 */
	private synchronized boolean scheduleAboPeriod( String productId, String txnId, Date start, Date end) {
		// Returns false when the product is unknown, when its period kind maps to cases 1 to 4, or
		// when anything throws; a period type of 0 indexes the case table at -1 and also ends in
		// the catch.
		boolean result = false;
		try {
			Product product = state.getPlacesJson().findProduct(productId);
			if (product != null) {
				switch (PeriodSwitchMap.CASES[product.getPeriodType() - 1]) {
				case 1:
                case 2:
                case 3:
                case 4:
					// no period entry for these kinds
					break;
				default:
					// The period is anchored on the account's latest issue: a start after its
					// release date is moved back to that date, so the entry always covers that
					// issue.
					Issue zero = product.getAccount().getLatestDocument();
					if (zero != null) {
						if (start.after(zero.getReleaseDate())) {
							start = zero.getReleaseDate();
						}
						if (end == null) {
							// A missing end is derived from the release date through
							// DateUtils.offset with 1; if the resulting end lies before start no
							// entry is added and the result stays false.
							end = DateUtils.offset(zero.getReleaseDate(),1);
						}
						if (end.before(start)) break;
					} else {
						// Without any issue only a missing end is derived, from the server date,
						// and the end-before-start check runs only in that case.
						if (end == null) {
							end = DateUtils.offset(DeviceSettings.getServerDate(),1);
							if (end.before(start)) break;
						}
					}
					storage.addAboPeriod(product.getAccount(), start, end, txnId);
					result = true;
					break;
				}
			}
		} catch (Throwable e) {
			;
		}
		return result;
	}
	
	public static String getFlavorSuffix() {
		return "";
	}
	
	public static Date now() {
		return new Date();
	}

	public static long nowSeconds() {
		return System.currentTimeMillis() / 1000;
	}
	
	public static long nowMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Indicates that doc accesibility has changed by activating or deleting documents
	 */
	public static void notifyDocAccessUpdated() {
		// Posted with a null payload; listeners only learn that access changed, not which
		// documents.
		Events.post("evDocAccessUpdated",(Object) null);
	}
	
	/**
	 * Activates a single product and processes the resulting order.
	 * @param productId
	 * @param txnId
	 * @param context
	 * @param pricelabel
	 * @return
	 */
	private synchronized boolean activateProduct( String productId, String txnId, String context, String pricelabel) {
		// An already stored key counts as success without doing anything. Unknown products,
		// products not of kind SINGLE, products without a default issue and any exception all
		// return false; otherwise the order is processed with refresh off, so no download starts.
		boolean result = true;
		try {
			if (!storage.hasKey(productId )) {
				Product product = state.getPlacesJson().findProduct(productId);
				if (product == null) {
					result = false;
				} else if (product.getPeriodType() != PeriodKind.SINGLE) {
					result = false;
				} else {
					Issue zero = product.getAccount().defaultIssueFor(product);
					if (zero == null) {
						result = false;
					} else {
						processOrder(new PurchaseOption(product,zero,context,pricelabel), txnId,false);
					}
				}
			}
		} catch (Throwable e) {
			result = false;
		}
		return result;
	}	
		
	public static InitResult identityState(InitResult state) {
		return state;
	}
	
	/**
	 * Creates the download item for a full issue.
	 * @param issue
	 * @return
	 */
	public static com.obnomex.util.download.DownloadItem createDownload(Issue issue) {
		// Offline page-by-page issues with available catalog properties download only the first
		// split-zip part, formatted from the pattern with "1", and report size 0. Other issues
		// download the full zip, preferring the remote url with the local zip path as mirror. The
		// item key is the issue id string, which applyDownloadStatus later parses back.
		DownloadItem result = null;
		if (issue.isPageByPage() && issue.getCatalog().getProperties().isAvailable() && AppConfig.offlineMode) {
			result = DownloadManager.getInstance().createItem(issue.getIdString(), String.format((issue.getSplitZipPattern()),Integer.toString(1)), issue.getVersionKey(), 0);
		} else {
			String dl = issue.getRemoteUrl();
			if (dl == null) {
				result = DownloadManager.getInstance().createItem(issue.getIdString(),issue.getZipPath(),issue.getVersionKey(),issue.getPdfSize());
			} else {
				result  = DownloadManager.getInstance().createMirroredItem(issue.getIdString(), new String[] {dl, issue.getZipPath()},issue.getVersionKey(),issue.getPdfSize() );
			}
		}
		return result;
	}

	/**
	 * Sets the default time zone to the available one matching the id.
	 * @return true if a matching time zone was found
	 */
	public static boolean setTimeZoneById(String id) {
		// Matching ignores case and the first match wins; without a match, or for a null id, the
		// default time zone stays unchanged and false is returned.
		boolean result = false;
		String[] present = TimeZone.getAvailableIDs();
		for (int i = 0; i < present.length; i++) {
			if (present[i].equalsIgnoreCase(id)) {
				TimeZone.setDefault(TimeZone.getTimeZone(present[i]));
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Creates the download item for the preview of an issue.
	 * @param issue
	 * @return
	 */
	public static DownloadItem createPreviewDownload(Issue issue) {
		// The remote url gets ".preview.zip" appended and is tried before the preview zip path;
		// without a remote url only the preview zip path is used. Preview items are keyed by the
		// preview zip name and report size 0.
		DownloadItem result = null;
		String dl = issue.getRemoteUrl();
		if (dl == null) {
			dl = null;
		} else {
			dl += ".preview.zip";
		}
		if (dl == null) {
			result = DownloadManager.getInstance().createItem(issue.getPreviewZipName(),issue.getPreviewZipPath(),issue.getVersionKey(), 0);
		} else {
			result  = DownloadManager.getInstance().createMirroredItem(issue.getPreviewZipName(), new String[] {dl, issue.getPreviewZipPath()},issue.getVersionKey(), 0 );
		}
		return result;
	}

	/**
	 * A freshly built session replaces the current one only if it is not equal, so an equal
	 * session object stays in place. Any exception while building it clears the session and
	 * returns false; setState ignores that result.
	 */
	private boolean updateSsoSession(InitResult state) {
		boolean result = false;
		try {
			if (ssoSession ==  null) {
				ssoSession = new SsoSession(state);
			} else {
				SsoSession session = new SsoSession(state);
				if (!session.equals(ssoSession)) {
					ssoSession = session;
				}
			}
			result = true;
		} catch (Throwable e) {
			ssoSession = null;
		}
		return result;
	}
	
	public boolean shouldShowLogin () {
		return true;
	}

	final String getAppKey() {
			return appKey;
	}
	
	/**
	 * @return the current init state
	 */
	public final InitResult getState() {
		return state;
	}
	
	public final long getStateVersion() {
		// Uses the state's start time as version, so a new init result gives a new version;
		// without a state the version is 0.
		return state == null ? 0 : state.getStartTime();
	}

	/**
	 * @return the storage
	 */
	public final SubscriptionStore getStorage() {
		return storage;
	}
	
    public final synchronized BillingStore getArchive() {
        return archive;
    }


	/**
	 * Returns a directory which can be used as data root.
	 * @return
	 */
	public final File getExternalDir() {
		// Android returns null here when shared storage is unavailable, and every file path built
		// on it depends on this directory.
		return getApplicationContext().getExternalFilesDir(null);
	}

	public final P4PActivity getActivity() {
		return activity;
	}
	
	/**
	 * Runs once: the monitor is installed, thumbnails are cached under the external cache dir,
	 * downloads are rooted at the external dir, then the text cache and the paylib follow.
	 * initPaylib must have run before initApp, which returns false while no user session exists.
	 */
	public final void initializeServices() {
		if (!initialized) {
			GlobalAppMonitor.install(this);
			ThumbManager.init(getApplicationContext(),getExternalCacheDir());
			ThumbManager.init(getApplicationContext(),getExternalCacheDir());
			DownloadManager.init(getApplicationContext(),getExternalDir());
			cache = new TextAssetStore(getApplicationContext());
			initPaylib();
			initialized = true;
		}
	}
	
	/**
	 * Notifies waiting activities to update their state
	 * after the init state has been set
	 */
	public final synchronized void rebuildState() {
		// The monitor may be null here; any exception from showing it is swallowed and the field
		// is then cleared so startMonitor can create a new one.
		try {
			monitor.showDialog();
		} catch (Throwable e) {
			
		}
		monitor = null;
		// Refresh features in any case
		features = null;
		// Hand the key of the main json to a market session
		if (state != null) {
			try {
				// For states with status 1 or 2, the main json's product mapping is handed to the
				// session as license key, but only if the session is a market session.
				if (UserSession.getInstance() != null && (state.getStatus() == 1 || state.getStatus() == 2)) {
					String gpKey = state.getMainJson().getGpProductMapping();
					if (gpKey != null) {
						if (UserSession.getInstance() instanceof MarketSession) {
							UserSession.setLicenseKey(gpKey);
						}
					}
				}
			} catch (Throwable e) {
				;
			}
		}
		// An offline state keeps the init task reference, which stops initApp and
		// startBackgroundInit from starting a new task.
		if (state == null || state.isOffline()) {
			;
		} else {
			initTask = null;
		}
		if (state == null) {
			// A missing state becomes a status -1000 result; since the status branches sit in the
			// else part, this replacement skips all dialogs and goes straight to posting the
			// event.
			state = new InitResult(-1000);
		} else {
			// The base setAppId throws IllegalStateException with a NoSuchMethodException cause,
			// which is rethrown here, so subclasses with status-3 states must override it. Other
			// failures are ignored, and this status returns before evAppInitDone is posted.
			if (state.getStatus() == 3) {
				try {
					setAppId(state.session.appId);
				} catch (IllegalStateException e) {
					if (e.getCause() instanceof NoSuchMethodException) {
						throw e;
					}
				} catch (Throwable e) {
				}
				return;
			}
			// Statuses 100, -1, -1000 and -1001 each show their dialog and return early only when
			// an activity is attached; without one they fall through and the state is still
			// delivered.
			if (state.getStatus() == 100 && activity != null) {
				com.obnomex.p4p.billing.AppConfig conf = state.getMainJson();
				String dl =  conf.getAndroidStoreLink();
				activity.showErrorAndExit(null,conf.getUpdateText(),dl);
				return;
			}
			if (state.getStatus() == -1 && activity != null) {
				P4PActivity t = activity;
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(t);
					builder.setMessage(t.getText(R.string.p4pengine_incompatible_version).toString());
					builder.setNegativeButton("Ok", new ReloadClickListener(activity));
					builder.setOnCancelListener(new ReloadCancelListener(activity));
					builder.create().show();
				} catch (Throwable e) {
				}
				return;
			}
			if (state.getStatus() == -1000 && activity != null) {
				P4PActivity t = activity;
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(t);
					builder.setMessage(R.string.p4pengine_connection_error);
					builder.setNegativeButton(R.string.p4pengine_btn_dialog, new RetryClickListener(activity));
					builder.setOnCancelListener(new RetryCancelListener(activity));
					builder.create().show();
				} catch (Throwable e) {
				}
				return;
			}
			if (state.getStatus() == -1001 && activity != null) {
				P4PActivity t = activity;
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(t);
					builder.setMessage(R.string.p4pengine_cms_error);
					builder.setNegativeButton(R.string.p4pengine_btn_dialog, new FinishClickListener(activity));
					builder.setOnCancelListener(new FinishCancelListener(activity));
					builder.create().show();
				} catch (Throwable e) {
				}
				return;
			}
			// Status 2 shows the startup notice on the attached activity at once, while status 1
			// only sets the static flag for later. Either one restarts CloudSync when
			// AppConfig.networkError is set and it is not running.
			if (state.getStatus() == 2 && activity != null) {
				activity.showStartupNoticeOnce();
			    if (AppConfig.networkError && !CloudSync.isRunning()) {
			        CloudSync.start();
                }
			} else if (state.getStatus() == 1) {
				P4PActivity.showStartupNotice = true;
				if (AppConfig.networkError && !CloudSync.isRunning()) {
					CloudSync.start();
				}
			}
		}
		Events.post("evAppInitDone",state);
		// An init listener takes precedence; otherwise the result is posted to the activity's
		// decor view, so ActivityResultTask runs on the UI thread.
		if (initListener == null) {
			if (activity != null) {
				P4PActivity me = activity;
				InitResult result = state;
				ActivityResultTask task = new ActivityResultTask(me,result);
				task.attach(me);
				activity.getWindow().getDecorView().post(task);
				activity.getWindow().getDecorView().postInvalidate();
			}
		} else {
			initListener.onResult(state);
		}
		// With screenSizeMin non-zero, a resumed activity and an online state, each COUPON message
		// gets its own coupon task before the general in-app message task is queued.
		if (AppConfig.screenSizeMin!= 0) {
			if (activity != null && activity.isActivityResumed() && state != null && !state.isOffline()) {
				List<com.obnomex.p4p.inappmsg.InappMessage> messages = InAppMessages.getInstance().getMessages();
				for (int i = 0; i < messages.size();i++) {
					InappMessage msg = messages.get(i);
					if (msg.getType().equals("COUPON")) {
						activity.runOnUiThread(new ShowCouponTask(this, msg));
					}
				}
			    activity.runOnUiThread(new ShowInappMessagesTask(this));
			}
		}
		// Hello messages are shown only when screenSizeMax is non-zero and the attached activity
		// is resumed.
		if (AppConfig.screenSizeMax ==0) {
			;
		} else {
			if (activity != null && activity.isActivityResumed()) {
				activity.runOnUiThread(new ShowHelloMessagesRunnable(this));
			}			
		}
	}
	
	public final TextAssetStore getCache() {
		return cache;
	}
	
	/**
	 * Synchronous call to sync all purchases with the remote portal
	 */
	public final synchronized void syncAll() {
		// syncState hands its fourth argument to applyPurchases as refresh and its fifth as
		// clearPending, so both flags are on here.
		syncState(getState(), getStorage(),getArchive(), true,true);
	}	
	
	public InitResult prepareState(InitResult state) {
		state.resetUnknownInfo(null);
		return state;
	}

	public abstract String getResourceString(int ressourceId);
	
	/**
	 * Registers the update check if an app identifier is configured.
	 * @param activity
	 */
    public final void checkForUpdates(Activity activity) {
    	// The identifier is the resource string with id AppConfig.defaultLimit; nothing is
    	// registered when it is null or empty.
    	String name = getResourceString(AppConfig.defaultLimit);
    	if (name != null && name.length() != 0) {
    		net.hockeyapp.android.CrashManager.register(activity, name, new HockeyCallbacks(this));
    	} 
    }
    
	/**
	 * Attaches the activity in front; the reader is no P4PActivity, so while it is in front no
	 * activity is attached.
	 */
	public final void attachActivity(Activity act) {
		// Any activity that is not a P4PActivity clears the attachment, so rebuildState's
		// activity-dependent branches are skipped while it is in front.
		activity = act instanceof P4PActivity ? (P4PActivity) act : null;
	}
	
	/**
	 * Can be overridden
	 * @param storage
	 */
	protected void onStorageReady(SubscriptionStore storage) {}
	

	/**
	 * Adds a period entry for a probe subscription of the given issue
	 * @param doc
	 * @param info
	 */
	public final void registerProbeAbo(Issue doc, PageInfo info, boolean silent) {
		// The credential combines the catalog key with the ISO-formatted release date, for example
		// "android.probeAbo.<key>.<date>". The period is computed from info.updated and the issue,
		// stored without context, receipt or signature, and then sendDownloads(true) hands pending
		// records to a background thread.
		Product product = doc.getCatalog().getRoot().productByName(info.url);
		String credential = "android.probeAbo." + doc.getCatalog().getKey() + "." + AppConfig.isoDateFormat.format(doc.getReleaseDate());
		Period period = SubscriptionStore.computePeriod(product, info.updated, doc);
		instance.storage.addPeriodEntry(doc.getCatalog().getRoot(), product,period.start, period.end, credential, null, null, null, null);
		instance.sendDownloads(true);
	}		

	/**
	 * Adds the probe subscription period for the checked product (info.url) of the products,
	 * starting at the latest issue of its group.
	 */
	public final void applyPageInfo(List<Product> products, PageInfo info, boolean silent) {
		for (Product product : products) {
			// Only the first case-insensitive match is used; the loop ends there even when its
			// group has no latest issue.
			if (product.getProductId().equalsIgnoreCase(info.url)) {
				Issue doc = product.getAccount().getLatestDocument();
				if (doc != null) {
					registerProbeAbo(doc, info, silent);
				}
				return;
			}
		}
	}

	/**
	 * @return true if issues are sold behind a paywall; overridden by the app
	 */
	public boolean isPaywallEnabled() {
		return false;
	}

	/**
	 * Overridden by subclass
	 */
	protected void onArchiveReady(BillingStore result) {}

    /**
	 * Download completion callback, does nothing by default.
	 */
	@Override
	public void onDownloadComplete(DownloadTask task) {
		;
	}


	public void setAppId(String mAppId) {
		// rebuildState rethrows this exception for status-3 states, so this method must be
		// overridden where app ids are used.
		throw new IllegalStateException("Implement this method in subclass if AppID is used - no resources in this P4Pengine version yet",new NoSuchMethodException());
	}

	@Override
	public final void onActivateProduct(String productSig, String orderId,String context, String pricingLabel) {
		// The activation result is discarded; a failed activation is not reported back to the
		// session.
		activateProduct(productSig,orderId, context,pricingLabel);
	}

	@Override
	public final void onScheduleAboPeriod(String productSignature ,String orderId, Date start, Date end, String context, String description) {
		// Context and description are not passed on; only the product, order id and dates reach
		// scheduleAboPeriod.
		scheduleAboPeriod(productSignature,orderId,start,end);
	}


	/**
	 * Processes all pending billing records and saves the storage.
	 */
	final synchronized void processPendingQueue(Vector<BillingRecord> pending) {
		// An exception aborts the remaining records, but storage is still saved and syncThread
		// reset, so the next sendDownloads call can retry.
		try {
			for (int i = 0; i < pending.size();i++) {
				processRecord(pending.get(i));
			}
		} catch (Throwable e) {
			;
		}
		storage.save();
		syncThread = null;
	}

	protected void initPaylib() {
		UserSession.init(this);
	}
	
	protected boolean shouldOverrideUrl(WebView view, String url) {
		return false;
	}
	
	public boolean downloadIssue(Issue doc) {
		boolean result = false;
		// The completion listener is this app, whose onDownloadComplete does nothing by default.
		BillingStore arch = instance.getArchive();
		DownloadItem dl = App.createDownload(doc);
		DownloadTask task = dl.getTask(true);
		task.addCompletionListener(this);
		// status 3: item already complete
		if (AppConfig.instance.isAuthorized() && dl.getState() != 3) {
			Download pend = arch.getOrCreatePending(doc,storage.getValues(doc));
			if (pend != null) {
				task.setReport(pend);
			}			
		}
		// The archive entry is written and saved before the task starts, so the issue is known
		// even if the download fails.
		arch.addTransaction(doc,true);
		arch.save();
		// The issue is marked purchased when it is temporarily entitled, or when it is not but its
		// catalog is pending at the server date.
		if (!this.storage.isTemporarilyEntitled(doc)) {
			if (this.storage.isPending(doc.getCatalog(),DeviceSettings.getServerDate())) {
				this.storage.addPurchased(doc);
			} 
		} else {
			this.storage.addPurchased(doc);
		}
		// A complete item starts no task and returns false; split-zip files get an extractor that
		// runs after the download.
		if (dl.getState() != 3) {
			if (Issue.isSplitZip(dl.getFileName())) {
				task.setPostProcessor(new com.obnomex.pdf.SplitZipExtractor(dl.getLocalPath(),doc.getSplitZipPattern(),false));
			}
			result = task.start();
		}
		return result;
	}	


	/**
	 * Adds a store entry for the given purchase option
	 */
	public final boolean processOrder(PurchaseOption switchTo, String transactionId, boolean refresh) {
		return processOrderWithMode(switchTo, transactionId, refresh,false);
	}

	/**
	 * Adds a store entry for the given purchase option and, if the paylib is
	 * active, validates it with the service.
	 */
	public boolean processOrderWithMode(PurchaseOption switchTo, String transactionId, boolean refresh, boolean restoreMode) {
		// Restore mode saves entries prefixed with restorePrefix and skips validation, so with the
		// paylib active the result stays false and no download starts. Case 4 stores an id entry
		// for the document; cases 5 to 10 store a period entry computed from the server date; any
		// other case stores nothing. Pending records are always handed to the background sync
		// afterwards.
		boolean result = false;
		if (switchTo == null) {
				result = false;
		} else {
			// without an active paylib the order counts as successful
			if (!AppConfig.isPayLibActive()) {
				result = true;
			} else {
				result = false;
			}
			switch (PeriodSwitchMap.CASES[switchTo.product.getPeriodType() - 1]) {
			case 4: {
				if (restoreMode) {
					instance.storage.saveIdEntry(switchTo.document, switchTo.product, AppConfig.instance.restorePrefix + transactionId, switchTo.getContext(), switchTo.getPriceLabel());
				} else {
	                PurchaseRecord pur = instance.storage.addIdEntry(switchTo.document, switchTo.product, transactionId, switchTo.getContext(), switchTo.getPriceLabel(),switchTo.getReceipt(), switchTo.getSignature());
	                if (AppConfig.isPayLibActive()) {
	                    result = processRecord(pur);
	                }
	            }
			}
				break;
			case 5:
			case 6:
			case 7:
			case 8:
	        case 9:
	        case 10:
                if (restoreMode) {
                    Date now = DeviceSettings.getServerDate();
                    Period period = SubscriptionStore.computePeriod(switchTo.product, now, switchTo.document);
                    instance.storage.savePeriodEntry(switchTo.document.getCatalog(), switchTo.product, period.start, period.end, AppConfig.instance.restorePrefix + transactionId, switchTo.getContext(), switchTo.getPriceLabel());
				} else {
                    Date now = DeviceSettings.getServerDate();
                    Period period = SubscriptionStore.computePeriod(switchTo.product, now, switchTo.document);
                    Subscription sub = instance.storage.addPeriodEntry(switchTo.document.getCatalog(), switchTo.product, period.start, period.end, transactionId, switchTo.getContext(), switchTo.getPriceLabel(), switchTo.getReceipt(), switchTo.getSignature());
					if (AppConfig.isPayLibActive()) {
						result = processRecord(sub);	
					}
				}
				break;
			default:
				break;
			}
			instance.sendDownloads(true);
	        // Example: a normal order with the paylib active downloads the document only when
	        // refresh is set and the service confirmed an active premium license.
	        if (refresh && result) {
	            downloadIssue(switchTo.document);
	        }
		}
		return result;
	}

	/**
	 * Called by the implementing App class to start the app initialization
	 */
	public final synchronized boolean initApp(InitListener listener) {
		// Returns true when a task is already running or one was started, and false when no user
		// session exists or the cached state was delivered again through rebuildState.
		boolean result = true;
		if (listener == null) {
			throw new IllegalArgumentException("Valid instance of AppInitListener must be supplied..");
		}
		this.initListener = listener;
		if (this.initTask == null) {
			Boolean local = Boolean.FALSE;
			if (appKey == null) {
				// The app key is built once from the Android id plus the flavor suffix, and
				// loadStorage later derives the storage keys from it.
				appKey = DeviceSettings.getAndroidId(getApplicationContext()) + getFlavorSuffix();
			}
			if ( UserSession.getInstance() == null) {
				result = false;
			} else {
				String productKey = UserSession.getInstance().getProductKey();
				if (productKey == null) {
					// Without a product key the task runs with a null key and a null argument.
					initTask = new AppInitAsyncTask(null, false);
					initTask.runTaskWith(new Boolean[] { null });
				} else {
					// A successful DeviceSettings initialization marks the run as local and clears
					// the pending flag on any cached state.
					if (DeviceSettings.initialize(getApplicationContext(), productKey,appKey)) {
						local = Boolean.TRUE;
						if (this.state != null) {
							state.clearPending();
						}
					}
					// Each of the three branches below reuses the cached state: a pending status 1
					// or 3 state younger than the poll interval; a status 2 state while offline;
					// or a status 2 state younger than the poll interval while online and the
					// cache is not invalidated.
					if (state != null && state.isPending() && ((state.getStatus() == 1 || (state.getStatus() == 3))) && state.getElapsedMillis() < AppConfig.instance.pollIntervalMillis) {
						// not yet time for a new evaluation
						rebuildState();
						result = false;
					} else if (state != null && state.getStatus() == 2 && !DeviceSettings.isNetworkAvailable()) {
						// Keep cache if not online
						rebuildState();
						result = false;
					} else if (state != null && state.getStatus() == 2 && (state.getElapsedMillis() < AppConfig.instance.pollIntervalMillis) && DeviceSettings.isNetworkAvailable() && !DeviceSettings.isCacheInvalidated()) {
						// Keep cache if cache has NOT been invalidated
						rebuildState();
						result = false;
					} else {
						initTask = new AppInitAsyncTask(productKey, false);
						initTask.runTaskWith(new Boolean[] { local }); 	
					}
				}
			}
		}
		return result;
	}

	
	/**
	 * Retrieves purchases from the server and stores them into the local storage.
	 * Must be called on a background thread.
	 * @param state
	 */
	public final synchronized boolean syncState(InitResult state, SubscriptionStore storage, BillingStore arch, boolean includePending, boolean refresh) {
		boolean result = false;
		// A failed request returns false and leaves storage untouched.
		ServiceResponse<Vector<ItemGroup>> resp =  P4pRequests.getSubscriptions(state.getMainJson().getPaymentsList());
		if (resp.success) {
			result = applyPurchases(resp.payload,state,storage,arch,includePending,refresh);
		}
		return result;
	}
	

	/**
	 * Applies the purchases pulled from the P4P service to the passed in storage.
	 * @param pur
	 * @param state
	 * @param storage
	 * @param billing
	 * @param refresh
	 * @param clearPending
	 */
    public synchronized boolean applyPurchases (List<ItemGroup> pur, InitResult state, SubscriptionStore storage, BillingStore billing, boolean refresh, boolean clearPending) {
		// Storage is emptied and rebuilt from the server list alone. Pending entries are copied
		// into tmp before the optional clear so probe subscription records can be reattached
		// below.
		storage.clearTemp();
		storage.clearExempt();
		storage.clearPeriodEntries();
		storage.clearAll();
		storage.clearTagProviders();
			ArrayList<TimedRecord> tmp = new ArrayList<TimedRecord>(storage.getPendingEntries());
		if (clearPending) {
			storage.clearPending();
		}
        Iterator<ItemGroup> tst = pur.iterator();
        // With refresh set, hidden items in the billing store are cleared before the groups are
        // applied.
        if (refresh) {
            billing.clearHidden(true);
        }
		while (tst.hasNext()) {
			ItemGroup g = tst.next();
				// g.total holds the group id, g.title the product name and g.position the issue
				// id; groups missing from the places json are skipped.
				ProductGroup pl = state.getPlacesJson().getGroupById(g.total);
				if (pl == null){
					// Group does not exist in the main json, skip..
					continue;
				}
				Product product = pl.productByName(g.title);
				if (product == null) {
					// For a subscription id without a known product a default product is created
					// from the first dated item only. A position of 0 or more stores an id entry
					// for that issue, if it can be found in the group or the archive. Otherwise a
					// period entry runs from the item's date for rank days, so a date D with rank
					// 30 ends at D plus 30 days.
					if (Product.isSubscriptionId(g.title)) {
						DatedItem earliest = g.items.firstElement();
						Calendar end = Calendar.getInstance();
						end.setTime(earliest.date);
						end.add(Calendar.DAY_OF_YEAR, earliest.rank);
						// create a default product for the subscription
						Product cust = new Product(pl,g.title,g.id);
						if (g.position >= 0) {
								Issue doc = pl.documentById(g.position);
								if (doc == null) {
									doc = archive.findTransaction(g.position);
								}
								if (doc != null) {
									storage.saveIdEntry(doc, cust, AppConfig.instance.restorePrefix + cust.getProductId(),null,null);
								}
						} else {
							storage.savePeriodEntry(pl, cust,earliest.date , end.getTime(), AppConfig.instance.restorePrefix + cust.getProductId(), null,null);
						}
					} else if (g.title.startsWith("PrintAbo.")) {
						if ( clearPending) {
							if (clearPending) {
								// Probe subscription, parse specifics, and check for existing credential
								String[] parsed = P4pRequests.parseCacheKey(g.title);
								if (parsed != null && storage.findPending(g.title) == null) {
									TimedRecord test = SubscriptionStore.findPendingByTag(g.title, tmp);
									if (test != null && test.getGroupId() == g.total) {
											storage.getPendingEntries().add(test);
									} else {
										storage.addPendingEntry(pl, parsed[0], parsed[1], g.items.firstElement().date);
									}
								}
							}
						}
					}
					
					continue;
				}
				Calendar cal = Calendar.getInstance();
			// Each dated item of a known product is handled on its own, and cal ends rank days
			// after the item's date.
			for (DatedItem dated : g.items) {
				cal.setTime(dated.date);
				cal.add(Calendar.DAY_OF_YEAR, dated.rank);
				switch (PeriodSwitchMap.CASES[product.getPeriodType() - 1]) {
		
				case 4:
				//	Document-based IDs	
				{
					// The issue is looked up by id in the group, then in the archive, and finally
					// by release date, where the found issue's matching product must equal the
					// title ignoring case. Without a match the purchase is kept only as a pending
					// issue entry, and only when debugEnabled is set.
					Issue doc = pl.documentById(g.position);
					if (doc == null) {
						doc = archive.findTransaction(g.position);
					}
					if (doc == null) {
						// try to find a document by release date
						Issue measure = pl.documentByDate(dated.date);
						if (measure != null) {
							Product pu = measure.findMatchingProduct();
							if (pu != null && pu.getProductId().equalsIgnoreCase(g.title)) {
								doc = measure;
							}
						}
					}
					if (doc != null) {
						storage.saveIdEntry(doc, product, AppConfig.instance.restorePrefix + g.position,null,null);
					} else {
						if (debugEnabled) {
							storage.addPendingIssueEntry(pl, g.position, dated.date, product.getProductId(), AppConfig.instance.restorePrefix + g.position,null,null);
						}
					}
					continue;
				}

                default: {
                    // Period entries are written into every group that offers the product, not
                    // only the group the purchase came from.
                    Iterator<ProductGroup> catalogs = state.getPlacesJson().getGroups().iterator();
                    while (catalogs.hasNext()) {
                        ProductGroup c = catalogs.next();
                        if (c.hasProduct(product.getProductId())) {
                            storage.savePeriodEntry(c, product, dated.date, cal.getTime(), AppConfig.instance.restorePrefix + product.getProductId(), null,null);
                        }
                    }
                }

			}
		}
		}
		LicenseCheck.forEachCheck(storage);
		if (clearPending) {
			// The pending refresh uses the instance's current state, not the state parameter.
			storage.refreshPending(this.state);
		}
		return storage.save();
	}

	/**
	 * Determines if current configuration denotes a large screen.
	 * @return
	 */
	public final boolean isLargeScreen() {
		// Below API 9 the result is always false. API 9 to 12 use the screen layout size bucket.
		// From 13 on, a smallest width of 530dp or more, or an undefined width of 0, counts as
		// large; for example 600dp gives true and 360dp gives false.
		boolean result = false;
		if (Build.VERSION.SDK_INT >= 9) {
			if (Build.VERSION.SDK_INT < 13) {
				if ((getResources().getConfiguration().screenLayout &  Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
					result = true;
				}
			} else {
				int width = getResources().getConfiguration().smallestScreenWidthDp;
				if (width != 0 && width < 530) {
					// not a large screen
				} else {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Applies the download status or starts a login, depending on shouldShowLogin().
	 */
	public final void restorePurchases() {
			// The base shouldShowLogin returns true, so unless a subclass overrides it this starts
			// a login instead of pruning downloads.
			if (!shouldShowLogin()) {
				instance.applyDownloadStatus(storage);
			} else {
				UserSession.getInstance().startLogin(this,null);
			}
	}
	
	/**
	 * Shows a blocking dialog on the attached activity
	 */
	protected final void startMonitor() {
		// At most one monitor exists, and only with an attached activity; it runs for
		// AppConfig.connectTimeout and rebuildState shows it and drops it.
		if (monitor == null && activity != null) {
			monitor = new QuitDialog(this);
			activity.runInBackground(monitor, AppConfig.connectTimeout);
		}
	}
	
	protected final void invalidateState() {
		// Requires a state; clearing the pending flag stops initApp from reusing the cached state
		// on its first reuse branch.
		instance.state.clearPending();
		Log.i("AppLifeCycle","state invalidated");
	}
	
	/**
	 * @return the sso session
	 */
	public final SsoSession getSsoSession() {
		return ssoSession;
	}
	
	
	public final void disconnectSso() {
		if (hasSsoSession()) {
			ssoSession.disconnect();
		}
	}
	
	/**
	 * Sends the pending open issue reports
	 */
	public final void flushPendingReports() {
		// Reports are sent only when the main json has a non-empty collector url; any failure,
		// including a missing state, is swallowed.
		try {
			String url = state.getMainJson().getOpenIssueCollectorUrl();
			if (url != null && url.length() > 0) {
				new PdfOpenReportTask(url).runTask();
			}
		} catch (Throwable e) {
			;
		}
	}
	
	/**
	 * Can be overridden
	 * @param state
	 */
	public InitResult finishState(InitResult state) {
		return state;
	}

	public final synchronized void loadStorage(String key) {
		// File names are MD5 hashes of key plus Android id plus a suffix, so each key and device
		// pair gets its own files under the external dir. The encryption keys come from key plus
		// appKey, which must already be set. Storage is loaded and announced before the archive,
		// and the push store shares the archive's key.
		String aid = DeviceSettings.getAndroidId(getApplicationContext());
		String storeName = DeviceSettings.md5(key + aid + ".am");
		String archName = DeviceSettings.md5(key + aid + ".arch");
		File archFile = new File(this.getExternalDir(),archName);
		File storeFile = new File(this.getExternalDir(),storeName);
		this.storage = new com.obnomex.p4p.billing.SubscriptionStore(storeFile.getAbsolutePath(),AppConfig.instance.getKeyB(key + appKey));
		storage.load();
		onStorageReady(storage);
		this.archive = new BillingStore(archFile.getAbsolutePath(),AppConfig.instance.getKeyC(key + appKey));
		archive.ensureLoaded();

		String pushName = DeviceSettings.md5(key + aid + ".push");
		PushManager.init(new File(this.getExternalDir(),pushName).getAbsolutePath(),AppConfig.instance.getKeyC(key+appKey));
		onArchiveReady(this.archive);
	}

	/**
	 * Sets the init state and updates the sso session
	 */
	final synchronized void setState(InitResult result) {
		// The SSO session is rebuilt from each new state.
		state = result;
		updateSsoSession(state);
	}
	
	/**
	 * Called from login workflow after the app id has changed
	 * @param appId
	 */
	protected final void onAppIdChanged(String appId) {
		// Subclass readiness runs first, then cloud sync restarts when AppConfig.networkError is
		// set, and only then are listeners told about the new app id and the changed document
		// access.
		onAppReady();
		if (AppConfig.networkError) {
			CloudSync.start();
		}
		Events.post("evAppIdChanged",appId);
		Events.post("evDocAccessUpdated",(Object) null);
	}

	protected void onAppReady() {
	}
	
	/**
	 * Sends the download reports and marks them as done on success
	 * @param submit
	 */
	final synchronized void sendPdfReports(List<Download> submit) {
		// Reports are marked done only when the request succeeds and the payload says done; the
		// archive is saved and reportTask cleared in every case, so a failed batch is sent again
		// later.
		try {
			ServiceResponse<SimpleStatus> resp =  P4pRequests.sendReport(state.getMainJson().getDownloadsReportUrl(),submit);
			if (resp.success && resp.payload.done) {
				Iterator<Download> i = submit.iterator();
				while (i.hasNext()) {
					Download dl = i.next();
					dl.markDone();
				}
				Log.i("PdfDownloadReport","Downloaded issues reported: " + submit.size());
			}
		} catch (Throwable e) {
			Log.e("PdfDownloadReport","Error sending reports",e);
		}
		getArchive().save();
		reportTask = null;
	}

    @Override
	public void onStatus(boolean setOnline) {
		// Like setAppId, the base implementation throws and must be overridden by subclasses that
		// receive status changes.
		throw new IllegalStateException("Implement this method in subclass if AppID is used - no resources in this P4Pengine version yet",new NoSuchMethodException());
    }

	/**
	 * Checks whether the main json lists the given feature.
	 * @param feature
	 * @return
	 */
	public final boolean hasFeature(String feature) {
		// The feature list is a JSON array of strings parsed once per state; for ["a","b"],
		// hasFeature("b") is true. A null list leaves an empty set cached, so later calls return
		// false without parsing again. A parse failure keeps whatever entries were added before
		// it.
		boolean result = false;
		try {
			if (features == null) {
				features = new HashSet<>();
				String list = state.getMainJson().getFeatures();
				if (list == null) {
					return result;
				}
				JSONArray array = new JSONArray(list);
				for (int i = 0; i < array.length(); i++) {
					features.add(array.getString(i));
				}
			}
			result = features.contains(feature);
		} catch (Throwable e) {
		}
		return result;
	}

	/**
	 * Starts the initialization without an init listener.
	 * @param force start a new task even if the state is still pending
	 * @return true if an init task has been started without a usable state
	 */
	public final synchronized boolean startBackgroundInit(boolean force) {
		boolean result = false;
		// Clearing the listener sends the result of this run to the attached activity instead.
		this.initListener = null;
		Boolean local = Boolean.FALSE;
		// drop the state if the language has changed
		if (state != null && !DeviceSettings.getInstance().getString(1, "de").equals(state.getLocale())) {
			state = null;
		}
		boolean hasState;
		if (state != null && (state.getStatus() == 1 || state.getStatus() == 2 || state.getStatus() == 3)) {
			hasState = true;
		} else {
			hasState = false;
		}
		if (this.initTask == null) {
			if (appKey == null) {
				appKey = DeviceSettings.getAndroidId(getApplicationContext()) + getFlavorSuffix();
			}
			if (UserSession.getInstance() != null) {
				String productKey = UserSession.getInstance().getProductKey();
				if (productKey == null) {
					initTask = new AppInitAsyncTask(null, false);
					initTask.runTaskWith(new Boolean[] { null });
					result = true;
				} else if (DeviceSettings.initialize(getApplicationContext(), productKey, appKey)) {
					Boolean loaded = Boolean.TRUE;
					if (state != null) {
						state.clearPending();
					}
					initTask = new AppInitAsyncTask(productKey, false);
					initTask.runTaskWith(new Boolean[] { loaded });
					result = true;
				} else {
					if (hasState) {
						rebuildState();
					}
					// Otherwise any usable state is delivered first, and a new task starts only
					// when there is no state, the state is not pending, or force is set; it is
					// told whether a state was already delivered.
					if (state == null || !state.isPending() || force) {
						initTask = new AppInitAsyncTask(productKey, hasState);
						initTask.runTaskWith(new Boolean[] { local });
					}
					if (!hasState) {
						result = true;
					}
				}
			}
		} else if (hasState) {
			rebuildState();
		} else {
			// A task is already running but no usable state exists, so the caller has to wait for
			// that task.
			result = true;
		}
		return result;
	}

	protected abstract AppConfig createConfig();

	public final void sendPurchaseReport(Issue doc) {
		try {
			if (doc != null) {
				String url = state.getMainJson().getOpenIssueCollectorUrl();
				if (url != null && url.length() > 0) {
					// Each report carries the current time in milliseconds; a null issue sends
					// nothing.
					new PdfOpenReportTask(doc, System.currentTimeMillis(),url).runTask();
				}
			}
		} catch (Throwable e) {
			;
		}
		
	}

	public final synchronized boolean sendDownloads(boolean delegate) {
		boolean result = false;
		Vector<BillingRecord> pending = storage.getPendingRecords();
		// Nothing happens when no records are pending or a sync thread is already set. With
		// delegate the records go to a new ItemSaveThread; without it they are processed on the
		// calling thread while this lock is held.
		if (pending.size() != 0 && syncThread == null) {
			if (delegate) {
				syncThread = new ItemSaveThread(this, pending);
				syncThread.start();
			} else {
				processPendingQueue(pending);
			}
			result = true;
		}
		return result;
	}

	public final synchronized boolean sendPdfDownloadReports(boolean delegate) {
		boolean result = false;
		// Only authorized configs send reports; one batch runs at a time, and reportTask blocks a
		// second one until sendPdfReports clears it.
		if (AppConfig.instance.isAuthorized()) {
			List<Download> produce = getArchive().getPendingEntries();
			if (produce.size() != 0 && reportTask == null) {
				reportTask = new ListSaveTask(this,produce);
				reportTask.runTask();
				result = true;
			} else {
				Log.i("PdfDownloadReport", "Download reports not sent - no complete reports or already running");
			}
		}
		return result;
	}

	/**
	 * Fetches the app info from the server and resyncs the purchases
	 * @return the app info, or null if the request failed
	 */
	public final AppInfo syncLicense(boolean refresh) {
		AppInfo result = null;
		ServiceResponse<AppInfo> app =  P4pRequests.fetchAppInfo(state.getMainJson().getGetAppIdUrl(),DeviceSettings.getInstance().getDeviceId());
		if (app.success && app.payload.success) {
			// A reset adopts the server's app id, resyncs, confirms the reset flag and restores
			// purchases. A new id is adopted without that confirmation. A changed app returns the
			// payload at once without syncing. Otherwise the account id stays and only purchases
			// are resynced and restored; a failed request returns null.
			if (app.payload.isReset) {
				DeviceSettings.getInstance().setAccountId(app.payload.appId);
				if (hasSsoSession()) {
					ssoSession.setUserId(app.payload.p4pSsoId);
				}
				syncState(state, storage, archive,refresh,true);
				P4pRequests.fetchAppSync(state.getMainJson().getSetResetFlagUrl(),app.payload.appId, DeviceSettings.getInstance().getDeviceId());
				instance.restorePurchases();
			} else if (app.payload.isNew) {
				DeviceSettings.getInstance().setAccountId(app.payload.appId);
				if (hasSsoSession()) {
					ssoSession.setUserId(app.payload.p4pSsoId);
				}
				syncState(state, storage, archive,refresh,true);
				instance.restorePurchases();
			} else if (app.payload.appChanged) {
				result = app.payload;
				return result;
			} else {
				if (hasSsoSession()) {
					ssoSession.setUserId(app.payload.p4pSsoId);
				}
				syncState(state, storage, archive,refresh,true);
				instance.restorePurchases();
			}
			result = app.payload;
		}
		return result;
	}


	public Class<?> getActivityClass() {
		return activityClass;
	}


	public DialogTexts createDialogTexts() {
		// The argument order must match DialogTexts: offline, general sync, new-version url,
		// reset, retry, quit and login texts.
		return new DialogTexts(getText(R.string.p4pengine_offline),
				getText(R.string.p4pengine_sync_general)
                , getText(R.string.p4pengine_new_version_url),
                getText(R.string.p4pengine_btn_reset)
                , getText(R.string.p4pengine_btn_retry)
                , getText(R.string.p4pengine_btn_quit)
				,getText(R.string.p4pengine_sync_login));
	}



    @Override
    public final void onSyncRequested(boolean restore) {
        // Only restore requests prune downloads, using storage as the selector.
        if (restore) {
            applyDownloadStatus(storage);
        }
    }

    public final void setNightMode(boolean night) {
        Configuration config = getResources().getConfiguration();
        int current = config.uiMode;
        if (night) {
            // The night bits are cleared before YES or NO is added, so other uiMode bits survive.
            // current is read before the change, so the configuration is updated and the event
            // posted only when the mode really changed.
            config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) +  Configuration.UI_MODE_NIGHT_YES;
        } else {
            config.uiMode =  (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) +  Configuration.UI_MODE_NIGHT_NO;
        }
        if (current != config.uiMode) {
            getResources().updateConfiguration(config,null);
            Events.post("uiNightModeChange", night);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // A locale that differs from the state's clears its pending flag so the next init does
            // not reuse it, and the dialog texts are rebuilt in the new language.
            if (state != null && !newConfig.locale.toString().equals(state.getLocaleName())) {
                state.clearPending();
            }
            AppConfig.session = createDialogTexts();
        } catch (Throwable e) {
        }

    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Config and dialog texts are created before the instance is published, and the logger is
		// flushed right after.
		ActivityManager.RunningAppProcessInfo proc = ProcessUtils.getCurrentProcess(getApplicationContext());
		Log.e("AppLifeCycle","App.onCreate: " + proc.processName );
		AccountTypes.init(this);
		AppConfig.instance = createConfig();
		AppConfig.session = createDialogTexts();
		instance = this;
		com.obnomex.util.Logger.flush();
		String current = AppConfig.instance.getAppVersion();
		String check = AppConfig.readVersionName(this);
		// The version name read from the package must start with the config's app version; for
		// example "3.2" passes with "3.2.1" but fails with "3.1.0", and then startup stops with
		// IllegalArgumentException.
		if (check.startsWith(current)) {
			;	
		} else {
			throw new IllegalArgumentException("app version IS: " + current + " SHOULD BE: " + check);
		}
		InappBrowserActivity.ensureDeclared(this);
	}
}
