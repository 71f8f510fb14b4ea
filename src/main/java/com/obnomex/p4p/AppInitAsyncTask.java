/*
 * Builds the app's startup state, an InitResult, on a background thread. runInit first gets a user
 * id, may publish cached data at once, and waits for the network. When online it downloads the
 * remote config and each data list that its AppConfig flag enables, reusing the DataCache copy
 * whenever the remote modification date is not newer. loadInitResult rebuilds a result from
 * DataCache, or from JSON strings kept in DeviceSettings, when the network is missing or a fetch
 * answers with a non-OK status. applyResult publishes a finished result to App and starts the
 * follow-up sync; errorResult wipes DeviceSettings and yields status -1000.
 */
package com.obnomex.p4p;

import android.util.Log;

import com.obnomex.p4p.billing.DataCache;
import com.obnomex.p4p.billing.HtmlFileEntry;
import com.obnomex.p4p.billing.IssueList;
import com.obnomex.p4p.billing.ForceUpdateCheck;
import com.obnomex.p4p.billing.ItemList;
import com.obnomex.p4p.billing.OfferList;
import com.obnomex.p4p.billing.ProductCatalog;
import com.obnomex.p4p.billing.ProductList;
import com.obnomex.p4p.billing.ResourceLink;
import com.obnomex.p4p.billing.StringList;
import com.obnomex.p4p.media.DirectoryProvider;
import com.obnomex.p4p.inappmsg.InAppMessages;
import com.obnomex.paylib.UserSession;
import com.obnomex.util.FileUtil;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.HttpResult;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * doInBackground hands its arguments to runInit, and onPostExecute publishes whatever InitResult
 * comes back.
 */
public final class AppInitAsyncTask extends BaseAsyncTask {

    /**
     * Either given to the constructor or filled from UserSession on the slow path; applyResult
     * later loads local storage for this id.
     */
    protected String userId;

    /**
     * True when the companies URL differs from the one stored under settings key 3; then every
     * list is refetched whatever its modification date, and the flag is also passed on to
     * syncState.
     */
    protected boolean forceRefresh;

    /**
     * While false, runInit first publishes an offline cached result before touching the network,
     * and starts the monitor on the online path.
     */
    protected boolean initialized = false;

    /**
     * Taken from the first execute argument, or set to true once DeviceSettings.initialize
     * succeeds; combined with forceRefresh when applyResult calls syncState.
     */
    protected boolean userVerified;

    public AppInitAsyncTask(String userId, boolean initialized) {
        this.userId = userId;
        this.initialized = initialized;
    }

    /**
     * Rebuilds a result without any download: first from DataCache, then from the JSON strings
     * under settings keys 100 to 104, otherwise status -1. offline=true yields status 1 flagged
     * offline, false yields status 2. Each optional list is required only when its AppConfig flag
     * is set.
     */
    private InitResult loadInitResult(boolean offline) {

        long t1 = System.currentTimeMillis();
        InitResult result = null;
        // Language prefix from settings key 1, "de" when unset; cached data is only trusted when
        // DataCache was filled for the same prefix.
        String prefixHack = DeviceSettings.getInstance().getString(1, "de");

        if (offline)
            result = new InitResult(1, true);
        else
            result = new InitResult(2);

        //1. make sure there's a valid cache to start with
        if (!DataCache.getInstance().matchesPrefix((prefixHack))) {
            // After clearing, the next prefix check fails, so control skips the cache path and
            // goes straight to the preference fallback.
            DataCache.getInstance().clear();
        }

        if (DataCache.getInstance().matchesPrefix((prefixHack))) {
            try {
                long t2 = System.currentTimeMillis();

                com.obnomex.p4p.billing.AppConfig config = DataCache.getInstance().getConfig();

                // A missing piece throws so that the catch below abandons the whole cache path and
                // falls through to the preference fallback instead of returning a partial result.
                if (config == null)
                    throw new IllegalStateException();

                long t3 = System.currentTimeMillis();
                ProductCatalog catalog = DataCache.getInstance().getCatalog();

                if (catalog == null)
                    throw new IllegalStateException();

                result.setMainJson(config);
                result.setPlacesJson(catalog);

                // prepareState runs once config and catalog are set; finishState and identityState
                // only after the item, issue and string lists; the offer and product lists come
                // last. runInit keeps the same order.
                App.get().prepareState(result);

                if (AppConfig.demoMode) {
                    ItemList itemList = DataCache.getInstance().getItemList();
                    if (itemList == null)
                        throw new IllegalStateException();
                    result.setPriceList(itemList);
                }

                if (AppConfig.trialMode || AppConfig.dataLoaded) {
                    IssueList issueList = DataCache.getInstance().getIssueList();
                    if (issueList == null)
                        throw new IllegalStateException();
                    result.setRouteInfo(issueList);
                }

                if (AppConfig.updateAvailable) {
                    StringList stringList = DataCache.getInstance().getStringList();
                    if (stringList == null)
                        throw new IllegalStateException();
                    result.setPriceInfo(stringList);
                }

                App.get().finishState(result);
                App.get().identityState(result);

                if (AppConfig.purchaseInProgress) {
                    OfferList bundleInfo = DataCache.getInstance().getOfferList();
                    if (bundleInfo == null)
                        throw new IllegalStateException();
                    result.setBundleInfo(bundleInfo);
                }

                if (AppConfig.syncing) {
                    ProductList productList = DataCache.getInstance().getProductList(catalog);
                    if (productList == null)
                        throw new IllegalStateException();
                    result.setExtras(productList);
                }

                applyResult(result);

                // Key 100 still existing next to a working cache means the preference copies are
                // left over, so resetPreferences deletes all of them.
                if (DeviceSettings.getInstance().contains(100)) {
                    resetPreferences();
                }

                return result;
            } catch (Throwable ignored) {

            }


        }

        // This fallback needs both the main config (key 100) and the catalog (key 101); the other
        // keys are read even when absent and are only parsed if their flag is set.
        if (DeviceSettings.getInstance().contains(100) && DeviceSettings.getInstance().contains(101)) {
            String mainJson = DeviceSettings.getInstance().getString(100);
            String catalogJson = DeviceSettings.getInstance().getString(101);
            String priceListJson = DeviceSettings.getInstance().getString(103);
            String bundleListJson = DeviceSettings.getInstance().getString(102);
            String productsListJson = DeviceSettings.getInstance().getString(104);

            try {
                long t2 = System.currentTimeMillis();

                com.obnomex.p4p.billing.AppConfig config = com.obnomex.p4p.billing.AppConfig.fromJson(mainJson);
                // Each parsed object is written into DataCache so a later start can take the
                // faster cache path above.
                DataCache.getInstance().storeConfig(config);

                long t3 = System.currentTimeMillis();

                ProductCatalog catalog = ProductCatalog.fromJson(catalogJson, DeviceSettings.getInstance().getString(1, "de"));

                DataCache.getInstance().storeCatalog(catalog);

                result.setMainJson(config);
                result.setPlacesJson(catalog);



                App.get().prepareState(result);

                if (AppConfig.demoMode) {
                    ItemList itemList = ItemList.fromJson(priceListJson);
                    DataCache.getInstance().storeItemList(itemList);
                    result.setPriceList(itemList);
                }


                App.get().finishState(result);
                App.get().identityState(result);

                if (AppConfig.purchaseInProgress) {
                    OfferList bundleInfo = OfferList.parse(bundleListJson);
                    DataCache.getInstance().storeOfferList(bundleInfo);
                    result.setBundleInfo(bundleInfo);
                }

                if (AppConfig.syncing) {
                    ProductList productList = ProductList.fromJson(productsListJson, catalog);
                    DataCache.getInstance().storeProductList(productList);
                    result.setExtras(productList);
                }

                // The preference copies are deleted only after DataCache.save reports success, so
                // a failed save leaves them as the fallback for the next start. The lock is shared
                // with errorResult, which is synchronized on the same object.
                synchronized (this) {
                    if (DataCache.getInstance().save()) {
                        resetPreferences();
                    }
                }

                applyResult(result);

                return result;
            } catch (Throwable ignored) {
                // Strings that fail to parse are removed, so later starts do not retry them.
                resetPreferences();
            }
        }

        // Status -1: neither DataCache nor the stored preferences gave a usable result.
        result = new InitResult(-1);

        return result;
    }



    /**
     * Returns status 1 on a normal online run, 100 when an update is required, -1000 after
     * errorResult, or whatever loadInitResult gives when offline or after a non-OK HTTP status. It
     * may also return the existing App state unchanged.
     */
    private InitResult runInit(Boolean...param) {

        InitResult cachedInitState = null;



        // The normal path needs both a non-null first argument and a user id from the constructor;
        // otherwise the user id is polled from UserSession.
        if (param.length > 0 && param[0] != null && userId != null) {
            Log.i("AppInitAsyncTask", "init NORMAL procedure, userId:" + userId);
            userVerified = param[0];
        } else {

            Log.i("AppInitAsyncTask", "init SLOW procedure");
            userId = UserSession.getInstance().getUserId();

            // Up to 200 polls 75 ms apart, so about 15 seconds of sleeping before giving up.
            int counter = 200;
            while (userId == null && counter > 0) {
                try {
                    Thread.sleep(75);
                } catch (Exception ignored) {/*broken sleep*/}
                userId = UserSession.getInstance().getUserId();
                counter--;
                Log.i("AppInitAsyncTask", "init SLOW - userId:" + userId + " trials left: " + counter);
            }

            if (userId == null) {
                //last resort: more than 5 seconds
                App.get();
                App.isSandbox();

                return errorResult();
            }

            // When initialize returns false, an existing App state may be returned as it is
            // instead of starting a new download.
            if (DeviceSettings.initialize(App.get().getApplicationContext(), userId, App.get().getAppKey())) {
                userVerified = true;
                if (App.get().getState() != null)
                    App.get().getState().clearPending();

                App.get();
                App.onInit();
            } else {
                InitResult state = App.get().getState();
                // A pending status-1 state younger than pollIntervalMillis is returned unchanged;
                // for example, with a 60000 ms interval a state 20000 ms old is reused.
                if (state != null && state.getStatus() == 1 && state.isPending()) {
                    if (state.getElapsedMillis() < AppConfig.instance.pollIntervalMillis)
                        return state;
                }
                // A status-2 state is kept for as long as there is still no network.
                if (state != null && state.getStatus() == 2 && !DeviceSettings.isNetworkAvailable())
                    return state;
            }

        }

        forceRefresh = false;
        // getString(3) returning null also counts as a mismatch, since equalsIgnoreCase(null) is
        // false, so a run with nothing stored yet always sets forceRefresh.
        if (!AppConfig.instance.companiesUrl.equalsIgnoreCase(DeviceSettings.getInstance().getString(3))) {
            forceRefresh = true;
            DeviceSettings.getInstance().putString(3, AppConfig.instance.companiesUrl);
        }

        InitResult result;
        long t1 = System.currentTimeMillis();


        // On the first run the cached data is shown at once, via setState and rebuildState, before
        // the possibly long wait for the network below.
        if (!initialized) {
            cachedInitState = loadInitResult(true);

            if (cachedInitState.getStatus() == 1) {
                App.get().setState(cachedInitState);
                App.get().rebuildState();

                initialized = true;
            }
        }

        //poll for network as long as allowed
        int counter = AppConfig.retryCount;
        // Waits at most retryCount seconds, one second per check, and stops early as soon as the
        // network is reported available.
        while (counter > 0 && !DeviceSettings.isNetworkAvailable()) {
            try {
                Thread.sleep(1000);
            } catch (Throwable ignored) {
            }
            counter--;
        }


        // Still offline: the result comes from cache or preferences with status 2, or -1 when
        // neither works.
        if (!DeviceSettings.isNetworkAvailable()) {
            result = loadInitResult(false);

        } else {

            if (!initialized)
                App.get().startMonitor();

            com.obnomex.p4p.billing.AppConfig cfg;
            try {
                HttpResult<String> configResult = HttpHelper.fetchDefault(AppConfig.instance.companiesUrl);

                // A non-OK status blocks this URL in DeviceSettings and falls back to cached data,
                // whereas an exception goes to errorResult, which wipes all settings.
                if (!configResult.isHttpOk()) {
                    DeviceSettings.blockNetwork(AppConfig.instance.companiesUrl);
                    return loadInitResult(false); //fall back to cached data
                }

                String configJson = configResult.getBody();

                // Picks the entry for this app's display name out of the downloaded config list.
                cfg = com.obnomex.p4p.billing.AppConfig.findByAppId(configJson, AppConfig.instance.getDisplayName());
                // An app id that the config list does not name is the same error as a broken list.
                if (cfg == null)
                    return errorResult();

                // The config now lives in DataCache, so its preference copy under key 100 is
                // dropped.
                DeviceSettings.getInstance().remove(100);
                DataCache.getInstance().storeConfig(cfg);
            } catch (Exception problem) {
                return errorResult();
            }

            result = new InitResult(1);
            result.setMainJson(cfg);

            AppConfig instance = AppConfig.instance;

            App.get().getApplicationContext();
            String appVersion = instance.getAppVersion();

            // When an update is required, the result becomes status 100 with only the config set;
            // none of the lists are loaded and applyResult is not called.
            if (new ForceUpdateCheck(cfg).isUpdateRequired(appVersion)) {

                result = new InitResult(100);
                result.setMainJson(cfg);

            } else {

                String prefixHack = DeviceSettings.getInstance().getString(1, "de");

                if (!DataCache.getInstance().matchesPrefix((prefixHack))) {
                    DataCache.getInstance().clear();
                }

                // Shared by the icons, imprint, privacy and prices dates; a missing or unparsable
                // date becomes new Date(0) at each use below.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                // Each flagged list follows the same pattern: refetch when forceRefresh is set or
                // the remote date is after the local one, otherwise reuse the DataCache copy, and
                // treat a missing copy as an error.
                if (AppConfig.demoMode) {
                    Date configModDate = cfg.getCategoriesJsonUpdateDate();
                    Date localModDate = DataCache.getInstance().getItemListModified();
                    // Date.after is strict, so equal remote and local dates reuse the cache; only
                    // a strictly later remote date, or forceRefresh, triggers the download.
                    if (forceRefresh || configModDate.after(localModDate)) {

                        // The link for the current prefix is tried first, then the "de" link;
                        // having neither is an error.
                        ResourceLink countrySpecificLink = cfg.getCountryPlace(prefixHack);

                        if (countrySpecificLink == null) {
                            countrySpecificLink = cfg.getCountryPlace("de");
                        }


                        if (countrySpecificLink != null) {

                            try {
                                HttpResult<String> catalogResult = HttpHelper.fetchDefault(countrySpecificLink.getItemListUrl());

                                if (!catalogResult.isHttpOk()) {
                                    DeviceSettings.blockNetwork(countrySpecificLink.getItemListUrl());
                                    return loadInitResult(false); //fall back to cached data
                                }

                                String catalogJson = catalogResult.getBody();

                                ItemList catalog = ItemList.fromJson(catalogJson);
                                result.setPriceList(catalog);
                                // With a fresh list in DataCache, its preference copy (key 103)
                                // and the key paired with it (7) are removed, the same pair
                                // resetPreferences clears.
                                DeviceSettings.getInstance().remove(103);
                                DeviceSettings.getInstance().remove(7);
                                DataCache.getInstance().storeItemList(catalog);

                                // Storing the config's own date value means the next start
                                // compares equal and skips this download until the config date
                                // moves forward.
                                DataCache.getInstance().setItemListModified(cfg.getCategoriesJsonUpdate());


                            } catch (Exception problem) {
                                return errorResult();
                            }
                        } else {
                            return errorResult();
                        }
                    } else {
                        ItemList catalog = DataCache.getInstance().getItemList();
                        if (catalog == null) {
                            return errorResult();
                        }
                        result.setPriceList(catalog);
                    }
                }


                if (AppConfig.trialMode || AppConfig.dataLoaded) {
                    Date configModDate = cfg.getPdfCategoriesJsonUpdateDate();
                    Date localModDate = DataCache.getInstance().getIssueListModified();
                    if (forceRefresh || configModDate.after(localModDate)) {

                        // In trialMode the global URL from the config is used; dataLoaded replaces
                        // it with the per-country issue list URL.
                        String countrySpecificLink = cfg.getPdfCategoriesJson();


                        if (AppConfig.dataLoaded) {
                            ResourceLink link = cfg.getCountryPlace(prefixHack);
                            if (link == null) {
                                link = cfg.getCountryPlace("de");
                            }

                            if (link != null) {
                                countrySpecificLink = link.getIssueListUrl();
                            } else {
                                return errorResult();
                            }
                        }

                        try {
                            HttpResult<String> catalogResult = HttpHelper.fetchDefault(countrySpecificLink);

                            if (!catalogResult.isHttpOk()) {
                                DeviceSettings.blockNetwork(countrySpecificLink);
                                return loadInitResult(false); //fall back to cached data
                            }

                            String catalogJson = catalogResult.getBody();

                            IssueList catalog = IssueList.fromJson(catalogJson);
                            result.setRouteInfo(catalog);
                            DataCache.getInstance().storeIssueList(catalog);

                            DataCache.getInstance().setIssueListModified(cfg.getPdfCategoriesJsonUpdate());


                        } catch (Exception problem) {
                            return errorResult();
                        }
                    } else {
                        IssueList catalog = DataCache.getInstance().getIssueList();
                        if (catalog == null) {
                            return errorResult();
                        }
                        result.setRouteInfo(catalog);
                    }
                }

                if (AppConfig.updateAvailable) {
                    Date configModDate = cfg.getAvCategoriesJsonUpdateDate();
                    Date localModDate = DataCache.getInstance().getStringListModified();
                    if (forceRefresh || configModDate.after(localModDate)) {

                        ResourceLink countrySpecificLink = cfg.getCountryPlace(prefixHack);

                        if (countrySpecificLink == null) {
                            countrySpecificLink = cfg.getCountryPlace("de");
                        }


                        if (countrySpecificLink != null) {

                            try {
                                HttpResult<String> catalogResult = HttpHelper.fetchDefault(countrySpecificLink.getStringListUrl());

                                if (!catalogResult.isHttpOk()) {
                                    DeviceSettings.blockNetwork(countrySpecificLink.getStringListUrl());
                                    return loadInitResult(false); //fall back to cached data
                                }

                                String catalogJson = catalogResult.getBody();

                                StringList catalog = new StringList(catalogJson);
                                result.setPriceInfo(catalog);

                                DataCache.getInstance().storeStringList(catalog);

                                DataCache.getInstance().setStringListModified(cfg.getAvCategoriesJsonUpdate());


                            } catch (Exception problem) {
                                return errorResult();
                            }
                        } else {
                            return errorResult();
                        }
                    } else {
                        StringList catalog = DataCache.getInstance().getStringList();
                        if (catalog == null) {
                            return errorResult();
                        }
                        result.setPriceInfo(catalog);
                    }
                }

                //manage prefs for richmedia embedded icons
                Date remoteIcoZipModDate;
                try {
                    // An unparsable remote date becomes the epoch, and since after() is strict it
                    // can then never be newer than the local date, so no download happens.
                    remoteIcoZipModDate = fmt.parse(cfg.getRichmediaIconsZipModified());
                } catch (Exception ignored) {
                    remoteIcoZipModDate = new Date(0);
                }
                Date localIcoZipModDate;
                try {
                    localIcoZipModDate = fmt.parse(DeviceSettings.getInstance().getString(9));
                } catch (Exception ignored) {
                    localIcoZipModDate = new Date(0);
                }

                // The zip is fetched only when the remote date is strictly later than the one
                // stored under settings key 9.
                if (remoteIcoZipModDate.after(localIcoZipModDate)) {
                    try {
                        File libTarget = new File(App.get().getExternalCacheDir(), "rmicons.zip");
                        HttpResult<File> remoteZipFile = HttpHelper.downloadToFile(cfg.getRichmediaIconsZipUrl(), libTarget);
                        // Unzipping happens only if the download succeeded and every entry
                        // resolves inside the icons directory; key 9 is updated only after a
                        // successful unzip, so a failed unzip is retried on the next start.
                        if (remoteZipFile.isSuccessful()
                                && entriesStayInside(libTarget, DirectoryProvider.getInstance().getIconsDir())) {
                            if (FileUtil.unzip(libTarget, DirectoryProvider.getInstance().getIconsDir(), true) ){
                                DeviceSettings.getInstance().putString(9, cfg.getRichmediaIconsZipModified());
                            }
                        }
                    } catch (Throwable ignored) {
                        // Removing key 9 makes the local date the epoch, so any parsable remote
                        // date triggers a new download next time.
                        DeviceSettings.getInstance().remove(9);
                    }

                }
                // end icon stuff


                HttpResult<String> catalogResult;
                ProductCatalog catalog = null;

                //compare revisions
                Date configModDate = cfg.getPdfPlacesJsonUpdateDate();
                Date localModDate = DataCache.getInstance().getCatalogModified();

                // The catalog has no flag and is always handled; both branches call prepareState,
                // finishState and identityState in the same order as loadInitResult.
                if (forceRefresh || configModDate.after(localModDate)) {

                    ResourceLink countrySpecificLink = cfg.getCountryPlace(prefixHack);

                    if (countrySpecificLink == null) {
                        countrySpecificLink = cfg.getCountryPlace("de");
                    }

                    if (countrySpecificLink != null) {

                        try {
                            String url = countrySpecificLink.getCatalogUrl();
                            catalogResult = HttpHelper.fetchTextUtf8(url);

                            if (!catalogResult.isHttpOk()) {
                                DeviceSettings.blockNetwork(countrySpecificLink.getCatalogUrl());
                                return loadInitResult(false); //fall back to cached data
                            }

                            String catalogJson = catalogResult.getBody();


                            catalog = ProductCatalog.fromJson(catalogJson, prefixHack);
                            result.setPlacesJson(catalog);

                            App.get().prepareState(result);

                            App.get().finishState(result);

                            App.get().identityState(result);

                            // Key 101 holds the catalog's preference copy and key 2 is removed
                            // together with it, as in resetPreferences.
                            DeviceSettings.getInstance().remove(101);
                            DeviceSettings.getInstance().remove(2);

                            // store offline cache
                            DataCache.getInstance().storeCatalog(catalog);
                            DataCache.getInstance().setCatalogModified(cfg.getPdfPlacesJsonUpdate());

                        } catch (Exception problem) {
                            return errorResult();
                        }
                    } else {
                        return errorResult();
                    }
                } else {
                    catalog = DataCache.getInstance().getCatalog();
                    if (catalog == null)
                        return errorResult();
                    result.setPlacesJson(catalog);

                    App.get().prepareState(result);
                    App.get().finishState(result);
                    App.get().identityState(result);
                }

                // In-app messages are set up from the config and refreshed only when the config
                // turns the feature on.
                if (cfg.isInAppMsg()) {
                    InAppMessages.init(cfg.getInAppMessages(), cfg.getInAppMessagesConfirm(), AppConfig.formatVersion);
                    InAppMessages.getInstance().refresh();
                }


                if (AppConfig.purchaseInProgress) {
                    Date configModDate2 = cfg.getAdvertisementsJsonUpdateDate();
                    Date localModDate2 = DataCache.getInstance().getOfferListModified();
                    if (forceRefresh || configModDate2.after(localModDate2)) {

                        ResourceLink countrySpecificLink = cfg.getCountryPlace(prefixHack);

                        if (countrySpecificLink == null) {
                            countrySpecificLink = cfg.getCountryPlace("de");
                        }

                        if (countrySpecificLink != null) {

                            try {
                                HttpResult<String> catalogResult2 = HttpHelper.fetchDefault(countrySpecificLink.getBundleInfoUrl());

                                // Unlike the other lists, a non-OK status here does not fall back:
                                // an empty list from parse(null) is stored together with the
                                // remote date, so it is not refetched until that date advances.
                                if (catalogResult2.isHttpOk()) {
                                    String catalogJson2 = catalogResult2.getBody();
                                    OfferList catalog2 = OfferList.parse(catalogJson2);
                                    result.setBundleInfo(catalog2);
                                    DeviceSettings.getInstance().remove(102);
                                    DeviceSettings.getInstance().remove(6);
                                    DataCache.getInstance().storeOfferList(catalog2);
                                    DataCache.getInstance().setOfferListModified(cfg.getAdvertisementsJsonUpdate());
                                } else {
                                    // continue with an empty list
                                    OfferList catalog2 = OfferList.parse(null);
                                    result.setBundleInfo(catalog2);
                                    DeviceSettings.getInstance().remove(102);
                                    DeviceSettings.getInstance().remove(6);
                                    DataCache.getInstance().storeOfferList(catalog2);
                                    DataCache.getInstance().setOfferListModified(cfg.getAdvertisementsJsonUpdate());
                                }

                            } catch (Exception problem) {
                                return errorResult();
                            }
                        } else {
                            return errorResult();
                        }
                    } else {
                        try {
                            OfferList catalog2 = DataCache.getInstance().getOfferList();
                            // A missing cached offer list is replaced by the empty list rather
                            // than treated as an error.
                            result.setBundleInfo(catalog2 == null ? OfferList.parse(null) : catalog2);
                        } catch (Exception problem) {
                            return errorResult();
                        }
                    }
                }

                if (AppConfig.syncing) {
                    Date configModDate2 = cfg.getProductsJsonUpdateDate();
                    Date localModDate2 = DataCache.getInstance().getProductListModified();
                    if (forceRefresh || configModDate2.after(localModDate2)) {

                        // With no products URL, an empty product list is built from "" and key 104
                        // is set to "", while DataCache and its modification date stay untouched.
                        if (cfg.getProductsJson() != null && cfg.getProductsJson().length() > 0) {

                            try {
                                HttpResult<String> catalogResult2 = HttpHelper.fetchDefault(cfg.getProductsJson());

                                if (!catalogResult2.isHttpOk()) {
                                    DeviceSettings.blockNetwork(cfg.getProductsJson());
                                    return loadInitResult(false); //fall back to cached data
                                }

                                String catalogJson2 = catalogResult2.getBody();

                                // The product list is built against the catalog loaded above,
                                // which is non-null on every path that reaches this point.
                                ProductList catalog2 = ProductList.fromJson(catalogJson2, catalog);
                                result.setExtras(catalog2);

                                DataCache.getInstance().storeProductList(catalog2);
                                DataCache.getInstance().setProductListModified(cfg.getProductsJsonUpdate());

                                DeviceSettings.getInstance().remove(104);
                                DeviceSettings.getInstance().remove(10);


                            } catch (Exception problem) {
                                return errorResult();
                            }
                        } else { //no products url
                            try {
                                ProductList catalog2 = ProductList.fromJson("", catalog);
                                result.setExtras(catalog2);
                                DeviceSettings.getInstance().putString(104, "");
                            } catch (Exception problem) {
                                return errorResult();
                            }
                        }

                    } else {
                        try {
                            ProductList catalog2 = DataCache.getInstance().getProductList(catalog);
                            result.setExtras(catalog2);
                        } catch (Exception problem) {
                            return errorResult();
                        }
                    }
                }

                //update impressum
                String imprintUrl = cfg.getImpressumUrl();
                Date imprintModDate;
                try {
                    // For the imprint, privacy policy, extra HTML pages and prices, failures are
                    // ignored and a file is stored only on success, so later starts retry it while
                    // the cache still reports it as outdated.
                    imprintModDate = fmt.parse(cfg.getImpressumModified());
                } catch (Exception parseError) {
                    imprintModDate = new Date(0);
                }
                if (imprintUrl != null && imprintUrl.length() > 0 && App.get().getCache().isOutdated("impressum.html", imprintModDate)) {
                    try {
                        HttpResult<String> imprintResult = HttpHelper.fetchTextUtf8(imprintUrl);
                        if (imprintResult.isSuccessful()) {
                            App.get().getCache().storeText("impressum.html", imprintResult.getBody(), imprintModDate);
                        }
                    } catch (Throwable oops) {
                        //ignore
                    }
                }

                //update privacy policy
                String privacyUrl = cfg.getPrivacyUrl();
                Date privacyModDate;
                try {
                    privacyModDate = fmt.parse(cfg.getPrivacyModified());
                } catch (Exception parseError) {
                    privacyModDate = new Date(0);
                }
                if (privacyUrl != null && privacyUrl.length() > 0 && App.get().getCache().isOutdated("privacy.html", privacyModDate)) {
                    try {
                        HttpResult<String> privacyResult = HttpHelper.fetchTextUtf8(privacyUrl);
                        if (privacyResult.isSuccessful()) {
                            App.get().getCache().storeText("privacy.html", privacyResult.getBody(), privacyModDate);
                        }
                    } catch (Throwable oops) {
                        //ignore
                    }
                }

                //update additional html pages
                for (HtmlFileEntry entry : cfg.getHtmlFiles()) {
                    try {
                        if (App.get().getCache().isOutdated(entry.name, entry.modified)) {
                            HttpResult<String> htmlResult = HttpHelper.fetchTextUtf8(entry.url);
                            if (htmlResult.isSuccessful()) {
                                App.get().getCache().storeText(entry.name, htmlResult.getBody(), entry.modified);
                            }
                        }
                    } catch (Throwable oops) {
                        //ignore
                    }
                }

                //update prices
                App.get();
                App.isSandbox();
                String pricesUrl = cfg.getAndroidPricesCsvUrl();
                Date pricesModDate;

                try {
                    pricesModDate = fmt.parse(cfg.getPricesCsvModified());
                } catch (Exception parseError) {
                    pricesModDate = new Date(0);
                }

                if (pricesUrl != null && pricesUrl.length() > 0 && App.get().getCache().isOutdated("prices.csv", pricesModDate)) {
                    try {
                        HttpResult<String> pricesResult = HttpHelper.fetchTextUtf8(pricesUrl);

                        if (pricesResult.isSuccessful()) {
                            App.get().getCache().storeText("prices.csv", pricesResult.getBody(), pricesModDate);
                        }
                    } catch (Throwable oops) {
                        //ignore
                    }
                }


                // The result is published first; only afterwards are the preference copies dropped
                // and DataCache saved, under the same lock errorResult uses.
                applyResult(result);

                synchronized (this) {

                    resetPreferences();

                    DataCache.getInstance().save();

                }
            }
        }

        return result;
    }


    /**
     * Publishes the result to App, configures UserSession from the config, loads local storage,
     * and only for an online result with a working network starts downloads, sync, reports and
     * PostInitThread.
     */
    private void applyResult(InitResult result) {

        try {
            // The whole lookup chain sits in a try, so any null along it just skips the server
            // switch; only locale "ch" moves the server to AppConfig.instance.imprintUrl.
            if (result.getDocument().getCatalog().getProperties().getLocale().equalsIgnoreCase("ch")) {
                String url = AppConfig.instance.imprintUrl;

                DeviceSettings.getInstance().setServer(url);
            }
        } catch (Throwable ignored) {}

        App.get().setState(result);



        App.get();
        App.isSandbox();
        UserSession.configure(result.getMainJson().getGoogleSubsConfig());

        App.get().getCache().getText("prices.csv");


        // init local storage
        App.get().loadStorage(userId);


        // Offline results skip the template updater, because it needs the catalog groups from a
        // fresh load.
        if (!result.isOffline())
            (new AvHtmlTemplateUpdater(result.getPlacesJson().getGroups())).start();


        if (!result.isOffline() && DeviceSettings.isNetworkAvailable()) {

            App.get().sendDownloads(false);




            // In legacy payment mode a failed or missing license sync lowers the status to 2; if
            // the sync reports appChanged on a status-1 result, the status becomes 3 and the
            // reports and PostInitThread are skipped.
            if (AppConfig.useLegacyPayment) {
                result.session = App.get().syncLicense(false);

                if (result.session == null || !result.session.success)
                    result.setStatus(2);

                if (result.session != null && result.getStatus() == 1 && result.session.appChanged) {
                    result.setStatus(3);
                    return;
                }


            } else {
                // syncState runs only while local storage has no entries, with a refresh flag that
                // is true when either forceRefresh or userVerified is set.
                if (App.get().getStorage().getEntries().isEmpty()) {

                    App.get().syncState(result, App.get().getStorage(), App.get().getArchive(), false, forceRefresh || userVerified);

                }
            }



            App.get().sendPdfDownloadReports(true);
            App.get().flushPendingReports();


            (new PostInitThread(this)).start();

        }
    }

    /**
     * Checks every zip entry against baseDir by canonical path. With base /x/icons, "a/b.png"
     * resolves to /x/icons/a/b.png and passes, while "../a" resolves to /x/a and fails; the added
     * separator stops /x/iconsfoo from matching.
     */
    private static boolean entriesStayInside(File zip, File baseDir) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        ZipFile zipFile = new ZipFile(zip);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                String entryPath = new File(baseDir, entries.nextElement().getName()).getCanonicalPath();
                if (!entryPath.equals(basePath) && !entryPath.startsWith(basePrefix)) {
                    return false;
                }
            }
        } finally {
            zipFile.close();
        }
        return true;
    }

    /**
     * Removes all preference JSON copies (keys 100 to 104) together with the keys paired with them
     * in runInit (2, 6, 7, 10), then saves.
     */
    private static void resetPreferences() {
        DeviceSettings.getInstance().remove(100);
        DeviceSettings.getInstance().remove(101);
        DeviceSettings.getInstance().remove(2);

        DeviceSettings.getInstance().remove(103);
        DeviceSettings.getInstance().remove(7);

        DeviceSettings.getInstance().remove(102);
        DeviceSettings.getInstance().remove(6);
        DeviceSettings.getInstance().remove(104);
        DeviceSettings.getInstance().remove(10);

        DeviceSettings.getInstance().save();
    }

    /**
     * Wiping all settings also clears keys 3 and 9, so the next start sees a changed companies
     * URL, sets forceRefresh and refetches everything. Synchronized so it cannot interleave with
     * the locked save blocks above.
     */
    private synchronized InitResult errorResult() {
        //disable all local data, if its broken
        try {
            DeviceSettings.getInstance().clear();
            DeviceSettings.getInstance().save();
        } catch (Throwable ignored) {

        }

        InitResult result = new InitResult(-1000);
        return result;
    }

    /**
     * The arguments are passed to runInit as Booleans; a non-null first element selects the normal
     * path.
     */
    @Override
    protected final Object doInBackground(Object... args) {

        return runInit((Boolean[])args);
    }

    @Override
    protected final void onPostExecute(Object param) {
        InitResult result = (InitResult) param;
        super.onPostExecute(result);
        App.get().setState(result);

        if (!isCancelled()) {
            App.get().rebuildState();
        }
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }

}
