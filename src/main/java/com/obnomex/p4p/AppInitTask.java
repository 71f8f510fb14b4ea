/*
 * Runs app start-up in the background: it obtains the user id, initialises DeviceSettings,
 * downloads the main configuration and then each section, and packs them into an InitResult. Each
 * section compares a remote timestamp from the main configuration with one stored in
 * DeviceSettings, then either downloads and stores the body or reparses the stored copy. No
 * network, or a non-OK reply for the main configuration, switches to loadFromCache. Both paths end
 * in finishInit, which publishes the result on App, syncs the licence or the state and starts
 * PostInitThread2. Most fetch and parse exceptions go to failResult, which wipes all stored
 * settings.
 */
package com.obnomex.p4p;

import android.util.Log;

import com.obnomex.p4p.billing.ForceUpdateCheck;
import com.obnomex.p4p.billing.ItemList;
import com.obnomex.p4p.billing.OfferList;
import com.obnomex.p4p.billing.ProductCatalog;
import com.obnomex.p4p.billing.ProductList;
import com.obnomex.p4p.billing.ResourceLink;
import com.obnomex.p4p.media.DirectoryProvider;
import com.obnomex.p4p.inappmsg.InAppMessages;
import com.obnomex.paylib.UserSession;
import com.obnomex.pdf.PdfConstants;
import com.obnomex.util.FileUtil;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.HttpResult;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class AppInitTask extends BaseAsyncTask {
	/**
	 * A null value makes init take the slow path, which polls UserSession for the id.
	 */
	protected String userId = null;
	/**
	 * Set by init when the stored companies URL (key 3) differs from the configured one; it forces
	 * every timestamped section to refetch and is passed on to syncState.
	 */
	protected boolean configChanged;
	/**
	 * True after DeviceSettings.initialize succeeds, or taken from the first task argument on the
	 * fast path; it also feeds the last argument of syncState.
	 */
	protected boolean cacheValid;

	/**
	 * Returns status 1 after a fresh online load, 2 from the cache, 100 when an update is forced,
	 * 3 when the licence sync reports an app change, -1 when there is no usable cache or the
	 * template download fails, and -1000 after wiping settings. It can also return an earlier App
	 * state unchanged.
	 */
	private InitResult init(Boolean... fromAsync) {
		InitResult result = null;
		// The fast path needs a non-null flag and an id that is already known; the flag becomes
		// cacheValid, and DeviceSettings.initialize is skipped.
		if (fromAsync.length > 0
				&& fromAsync[0] != null && userId != null) {
			Log.i("AppInitTask", "init NORMAL procedure, userId:" + userId);
			cacheValid = fromAsync[0];
		} else {
			Log.i("AppInitTask", "init SLOW procedure");
			userId = UserSession.getInstance().getUserId();

			// wait until the user id becomes available
			int trials = 200;
			// The loop polls at most 200 times, 75 ms apart, so it gives up after roughly 15
			// seconds.
			while (userId == null && trials > 0) {
				try {
					Thread.sleep(75);
				} catch (Exception ex) {}
				userId = UserSession.getInstance().getUserId();
				trials--;
				Log.i("AppInitTask", "init SLOW - userId:" + userId + " trials left: " + trials);
			}

			// if, after waiting, userId is still null, return ERROR
			if ( userId == null ) {
				App.getInstance().isSandbox();
				// failResult clears all stored settings, so the next start has no cache.
				return failResult();
			}

			// initialize DeviceSettings with userId (String)
			if (DeviceSettings.initialize(App.getInstance().getApplicationContext(), userId, App.getInstance().getAppKey())) {
				// When initialize succeeds, the cache is marked valid and the pending flag of any
				// earlier state is cleared before App.onInit runs.
				cacheValid = true;

				if ( App.getInstance().getState() != null ) {
					App.getInstance().getState().clearPending();
				};
				App.getInstance().onInit();
			} else {
				// When initialize fails, an earlier state is returned as it is in two cases: a
				// pending online result (status 1) younger than pollIntervalMillis, or a cached
				// result (status 2) while still offline. Otherwise init carries on.
				result = App.getInstance().getState();
				if ((result != null && result.getStatus() == 1 && result.isPending() && result.getElapsedMillis() < AppConfig.instance.pollIntervalMillis)
						|| (result != null && result.getStatus() == 2 && !DeviceSettings.isNetworkAvailable())) {
					return result;
				}
			}
		}

		configChanged = false;
		// A missing key 3 makes equalsIgnoreCase compare against null, which gives false. So the
		// first run, and every run after failResult, counts as a config change.
		if (!AppConfig.instance.companiesUrl.equalsIgnoreCase(DeviceSettings.getInstance().getString(3))) {
			configChanged = true;
			DeviceSettings.getInstance().putString(3, AppConfig.instance.companiesUrl);
		}

		if (!DeviceSettings.isNetworkAvailable()) return loadFromCache();

		HttpResult<String> res;
		com.obnomex.p4p.billing.AppConfig mainJson;
		try {
			res = HttpHelper.fetchDefault(AppConfig.instance.companiesUrl);
			if (!res.isHttpOk()) {
				// A non-OK reply blocks this URL in DeviceSettings and falls back to the cache
				// instead of failing.
				DeviceSettings.blockNetwork(AppConfig.instance.companiesUrl);
				return loadFromCache();
			}

			// Picks this app's entry from the companies document by display name; the serialised
			// entry is kept under key 100 for loadFromCache.
			mainJson = com.obnomex.p4p.billing.AppConfig.findByAppId(res.getBody(), AppConfig.instance.getDisplayName());
			DeviceSettings.getInstance().putString(100, mainJson.toString());
		} catch (Exception x) {
			return failResult();
		}

		result = new InitResult(1);
		result.setMainJson(mainJson);

		App.getInstance().getApplicationContext();
		// force update needed, stop from here
		if (new ForceUpdateCheck(mainJson).isUpdateRequired(AppConfig.instance.getAppVersion())) {
			result = new InitResult(100);
			result.setMainJson(mainJson);
			return result;
		}

		// The stored language, "de" by default, selects the country entry for each section below.
		String locale = DeviceSettings.getInstance().getString(1, "de");
		// Every remote and stored timestamp uses this pattern, and one that is unparseable or
		// missing becomes the epoch. So a section with no stored stamp refreshes whenever the
		// remote stamp parses, and stays cached when neither parses unless configChanged is set.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date remoteDate, cachedDate;
		ProductCatalog places;
		ItemList items;

		// ---------------------------------------------------------------------------------------------------------------------------

		if ( AppConfig.demoMode ) {

			// Only demo mode loads the item list, gated by the categories stamp and stored under
			// keys 103 and 7.
			try {
				remoteDate = df.parse(mainJson.getCategoriesJsonUpdate());
			} catch (Exception e1) {
				remoteDate = new Date(0);
			}
			try {
				cachedDate = df.parse(DeviceSettings.getInstance().getString(7));
			} catch (Exception e) {
				cachedDate = new Date(0);
			}

			if (configChanged || remoteDate.after(cachedDate) ) {

				// Falls back to the "de" entry when the locale has none; with neither, init fails
				// and settings are wiped.
				ResourceLink info = mainJson.getCountryPlace(locale);
				if (info == null)
					info = mainJson.getCountryPlace("de");
				if (info == null) return failResult();

                try {
                    res = HttpHelper.fetchDefault(info.getItemListUrl());
                    if (res.isHttpOk()) {
                        items = ItemList.fromJson(res.getBody());
                        result.setPriceList(items);
                        // The body is stored before its stamp, so a failure between the two keeps
                        // the old stamp and the next run fetches again.
                        DeviceSettings.getInstance().putString(103, res.getBody());
                        DeviceSettings.getInstance().putString(7, mainJson.getCategoriesJsonUpdate());
                    } else {
                        DeviceSettings.blockNetwork(info.getItemListUrl());
                        return loadFromCache();
                    }
                } catch (Exception e) {
                    return failResult();
                }
			} else {
				try {
					// Reparses the stored body; missing or corrupt data ends in failResult.
					items = ItemList.fromJson(DeviceSettings.getInstance().getString(103));
					result.setPriceList(items);
				} catch (Exception e) {
					return failResult();
				}
			}
			
		}


		// ---------------------------------------------------------------------------------------------------------------------------

		try {
			// This stamp pair (key 2) gates the product catalog fetch further down; the icon and
			// template downloads run in between.
			remoteDate = df.parse(mainJson.getPdfPlacesJsonUpdate());
		} catch (Exception e1) {
			remoteDate = new Date(0);
		}
		try {
			cachedDate = df.parse(DeviceSettings.getInstance().getString(2));
		} catch (Exception e) {
			cachedDate = new Date(0);
		}

        Date rmiZipDate;
        Date rmiZipDate2;
        try {
            rmiZipDate = df.parse(mainJson.getRichmediaIconsZipModified());
        } catch (Exception e) {
            rmiZipDate = new Date(0);
        }
        try {
            String rmiModified = DeviceSettings.getInstance().getString(9);
            rmiZipDate2 = df.parse(rmiModified);
        } catch (Exception e) {
            rmiZipDate2 = new Date(0);
        }
        // The icon archive is refreshed when its remote stamp is newer than key 9. The stamp is
        // saved only after the download and the unzip both succeed, and any throwable drops key 9
        // so the next run tries again. Icon failures never stop init.
        if (rmiZipDate.after(rmiZipDate2)) {
            try {
                File zipTmp = new File(App.getInstance().getExternalCacheDir(), "rmicons.zip");
                HttpResult resDownload = HttpHelper.downloadToFile(mainJson.getRichmediaIconsZipUrl(), zipTmp);
                if (resDownload.isSuccessful() && FileUtil.unzip(zipTmp,
                        DirectoryProvider.getInstance().getIconsDir(), true)) {
                    DeviceSettings.getInstance().putString(9, mainJson.getRichmediaIconsZipModified());
                }
            } catch (Throwable th) {
                DeviceSettings.getInstance().remove(9);
            }
        }

		if ( mainJson.getAvTemplateZipAndroidUrl() != null ) {			
			File fPdfDir = PdfConstants.getDefaultTemplateDirectory();
			// The template directory's modification time is compared with the remote millis. A
			// failed download or extract deletes the directory and returns status -1 without
			// clearing settings.
			if ( fPdfDir.lastModified() < mainJson.getAvTemplateZipModifiedMillis() ) {
				if ( !FileUtil.downloadAndExtract(mainJson.getAvTemplateZipAndroidUrl(), fPdfDir, true) ) {
					FileUtil.deleteDirectory(fPdfDir );
					return new InitResult(-1);
				}
			}
		}


		// The product catalog is mandatory: every branch either parses it or returns, so places is
		// set for the products section below.
		if (configChanged || remoteDate.after(cachedDate)) {
			ResourceLink info = mainJson.getCountryPlace(locale);
			if (info == null)
				info = mainJson.getCountryPlace("de");
			if (info == null) return failResult();

            try {
                res = HttpHelper.fetchZippedText(info.getPdfPlacesUrl());
                if (res.isHttpOk()) {
                    // The catalog is parsed with the locale, then prepareState, finishState and
                    // identityState run on the result in the same order as on the cache branch.
                    places = ProductCatalog.fromJson(res.getBody(), locale);
                    result.setPlacesJson(places);
                    App.getInstance().prepareState(result);
                    App.getInstance().finishState(result);
                    App.getInstance().identityState(result);
                    // Stored under key 101 with its stamp in key 2; loadFromCache needs both key
                    // 100 and key 101 present.
                    DeviceSettings.getInstance().putString(101, res.getBody());
                    DeviceSettings.getInstance().putString(2, mainJson.getPdfPlacesJsonUpdate());
                } else {
                    DeviceSettings.blockNetwork(info.getPdfPlacesUrl());
                    return loadFromCache();
                }
            } catch (Exception e) {
                return failResult();
            }
		} else {
			try {
				places = ProductCatalog.fromJson(DeviceSettings.getInstance().getString(101), locale);
				result.setPlacesJson(places);
				App.getInstance().prepareState(result);
				App.getInstance().finishState(result);
				App.getInstance().identityState(result);
			} catch (Exception e) {
				return failResult();
			}
		}

		// inAppMsg Parsing
		if(mainJson.isInAppMsg()) {
			// Runs only when the configuration enables in-app messages; process follows init on
			// the same singleton.
			InAppMessages.init(mainJson.getInAppMessages(), mainJson.getInAppMessagesConfirm(), AppConfig.formatVersion);
			InAppMessages.getInstance().process();
		}

		// ---------------------------------------------------------------------------------------------------------------------------

        if (AppConfig.purchaseInProgress) {

            try {
                remoteDate = df.parse(mainJson.getAdvertisementsJsonUpdate());
            } catch (Exception e1) {
                remoteDate = new Date(0);
            }
            try {
                cachedDate = df.parse(DeviceSettings.getInstance().getString(6));
            } catch (Exception e) {
                cachedDate = new Date(0);
            }

            // Unlike the other sections, a non-OK response sets an empty bundle parsed from null
            // instead of falling back to the cache. Nothing is stored, so the next run fetches
            // again.
            if (configChanged || remoteDate.after(cachedDate)) {
                ResourceLink info = mainJson.getCountryPlace(locale);
                if (info == null)
                    info = mainJson.getCountryPlace("de");
                if (info == null) return failResult();

                try {
                    res = HttpHelper.fetchDefault(info.getBundleInfoUrl());
                    if (res.isHttpOk()) {
                        result.setBundleInfo(OfferList.parse(res.getBody()));
                        DeviceSettings.getInstance().putString(102, res.getBody());
                        DeviceSettings.getInstance().putString(6, mainJson.getAdvertisementsJsonUpdate());
                    } else {
                        result.setBundleInfo(OfferList.parse(null));
                    }
                } catch (Exception e) {
                    return failResult();
                }
            } else {
                try {
                    result.setBundleInfo(OfferList.parse(DeviceSettings.getInstance().getString(102)));
                } catch (Exception e) {
                    return failResult();
                }
            }
        }

		// ---------------------------------------------------------------------------------------------------------------------------

		if (AppConfig.syncing) {
			try {
				remoteDate = df.parse(mainJson.getProductsJsonUpdate());
			} catch (Exception e1) {
				remoteDate = new Date(0);
			}
			try {
				cachedDate = df.parse(DeviceSettings.getInstance().getString(10));
			} catch (Exception e) {
				// The fallback here is -1 ms rather than 0, so a remote stamp that also failed to
				// parse (epoch 0) still counts as newer and the products are fetched.
				cachedDate = new Date(-1);
			}

			if (configChanged || remoteDate.after(cachedDate)) {

				// An empty or absent products URL gives a list parsed from an empty string, stored
				// as "" under key 104. Key 10 is not written, so this branch is taken again on
				// later runs while the remote stamp stays newer.
				if ( mainJson.getProductsJson() != null && mainJson.getProductsJson().length() > 0 ) {

					try {
						res = HttpHelper.fetchDefault(mainJson.getProductsJson());
						if (res.isHttpOk()) {
							// Products are resolved against the catalog parsed above.
							result.setExtras(ProductList.fromJson(res.getBody(), places));
							DeviceSettings.getInstance().putString(104, res.getBody());
							DeviceSettings.getInstance().putString(10, mainJson.getProductsJsonUpdate());
						} else {
							DeviceSettings.blockNetwork(mainJson.getProductsJson());
							return loadFromCache();
						}
					} catch (Exception e) {
						return failResult();
					}

				}
				else {
					try {
						result.setExtras(ProductList.fromJson("", places));
						DeviceSettings.getInstance().putString(104, "");
					} catch (Exception e) {
						return failResult();
					}
				}					
			} else {
				try {
					result.setExtras(ProductList.fromJson(DeviceSettings.getInstance().getString(104), places));
				} catch (Exception e) {
					return failResult();
				}
			}
		}

		// The imprint, privacy text and prices CSV go through App's cache, keyed by file name and
		// remote stamp. Each is fetched only when its entry is outdated, and any failure is
		// ignored, so these never stop init.
		String url = mainJson.getImpressumUrl();
		Date idxDate;
		try {
			idxDate = df.parse(mainJson.getImpressumModified());
		} catch (Exception ex) {
			idxDate=  new Date(0);
		}
		if ( url != null && url.length() > 0 && App.getInstance().getCache().isOutdated("impressum.html", idxDate ) ) {
			try {
				res = HttpHelper.fetchTextUtf8(url);
				if ( res.isSuccessful() ) {
					App.getInstance().getCache().storeText("impressum.html", res.getBody(), idxDate );
				}
			} catch ( Throwable th ) {
			}
		}

		url = mainJson.getPrivacyUrl();
		try {
			idxDate = df.parse(mainJson.getPrivacyModified());
		} catch (Exception ex) {
			idxDate=  new Date(0);
		}
		if ( url != null && url.length() > 0 && App.getInstance().getCache().isOutdated("privacy.html", idxDate ) ) {
			try {
				res = HttpHelper.fetchTextUtf8(url);
				if ( res.isSuccessful() ) {
					App.getInstance().getCache().storeText("privacy.html", res.getBody(), idxDate );
				}
			} catch ( Throwable th ) {
			}
		}

		App.getInstance().isSandbox();

		// ---------------------------------------------------------------------------------------------------------------------------

		url = mainJson.getAndroidPricesCsvUrl();
		try {
			idxDate = df.parse(mainJson.getPricesCsvModified());
		} catch (Exception ex) {
			idxDate=  new Date(0);
		}		
		if ( url != null && url.length() > 0 && App.getInstance().getCache().isOutdated("prices.csv", idxDate ) ) {
			try {
				res = HttpHelper.fetchTextUtf8(url);
				if ( res.isSuccessful() ) {
					App.getInstance().getCache().storeText("prices.csv", res.getBody(), idxDate );
				}
			} catch ( Throwable th ) {
			}
		}
		
		// Writes made above reach storage through the save that follows; of the earlier returns,
		// only failResult and the cache wipe in loadFromCache call save.
		finishInit(result);

		DeviceSettings.getInstance().save();

		return result;
	}
	
	/**
	 * Publishes the result on App, then in order loads storage, sends downloads, syncs the licence
	 * or the state, sends PDF download reports and starts PostInitThread2.
	 */
	private void finishInit(InitResult result) {
		try {
			// A "ch" catalog locale switches the server to imprintUrl; a null anywhere in the
			// chain is absorbed by the catch, leaving the server unchanged.
			if ( result.getDocument().getCatalog().getProperties().getLocale().equalsIgnoreCase("ch") ) {
				DeviceSettings.getInstance().setServer( AppConfig.instance.imprintUrl);
			}
		} catch ( Throwable th ) {
		}
		
		// The state is set before loadStorage and the sync calls, and before PostInitThread2 reads
		// it back through getState.
		App.getInstance().setState(result);

		long dt = System.currentTimeMillis();
		App.getInstance().isSandbox();

		// getMainJson must be set on every result that reaches this point, or this line throws.
		UserSession.setSubscriptionConfig(result.getMainJson().getGoogleSubsConfig());

		App.getInstance().getCache().getText("prices.csv");

		dt = System.currentTimeMillis();
		App.getInstance().loadStorage(userId);

		dt = System.currentTimeMillis();

		App.getInstance().sendDownloads(false);

		dt = System.currentTimeMillis();
		if ( AppConfig.useLegacyPayment ) {
			// With legacy payment, an online result whose licence sync reports an app change
			// becomes status 3 and stops here, so download reports and PostInitThread2 are
			// skipped.
			result.session= App.getInstance().syncLicense(false);
			if (result.getStatus() == 1
					&& result.session != null
					&& result.session.appChanged) {

				result.setStatus(3);
				return;
			}
		}
		else if ( App.getInstance().getStorage().getEntries().isEmpty() ) {
			// Without legacy payment, the state is synced only when storage has no entries; the
			// last argument is true after a config change or with a valid cache.
			App.getInstance().syncState(result, App.getInstance().getStorage(), App.getInstance().getArchive(), false, configChanged || cacheValid);
		}

		App.getInstance().sendPdfDownloadReports(true);
 
		// Storage and purchase work continues on a separate thread, started once per finishInit
		// call.
		new PostInitThread2(this).start();
	}

	/**
	 * Rebuilds a status 2 result from bodies stored by earlier online runs and needs at least the
	 * main configuration (key 100) and the catalog (key 101). Optional sections are parsed only
	 * when their flag is on, and with either key missing it returns status -1.
	 */
	private InitResult loadFromCache() {
		InitResult result;
		if (DeviceSettings.getInstance().contains(100) && DeviceSettings.getInstance().contains(101)) {
			String mainJsonStr = DeviceSettings.getInstance().getString(100);
			String pdfPlacesJsonStr = DeviceSettings.getInstance().getString(101);
			String pricesJsonStr = DeviceSettings.getInstance().getString(103);
			String adsJsonStr = DeviceSettings.getInstance().getString(102);
			String productsJsonStr = DeviceSettings.getInstance().getString(104);
			try {
				long dt = System.currentTimeMillis();
				result = new InitResult(2);
				com.obnomex.p4p.billing.AppConfig mainJson = com.obnomex.p4p.billing.AppConfig.fromJson(mainJsonStr);

				Log.e("SPEED", "ParsedMainJson in: " + (System.currentTimeMillis() - dt));

				dt = System.currentTimeMillis();
				ProductCatalog places = ProductCatalog.fromJson(pdfPlacesJsonStr, DeviceSettings.getInstance().getString(1, "de"));

				Log.e("SPEED", "Parsed PdfPlacesJson in: " + (System.currentTimeMillis() - dt));

				result.setMainJson(mainJson);
				result.setPlacesJson(places);
				App.getInstance().prepareState(result);

				// As on the online path, the item list is on the result before finishState runs.
				if (AppConfig.demoMode) {
					result.setPriceList(ItemList.fromJson(pricesJsonStr));
				}
				App.getInstance().finishState(result);
				App.getInstance().identityState(result);

				if (AppConfig.purchaseInProgress) {
                    result.setBundleInfo(OfferList.parse(adsJsonStr));
                }
				if (AppConfig.syncing) {
					result.setExtras(ProductList.fromJson(productsJsonStr, places));
				}
				finishInit(result);

				return result;
			} catch (Throwable x) {
				// Any failure removes every stored body and its stamp, so the next online run
				// refetches each section; keys 3 and 9 are kept, and status -1 follows.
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
		}
		result = new InitResult(-1);
		return result;
	}
	
	/**
	 * Clears every stored setting, including bodies, stamps and key 3, so the next run counts as a
	 * config change. A failure while clearing is ignored, and status -1000 is still returned.
	 */
	private static InitResult failResult() {
		try {
			DeviceSettings.getInstance().clear();
			DeviceSettings.getInstance().save();
		} catch (Throwable x) { }

		return new InitResult(-1000);
	}
	
	public AppInitTask(String userId) {
		super();
		// A null userId makes init poll UserSession instead.
		this.userId = userId;
	}
	
	@Override
	protected final Object doInBackground(Object[] params) {
		// A first argument that is a non-null Boolean selects the fast path in init.
		return init((Boolean[])params);
	}

	@Override
	protected final void onPostExecute(Object result) {
		InitResult ret = (InitResult)result;
		super.onPostExecute(ret);

		App.getInstance().setState(ret);
		// A cancelled task still stores its result on App but skips rebuildState.
		if (!isCancelled())
			App.getInstance().rebuildState();
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}
}
