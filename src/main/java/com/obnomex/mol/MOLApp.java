/*
 * Application object that decides which issues the user may open and downloads related issues
 * together. It acts as the storage's tag provider: accepts() runs license checks over the
 * documents sharing an issue's release date and caches value strings per issue id, which
 * getValues() later returns. finishState() picks the app group, or else the first group, as the
 * current document list and asks the payment session for the purchase items of their products;
 * onPurchaseItemsLoaded() fills the shared purchaseItems map under its own lock. downloadIssue()
 * also fetches the same-date issues and supplements of the main and app groups, and remembers the
 * requested issue so onDownloadComplete() can open it.
 */
package com.obnomex.mol;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.WebView;

import com.obnomex.events.Events;
import com.obnomex.mol.fragments.InappMessageDialog;
import com.obnomex.mol.xmlfeatures.Article;
import com.obnomex.mol.xmlfeatures.IssueListCache;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.App;
import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.p4p.InitResult;
import com.obnomex.p4p.ItemGroup;
import com.obnomex.p4p.P4pRequests;
import com.obnomex.p4p.PageInfo;
import com.obnomex.p4p.ServiceResponse;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.p4p.StatusLoadTask;
import com.obnomex.p4p.billing.BillingStore;
import com.obnomex.p4p.billing.DialogTexts;
import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.billing.LicenseCheck;
import com.obnomex.p4p.billing.MergedIssue;
import com.obnomex.p4p.billing.ProductGroup;
import com.obnomex.p4p.billing.Product;
import com.obnomex.p4p.billing.PurchaseOption;
import com.obnomex.p4p.billing.Selector;
import com.obnomex.p4p.billing.SubscriptionStore;
import com.obnomex.p4p.media.DirectoryProvider;
import com.obnomex.paylib.PurchaseItem;
import com.obnomex.paylib.PurchaseItemsListener;
import com.obnomex.paylib.UserSession;
import com.obnomex.pdf.PdfActivityRegistry;
import com.obnomex.pdf.PdfHTML5Activity;
import com.obnomex.uilib.InputDialogListener;
import com.obnomex.util.FileUtil;
import com.obnomex.util.download.DownloadTask;
import com.obnomex.util.thumb.ThumbManager;
import com.newscope.epaper.waz.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class MOLApp extends App implements Selector, PurchaseItemsListener {

   InputDialogListener uiController = null;

   // The issue last requested through downloadIssue and the key of its download;
   // onDownloadComplete opens that issue when a download with this key finishes, then clears both.
   private String pendingDocKey = null;
   private Issue pendingDocument = null;

   // Value strings per issue id, written by prepareDocument when an issue is accepted; getValues
   // reads them and falls back to an empty array.
   private SparseArray<String[]> docStringCache = new SparseArray<String[]>();

   // finishState seeds this map with null values under lowercase product ids to build the request
   // list, and onPurchaseItemsLoaded then puts the loaded items under their SKU. Every access
   // synchronizes on the map itself.
   private HashMap<String, PurchaseItem> purchaseItems = new HashMap<String, PurchaseItem>();

   public static boolean isEnabled(){
		return true;
	}


   // Merges the issues of the current places list with the archive and storage into MergedIssue
   // entries.
   public static List<MergedIssue> getAllIssues(){
	   return App.get().getArchive().mergeIssues(null, App.get().getState().getPlacesJson().getIssues(), false, App.get().getStorage());
   }

   // Resolves each document of the current state through the archive, keeping their order, into a
   // new list.
   public static List<Issue> getAllDocuments(){
	      List<Issue> iss =   App.get().getState().getDocuments();
	      List<Issue> found= new ArrayList<Issue>();

	   for(int i =0; i<iss.size();i++){
	      Issue is = App.get().getArchive().resolve(iss.get(i));
	      found.add(is);
	   }
	   return found;
   }

	public static void reset() {
	}

   public static AboCheckable create(String subscriberNumber,String zip){
      return new ExtAbo(subscriberNumber, zip);
   }

   // Settings are written with commit(), so the value is stored synchronously before the call
   // returns.
   public static void setAutoDownloadPdfs(boolean enable){
	   getPreferencesEditor().putBoolean("prefAutoDownloadPdfs", enable).commit();
   }

   public static void setDayMode(boolean enable){
	   getPreferencesEditor().putBoolean("prefDayMode", enable).commit();
   }

   // A group counts as a supplement when its short name ends with "SUPPLEMENT"; a group without a
   // short name never does.
   public static boolean isSupplement(ProductGroup pg) {
		return (pg.getShortName()==null? false :  pg.getShortName().endsWith("SUPPLEMENT"));
	}

	// strips the trailing " - SUPPLEMENT" from the short name
	public static String getIssueBaseName(ProductGroup pg) {
		// Example: "ABC - SUPPLEMENT" has 16 characters, so substring(0, 3) gives "ABC". The short
		// name must have at least 13 characters, or substring throws.
		return (pg.getShortName() == null ? null
				: pg.getShortName().substring(0,
						pg.getShortName().length() - 13));
	}

   public static void setMarkReadContent(boolean enable){
	   getPreferencesEditor().putBoolean("prefMarkReadContent", enable).commit();
   }



   public static MOLApp getInstance() {
		return (MOLApp) App.get();
	}

   // Looks up the groups named "<catalog name> - SUPPLEMENT" and returns the first of their
   // documents with doc's release date, or null when none matches.
   private Issue findSupplementDocument(Issue doc) {
      List<ProductGroup> supplements = getState().getPlacesJson().findGroupsByName(doc.getCatalog().getName() + " - SUPPLEMENT");

      for (ProductGroup pg : supplements) {
         for (Issue supp : pg.getDocuments()) {
            if (doc.getReleaseDate().equals(supp.getReleaseDate())) {
               return supp;
            }
         }
      }

      return null;
   }

   // For each document released on doc's date, accepts it when any due license check accepts it,
   // or when the storage holds a license for it or a group license for its catalog and date. On
   // success the storage's values are cached under doc's issue id. Any exception is logged and
   // counts as not accepted.
   private boolean prepareDocument(Issue doc) {

      try {
         List<LicenseCheck> checks;
         // The due checks are fetched once and reused for every target.
         checks = LicenseCheck.getDueChecks();

          List<Issue> targets = getState().getPlacesJson().findDocuments(doc.getReleaseDate());

          if (targets == null)
            return false;

         for (Issue target:targets){
        for (LicenseCheck check:checks){
            if(check.accepts(target)){
               // The values come from the matching target, which may be a different document with
               // the same date, but are stored under doc's id.
               docStringCache.put(doc.getIssueId(), getStorage().selectValues(target, this));
               return true;
            }
        }
                if (getStorage().hasLicense(target) || getStorage().hasGroupLicense(target.getCatalog(), target.getReleaseDate())) {
            docStringCache.put(doc.getIssueId(), getStorage().selectValues(target, this));
            return true;
                }
        }
      } catch (Throwable t) {
         Log.e("App", "DAF.hda error", t);
      }

      return false;
   }

   // Selector entry point. Its side effect fills the cache that getValues reads, so accepts must
   // have succeeded for an issue before getValues returns anything for it.
   @Override
   public final boolean accepts(Issue doc) {
      return prepareDocument(doc);
   }

   @Override
   public final String[] getValues(Issue doc) {
      // Never returns null: an issue that was not accepted gets an empty array.
      String[] result = docStringCache.get(doc.getIssueId());

      if (result == null)
         result = new String[0];

      return result;
   }



   // Refreshes the main screen, then, when the state status is 3, sets it to 1 and rebuilds the
   // state. Each step swallows its own exceptions, for example a ClassCastException when the
   // current activity is not MainActivity, so the second step still runs if the first fails.
   @Override
   public final void onStatus(boolean b) {
      try {
         ((MainActivity) getActivity()).refreshContent();
      } catch (Throwable t) {}

      try {
         if (getState().getStatus() == 3) {
        	 getState().setStatus(1);
        	 rebuildState();
         }
      } catch (Throwable t) {}
   }

   @Override
   protected final void onStorageReady(SubscriptionStore storage) {
       new ExtAbo();

         // Registering this object as tag provider routes the storage's decisions through accepts
         // and getValues.
         storage.addTagProvider(this);
   }

   @Override
   protected final void onArchiveReady(BillingStore archive) {
      super.onArchiveReady(archive);
   }

   public static String getDefaultKey(){
         return null;
   }

   // Both ids are -1 until setMainLocalIssueGroup stores them.
   public static int getMainLocalIssueGroup(){
      return getPreferences().getInt("mainLocalIssueGroup", -1);
   }

   public static int getMainGroupId(){
      return getPreferences().getInt("mainGroupId", -1);
   }

   // All settings live in the private "appPreferences" file, which each call fetches again from
   // the context.
   public static SharedPreferences getPreferences(){
      return App.get().getSharedPreferences("appPreferences", MODE_PRIVATE);
   }

   public static SharedPreferences.Editor getPreferencesEditor(){
      return getPreferences().edit();
   }

   // Automatic download, day mode and read marking all default to enabled.
   public static boolean isAutoDownloadPdfs() {
      return getPreferences().getBoolean("prefAutoDownloadPdfs", true);
   }

   public static boolean isDayMode() {
      return getPreferences().getBoolean("prefDayMode", true);
   }

   public static boolean isMarkReadContent() {
      return getPreferences().getBoolean("prefMarkReadContent", true);
   }

   // Skipped once praCheckDone is set. For every app group whose first purchasable product has
   // print subscription ids and no stored key, asks the server for the page info of that group and
   // product. A successful, cached answer is applied to the group's products, the flag is
   // committed and access listeners are notified. Failures are printed and leave the flag unset,
   // so the check runs again on the next successful applyPurchases. Synchronized so concurrent
   // calls do not overlap.
   protected final synchronized void runPraCheck(InitResult dao, SubscriptionStore storage) {
      if (!getPreferences().getBoolean("praCheckDone", false)) {
         ProductGroup pg;
         Iterator<ProductGroup> iterator;

         iterator = dao.getPlacesJson().getGroups().iterator();
         while (iterator.hasNext()) {

            pg = (ProductGroup) iterator.next();
            if (isAppIssue(pg)) {
               Product p = pg.firstPurchasable(true);

               if (p != null && pg.getProperties().getPrintAboIds().length > 0 && !storage.hasKey(p.getProductId())) {
                  try {
                     ServiceResponse response = P4pRequests.checkPdfPlace(pg.getId(), p.getProductId());

                     if (response.success && ((PageInfo) response.payload).cached) {
                        applyPageInfo(pg.getProducts(), (PageInfo) response.payload, false);

                        getPreferencesEditor().putBoolean("praCheckDone", true).commit();

                        notifyDocAccessUpdated();
                     }
                  } catch (Throwable t) {
                     t.printStackTrace();
                  }
               }
            }
         }
      }
   }

   public static boolean isRestrictedMode() {
      return false;
   }

   public static boolean isLegacyMode() {
      return false;
   }

   public static boolean hasDownloadedIssues() {
      // Returns whether at least one license check is due.
      return LicenseCheck.getDueChecks().size() > 0;
   }

   // The first due license check cast to AboCheckable, or null when none is due.
   public static AboCheckable getFirstItem() {
      List absos = LicenseCheck.getDueChecks();

      if (absos.size() > 0)
         return (AboCheckable) absos.get(0);
      else
         return null;
   }

   // Handles the custom schemes of in-app message pages: openhelptext opens the help menu page,
   // close closes the dialog, openloginwindow and openbuywindow track the choice and open login or
   // purchase. Only the help scheme is matched case-sensitively; the others compare the lowercased
   // URL. Every other URL goes to the superclass, and an http or https link first dismisses the
   // dialog.
   @Override
   protected final boolean shouldOverrideUrl(WebView view, String url) {
      InappMessageDialog dlg = null;
      boolean flag;

      flag = true;

      if (url.startsWith("openhelptext://")) {
         ((MainActivity)getActivity()).openMenuPage(R.id.menuHelpBtn);
      } else {

         // The dialog comes from the WebView tag and is null for a WebView that no
         // InappMessageDialog owns.
         if (view.getTag() instanceof InappMessageDialog)
            dlg = (InappMessageDialog) view.getTag();
         else
            dlg = null;

         if (url.toLowerCase().startsWith("close://")) {
            // Dialog actions are posted to the main looper so they run on the UI thread.
            Handler handler = new Handler(getMainLooper());
            handler.post(new CloseDialogRunnable(this, dlg));
         } else if (url.toLowerCase().startsWith("openloginwindow://")) {
            Handler handler;

            Tracker.trackEvent((MOLApp) App.get(), "Ende der Probephase / Ich habe ein Abo", "Nutzer hat ein Abo", 1L);

            // The login and buy schemes need the dialog from the tag, because the handler uses its
            // activity's looper.
            handler = new Handler(dlg.getActivity().getMainLooper());
            handler.post(new LoginDialogRunnable(this, dlg));
         } else if (url.toLowerCase().startsWith("openbuywindow://")) {
            Handler handler;

            Tracker.trackEvent((MOLApp) App.get(), "Ende der Probephase / Ich habe kein Abo", "Nutzer hat kein Abo", 0L);

            handler = new Handler(dlg.getActivity().getMainLooper());
            handler.post(new BuyDialogRunnable(this, dlg));
         } else {
            flag = false;
         }
      }

      if (!flag) {
         if (url.startsWith("http://") || url.startsWith("https://")) {
            try {
               // Errors while dismissing, including a missing dialog, are ignored so that the URL
               // is still passed on.
               dlg.dismissAndDefer();
            } catch (Throwable t) {
               // NOOP
            }
         }

         return super.shouldOverrideUrl(view, url);
      } else {
         return true;
      }
   }

   @Override
   public final void onDownloadComplete(DownloadTask task) {
      // Opens the issue remembered by downloadIssue at page 0 once its own download finishes;
      // downloads of supplements and related issues carry other keys and are ignored. Clearing
      // both fields keeps a later completion with the same key from opening the issue again.
      try {
         if (task.getItem().getKey().equals(pendingDocKey)) {
            getActivity().showIssue(pendingDocument, 0, false);
            pendingDocument = null;
            pendingDocKey = null;
         }
      } catch (Throwable t) {

      }
   }


   @Override
   public final synchronized void setAppId(final String appId) {
      // Starts a status load for the app id on a background task, with this object as its callback
      // target.
      new StatusLoadTask(appId, this).execute(new Void[] { null });
   }

   @Override
   public final void onPurchaseItemsLoaded(List<PurchaseItem> items) {
      // Stores each loaded item under its SKU, then posts evSinglePurchaseItemsDataLoaded outside
      // the lock so that screens can read the items again through getPurchaseItem.
      synchronized (purchaseItems) {
         for (PurchaseItem pi : items) {
            purchaseItems.put(pi.getSku(), pi);
         }
      }

      Events.post("evSinglePurchaseItemsDataLoaded", (Object) null);
   }

   @Override
   public final boolean downloadIssue(Issue doc) {
      // If the superclass starts doc's download, doc is remembered for onDownloadComplete and the
      // same-date issues of the related groups are downloaded, each with its supplement. For a
      // supplement these are the main group's issue and, if it is a different group, the app
      // group's issue. For an app-group issue they are its supplement plus the main-group issue.
      // For a main-group issue they are its supplement plus the app-group issue. The return value
      // reports only doc's own download.
      boolean isSupplement;
      Issue suppDoc;
      ProductGroup mainIssue;
      ProductGroup appIssue;
      boolean flag;

      // Transactions are added for all same-date issues before the download check, so they are
      // recorded even when super.downloadIssue returns false.
      for (Issue same: App.get().getState().getPlacesJson().getIssues()){
    	  if( same.getReleaseDate().equals(doc.getReleaseDate())){
    		  App.get().getArchive().addTransaction(same, true);

    	  }
      }

      if (flag = super.downloadIssue(doc)) {
         pendingDocument = doc;
         // Only the key of the download created for doc is kept; the related downloads below are
         // not tracked.
         pendingDocKey = createDownload(doc).getKey();

         suppDoc = null;
         isSupplement = isSupplement(doc.getCatalog());
         // Groups are compared by identity below, so doc.getCatalog() must be the same object that
         // the places list holds.
         mainIssue = getMainIssue();
         appIssue = getFirstAppIssue();

         if (isSupplement) {
            if (mainIssue != null && mainIssue.getDocuments() != null)
               for (Issue i : mainIssue.getDocuments()) {
                  if (i.getReleaseDate().equals(doc.getReleaseDate())) {
                     super.downloadIssue(i);
                     suppDoc = findSupplementDocument(i);
                     if (suppDoc != null)
                        super.downloadIssue(suppDoc);
                  }
               }

            // Skipped when the main and app group are the same object, whose issues the loop above
            // already downloaded.
            if (mainIssue != appIssue && appIssue != null && appIssue.getDocuments() != null)
               for (Issue i : appIssue.getDocuments()) {
                  if (i.getReleaseDate().equals(doc.getReleaseDate())) {
                     super.downloadIssue(i);
                     suppDoc = findSupplementDocument(i);
                     if (suppDoc != null)
                        super.downloadIssue(suppDoc);
                  }
               }
         } else if (appIssue == doc.getCatalog()) {
            suppDoc = findSupplementDocument(doc);
            if (suppDoc != null)
               super.downloadIssue(suppDoc);

            if(mainIssue != null && mainIssue.getDocuments()!=null) {
            for (Issue i : mainIssue.getDocuments()) {
               if (i.getReleaseDate().equals(doc.getReleaseDate())) {
                  super.downloadIssue(i);
                  suppDoc = findSupplementDocument(i);
                  if (suppDoc != null)
                     super.downloadIssue(suppDoc);
               }
            }
            }
         } else if (doc.getCatalog() == mainIssue) {
            suppDoc = findSupplementDocument(doc);
            if (suppDoc != null)
               super.downloadIssue(suppDoc);

            for (Issue i : appIssue.getDocuments()) {
               if (i.getReleaseDate().equals(doc.getReleaseDate())) {
                  super.downloadIssue(i);
                  suppDoc = findSupplementDocument(i);
                  if (suppDoc != null)
                     super.downloadIssue(suppDoc);
               }
            }
         }
      }

      return flag;
   }


   public final boolean isAppIssue(ProductGroup group) {
      // A group is an app group when its full name equals the string returned by getAppGroupName().
      return (group.getFullName() != null && group.getFullName().equals(getAppGroupName()));
   }

   @Override
   public final synchronized boolean processOrderWithMode(PurchaseOption options, String paymentInfo, boolean restore, boolean show) {
      return super.processOrderWithMode(options, paymentInfo, restore, show);
   }

   @Override
   public final synchronized boolean applyPurchases(List<ItemGroup> itemGroups, InitResult dao, SubscriptionStore storage, BillingStore archive, boolean restore, boolean show) {
      // Registers this object as tag provider again after the superclass has applied the
      // purchases, and runs the page access check only when applying succeeded.
      boolean result;

      result = super.applyPurchases(itemGroups, dao, storage, archive, restore, show);

      getStorage().addTagProvider(this);

      if (result) {
         runPraCheck(dao, storage);
      }

      return result;
   }

   @Override
   protected final void onAppReady(){
   }

   @Override
   protected final AppConfig createConfig() {
      // Issue dates are interpreted in this time zone (set before AppConfig's date formats exist).
      setTimeZoneById("Europe/Berlin");
	  // AppStrings must be initialised before any of its values are read below.
	  AppStrings.init(this);

	  // The configuration is built from AppStrings. The static switches below are set for the
	  // library: payment mode, offline mode, dialog layouts, format version and retry count. Zip
	  // files go to ".zips" under the external files directory, the PDF activities are registered
	  // and the thumbnail limits are set to 1536 and 30000.
	  AppConfig config = new AppConfig(AppStrings.strings.applicationId,
			  AppStrings.strings.appVersion,
			  AppStrings.strings.userAgentName,
			  AppStrings.strings.keySeedA,
			  AppStrings.strings.authUser,
			  AppStrings.strings.authPassword,
			  AppStrings.strings.baseUrl,
			  AppStrings.strings.pollSeconds,

			  "",
			  "",

			  AppStrings.strings.keySeedB,
			  AppStrings.strings.keySeedC,
			  AppStrings.strings.restorePrefix,
			  AppStrings.strings.configListPath
      );

	  config.setDisplayName(AppStrings.strings.displayName);

	  config.lastMessage = AppStrings.strings.lastMessage;
	  AppConfig.useLegacyPayment = true;
	  AppConfig.purchaseInProgress=false;
	  AppConfig.syncing=false;
	  AppConfig.demoMode=false;
      AppConfig.offlineMode = true;

      AppConfig.screenSizeMax = R.layout.hello_message_dialog_fullscreen;
      AppConfig.screenSizeMin = R.layout.in_app_message_dialog_fullscreen;

      AppConfig.formatVersion=10;
	  AppConfig.updateAvailable=false;

      File root = this.getExternalFilesDir(null);
      DirectoryProvider.setRootDirectory(new File(root, ".zips"));

      PdfActivityRegistry reg = new PdfActivityRegistry(this, PdfActivity.class);
      reg.setOverviewActivityClass(PdfOverviewActivity.class);
      reg.setHtml5ActivityClass(PdfHTML5Activity.class);
      reg.register();
      ThumbManager.maxImageSize=1536;
      ThumbManager.loadTimeout=30000;

      InappBrowserActivity.setBrowserClass(MOLInappBrowserActivity.class);

	  AppConfig.retryCount=5;
	  InappMessageDialog.useCustomClient=true;

      return config;
   }

   // The full name that isAppIssue compares against to mark an app group.
   public String getAppGroupName() {
      return "HAZ";
   }

   // Returning null turns off the cache removal in prepareState.
   public String getHostUrl() {
      return null;
   }

   @Override
   protected final void initPaylib() {
      UserSession.init(getApplicationContext(), AppStrings.strings.paymentKey, false);
   }

   @Override
   public boolean isPaywallEnabled() {
      return false;
   }


   @Override
   public final Class<?> getActivityClass() {
      return MainActivity.class;
   }

   @Override
   public final DialogTexts createDialogTexts() {
      // The product label strings are passed in the order DialogTexts takes them: single purchase,
      // one-day and multi-day trial, then the subscription periods from days to a year.
      return new DialogTexts(getText(R.string.product_singlepurchase),
            getText(R.string.product_probeabo_day),
            getText(R.string.product_probeabo_days),
            getText(R.string.product_abo_xdays),
            getText(R.string.product_abo_month),
            getText(R.string.product_abo_xmonths),
            getText(R.string.product_abo_year));
   }

   public final String getSignInServerUrl() {
      return AppStrings.strings.signInServerUrl;
   }

       @Override
       public final String getResourceString(int resourceId) {
         String result;
 
         // The ids 1, 2 and 3 map to the primary, secondary and tertiary texts of AppStrings; any
         // other id yields null.
         switch(resourceId) {
         case 1: result =  AppStrings.strings.primaryText; break;
         case 2: result =  AppStrings.strings.secondaryText; break;
         case 3: result =  AppStrings.strings.tertiaryText; break;
         default: result = null;
         }

         return result;
     }

   // Article features created by MainActivity; null until setXmlFeatures is called.
   private IssueListCache xmlFeatures;

   public final IssueListCache getXmlFeatures() {
      return xmlFeatures;
   }

   // Set by MainActivity when it creates the article features.
   final void setXmlFeatures(IssueListCache features) {
      xmlFeatures = features;
   }

   @Override
   public final InitResult prepareState(InitResult dao) {
      // Before the superclass prepares the state, deletes the folder that getHostUrl names on
      // external storage if it exists. Errors are printed and ignored, so preparing the state
      // always continues.
      if (getHostUrl() != null) {
         try {
            File cache = new File(Environment.getExternalStorageDirectory(), getHostUrl());

            if (cache.exists()) {
               FileUtil.deleteRecursively(cache, true);
            }
         } catch (Throwable t) {
            t.printStackTrace();
         }
      }
      return super.prepareState(dao);
   }


   public final PurchaseItem getPurchaseItem(Product forProduct) {
      // Returns null for a null product, an unknown product id or an item that has not been loaded
      // yet, since finishState stores null until then.
      if (forProduct == null)
         return null;

      synchronized (purchaseItems) {
         return purchaseItems.get(forProduct.getProductId().toLowerCase());
      }
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
         super.onConfigurationChanged(newConfig);
	   // Runs after the superclass has handled the change and sets night mode again from the
	   // stored day-mode setting.
	   setNightMode(!isDayMode());
   }



   // Cached result of getIssueList; finishState resets it when the chosen group has documents, so
   // that it is rebuilt from the new places list.
   private List<ProductGroup> issueList;

   @Override
   public final InitResult finishState(InitResult initResult) {
      ProductGroup pg = null;
      InitResult result = super.finishState(initResult);

      if (!result.getPlacesJson().getGroups().isEmpty()) {
         ProductGroup best = (ProductGroup) result.getPlacesJson().getGroups().firstElement();

         for (ProductGroup test : result.getPlacesJson().getGroups()) {
            if (isAppIssue(test)) {
               best = test;
               break;
            }
         }

         pg = best;
         result.setDocuments(pg.getDocuments());

         if (!pg.getDocuments().isEmpty()) {
            result.setDocument((Issue) pg.getDocuments().firstElement());

            issueList = null;

            synchronized (purchaseItems) {
               purchaseItems.clear();

               for (Issue doc : (List<Issue>)pg.getDocuments()) {
            	  if(doc.getCatalog()==null){
            		  Log.e("ERROR", "doc" + doc.getReleaseDate());
            	  }else{
                  Product p = doc.findMatchingProduct();

                  if (p != null) {
                     // The null values only collect product ids, so the same product across
                     // several documents gives a single key.
                     purchaseItems.put(p.getProductId().toLowerCase(), null);
            	  }
            	  }
               }
               ArrayList<String> targets = new ArrayList<String>(purchaseItems.keySet());

               UserSession session = UserSession.getInstance();
               DeviceSettings.getInstance().getLocale();
               session.loadPurchaseItems(this, targets);
            }
         }
      }

      return result;
   }

   // Returns the first group whose full name matches the app group name, or null when none does or
   // reading the state throws.
   public final ProductGroup getFirstAppIssue(){
      try{
         ProductGroup app = null;

         for (ProductGroup next : getState().getPlacesJson().getGroups()) {
               if (isAppIssue(next)) {
                  app = next;
                  return app;
               }
            }
      }
      catch(Throwable t){
      }

      return null;
   }

   /**
    * @return the issues of the kiosk: those of the main group; without a main group the state's
    * documents
    */
   public final List<Issue> getKioskIssues() {
      ProductGroup main = getMainIssue();
      if (main != null && main.getDocuments() != null) {
         // A copy is returned, so callers do not change the group's own list.
         return new ArrayList<Issue>(main.getDocuments());
      }
      return getAllDocuments();
   }

   /**
    * @return the supplement group of the main group ("&lt;name&gt; - SUPPLEMENT"), or null
    */
   public final ProductGroup getSupplementGroup() {
      ProductGroup main = getMainIssue();
      if (main == null) {
         return null;
      }
      List<ProductGroup> found = getState().getPlacesJson().findGroupsByName(main.getName() + " - SUPPLEMENT");
      // Only the first group with the derived name is used.
      return found.isEmpty() ? null : found.get(0);
   }

   public final boolean isGroupHidden(ProductGroup group) {
      return group.isHidden();
   }

   /**
    * Shows in the drawer whether a subscription login is active. The kiosk calls this from its
    * info update: refreshing the page again from here would loop.
    */
   public final void updateLoginState() {
      if (getActivity() instanceof MainActivity) {
         ((MainActivity) getActivity()).refreshContent();
      }
   }

   public final ProductGroup getMainIssue(){
      int ids = getMainLocalIssueGroup();

      // Looks up the group whose id setMainLocalIssueGroup stored, or -1 when none was stored.
      return getState().getPlacesJson().getGroupById(ids);
   }

   // Built once and then cached. It holds all non-supplement groups with app groups moved to the
   // front in their original order, while subgroups are appended at the end when their parent is
   // seen. Example: A, App1 with subgroup S, B gives App1, A, S, B.
   public final List<ProductGroup> getIssueList(){
 		      int app =0;

      if(issueList ==null){

         ArrayList<ProductGroup> allGroups = new ArrayList<ProductGroup>();

         for (ProductGroup next : getState().getPlacesJson().getGroups()) {
            if (!isSupplement(next)) {
               // app groups are placed at the front
               if (isAppIssue(next)) {
                  // app counts the app groups inserted so far, so each new one goes right after
                  // the previous one.
                  allGroups.add(app++, next);
               } else {
                  allGroups.add(next);
               }
               if (next.getSubGroups() != null) {
                  allGroups.addAll(next.getSubGroups());
               }
            }
         }

         issueList = allGroups;
      }
      return issueList;
   }

   // Keeps one article per article id and returns them in Article's natural order; articles
   // without an issue are dropped. Among articles whose issue the storage accepts, an app-group
   // article wins, then a main-group article, then the first one. If none is accepted, the same
   // preference is applied to all articles of that id. When any article has an issue, both
   // getFirstAppIssue and getMainIssue must be non-null.
   public final List<Article> sortArticles(List<Article> xmlArticles) {
      List<Article> result;

      result = new ArrayList<Article>();

      if (xmlArticles != null) {
         // get articles per id (probably more than once
         SparseArray<List<Article>> sorted = new SparseArray<List<Article>>(200);
         Article a;
         List<Article> lst;

         for (int i = 0; i < xmlArticles.size(); i++) {
            a = xmlArticles.get(i);

            if (a.getIssue() != null) {
               lst = sorted.get(a.getArticleId());

               if (lst == null) {
                  lst = new ArrayList<Article>();
                  sorted.put(a.getArticleId(), lst);
               }

               lst.add(a);
            }
         }

         // get best matching article for same id
         int idx;

         ProductGroup pgApp;
         ProductGroup pgMain;

         pgApp = getFirstAppIssue();
         pgMain = getMainIssue();

         for (idx = 0; idx < sorted.size(); idx++) {
            sorted.keyAt(idx);
            List<Article> group = sorted.valueAt(idx);

            a = null;

            for (Article temp : group){

               if (App.get().getStorage().accepts(temp.getIssue())) {
                  if (a == null) {
                     a = temp;
                     if (a.getIssue().getGroupId() == pgApp.getId()) {
                           break;
                        } else
                           continue;
                     }



                  // Once a is set, a later app-group article replaces it and ends the search; a
                  // main-group article replaces a only when a is not already from the main group.
                  if (temp.getIssue().getGroupId() == pgApp.getId()) {
                     a = temp;
                     break;
                  } else if (a.getIssue().getGroupId() == pgMain.getId()) {
                     ;
                  } else if (temp.getIssue().getGroupId() == pgMain.getId()) {
                     a = temp;
                  }
               }
            }

            // Fallback over all articles of the id when none is accepted, using the same
            // app-then-main preference.
            if (a == null)
               for (Article temp : group) {

                  if (a == null)
                     a = temp;
                  else if (a.getIssue().getGroupId() == pgApp.getId())
                     break;
                  else if (temp.getIssue().getGroupId() == pgApp.getId())
                     a = temp;
                  else if (a.getIssue().getGroupId() == pgMain.getId())
                     ;
                  else if (temp.getIssue().getGroupId() == pgMain.getId())
                     a = temp;
               }


            result.add(a);
         }

         Collections.sort(result);
      }

      return result;
   }

   // Stores the chosen group id and, when an app group exists, also the app group's id as
   // mainGroupId; each value is committed separately.
   public final void setMainLocalIssueGroup(int id){
      getPreferencesEditor().putInt("mainLocalIssueGroup", id).commit();
      ProductGroup pg = getFirstAppIssue();

      if(pg!=null){
         int grp = pg.getId();
         getPreferencesEditor().putInt("mainGroupId", grp).commit();
      }
   }

   public boolean isOfflineMode() {
      return false;
   }

   public boolean isDebugMode() {
      return false;
   }
}
