/*
 * Holds the one store session of the process in a static field set by init, and keeps the state
 * all sessions share static too: the license key, the subscription ids and the price list.
 * setSubscriptionConfig fills the subscription ids and then has the current session read the price
 * list, so a session must exist before the config arrives. Lookups lower-case the product id, so
 * case never matters. Subclasses do the store traffic in startPurchase and startLogin and report
 * bought products through onPurchased, which turns them into SessionHooks calls.
 */
package com.obnomex.paylib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.obnomex.paylib.impl.PayLibProvider;
import com.obnomex.paylib.market.MarketSession;
import com.obnomex.util.TextAssetStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The store session of the app (one a process): the user id that keys the local stores, the
 * store prices, purchases and restores, and the callbacks into the app (SessionHooks).
 * <p>
 * Prices come from the price list "prices.csv" of the app's text store, one product a line:
 * {@code productId;price[;title]} (lines starting with '#' are skipped). The subscription
 * config names the store subscriptions: product ids separated by commas.
 */
public abstract class UserSession {

	private static final String PREFS = "paylib";
	private static final String KEY_USER_ID = "userId";
	private static final String PRICES_ASSET = "prices.csv";

	private static UserSession current = null;
	private static String licenseKey = null;
	/**
	 * Lower-cased product ids, guarded by their own lock.
	 */
	private static final HashSet<String> subscriptionIds = new HashSet<String>();
	/**
	 * Price list keyed by lower-cased product id; guarded by its own lock and rebuilt from scratch
	 * on every successful read.
	 */
	private static final HashMap<String, StoreProduct> products = new HashMap<String, StoreProduct>();

	protected final Context context;
	protected final SessionHooks hooks;
	private String userId = null;
	/**
	 * The last listener and ids given to loadPurchaseItems, guarded by this; loadPrices answers
	 * them again after each read.
	 */
	private PurchaseItemsListener itemsListener = null;
	private List<String> itemIds = null;

	protected UserSession(Context context, SessionHooks hooks) {
		this.context = context;
		this.hooks = hooks;
	}

	public static UserSession getInstance() {
		return current;
	}

	/**
	 * Same as getInstance().
	 */
	public static UserSession getCurrent() {
		return current;
	}

	/**
	 * Starts the session of the app, which receives the session's callbacks.
	 */
	public static <T extends Context & SessionHooks> void init(T app) {
		// The app must be both a Context and SessionHooks, so one object serves as context and as
		// callback target.
		current = new PayLibProvider(app, app);
	}

	/**
	 * Starts a Market session.
	 * @param context a context of the app; the application receives the session's callbacks
	 * @param key the Market's public key (Base64, X.509) that signs the purchase data
	 * @param debug log the store traffic
	 */
	public static void init(Context context, String key, boolean debug) {
		// The application is used rather than the given context, so the cast below needs the
		// Application class to implement SessionHooks; otherwise it throws ClassCastException.
		Context app = context.getApplicationContext();
		// Sets the key that PurchaseDataParser checks signatures against.
		licenseKey = key;
		current = new MarketSession(app, (SessionHooks) app, debug);
	}

	/**
	 * Sets the key that signs the purchase data.
	 */
	public static void setLicenseKey(String key) {
		licenseKey = key;
	}

	public static String getLicenseKey() {
		return licenseKey;
	}

	/**
	 * Takes the subscription config of the server and reads the price list of the text store;
	 * a pending request for purchase items is answered again.
	 * @param config product ids of the store subscriptions, separated by commas; may be null
	 */
	public static void setSubscriptionConfig(String config) {
		synchronized (subscriptionIds) {
			subscriptionIds.clear();
			if (config != null) {
				// Empty parts are dropped: " a, ,B" gives the ids "a" and "b".
				for (String id : config.split(",")) {
					if (id.trim().length() > 0) {
						subscriptionIds.add(id.trim().toLowerCase(Locale.US));
					}
				}
			}
		}
		// Before init there is no session, so the price list is not read and stays as it was.
		if (current != null) {
			current.loadPrices();
		}
	}

	/**
	 * Same as setSubscriptionConfig(String).
	 */
	public static void configure(String config) {
		setSubscriptionConfig(config);
	}

	/**
	 * @return true if the product id is a store subscription
	 */
	public static boolean isSubscription(String productId) {
		synchronized (subscriptionIds) {
			return productId != null && subscriptionIds.contains(productId.toLowerCase(Locale.US));
		}
	}

	/**
	 * Reads the price list of the text store.
	 */
	private void loadPrices() {
		String text = null;
		try {
			// Any failure, a missing asset included, is only logged; the old price list is then
			// kept and the listener is still answered.
			text = new TextAssetStore(context).getText(PRICES_ASSET);
		} catch (Throwable e) {
			Log.e("UserSession", "price list not readable", e);
		}
		if (text != null) {
			synchronized (products) {
				products.clear();
				// With readable text the list is cleared first, so products absent from the new
				// text disappear.
				for (String line : text.split("\n")) {
					line = line.trim();
					if (line.length() == 0 || line.startsWith("#")) {
						continue;
					}
					String[] cols = line.split(";");
					// Lines with fewer than two columns are skipped; "a1;0,99 €" gives id "a1",
					// price "0,99 €" and title "a1", while a third column sets the title.
					if (cols.length >= 2) {
						String id = cols[0].trim();
						String title = cols.length > 2 ? cols[2].trim() : id;
						// The key is lower-cased but the product keeps the id as written; a later
						// line with the same id in other case replaces the earlier one.
						products.put(id.toLowerCase(Locale.US), new StoreProduct(id, cols[1].trim(), title));
					}
				}
			}
		}
		PurchaseItemsListener listener;
		List<String> ids;
		// Listener and ids are copied under the lock and the callback runs outside it, so it never
		// runs while holding this session's lock.
		synchronized (this) {
			listener = itemsListener;
			ids = itemIds;
		}
		if (listener != null) {
			listener.onPurchaseItemsLoaded(findItems(ids));
		}
	}

	/**
	 * @return the store product with a price, or null
	 */
	public static StoreProduct findProduct(String productId) {
		synchronized (products) {
			return productId == null ? null : products.get(productId.toLowerCase(Locale.US));
		}
	}

	private static List<PurchaseItem> findItems(List<String> ids) {
		ArrayList<PurchaseItem> result = new ArrayList<PurchaseItem>();
		// ids must not be null; ids without a price are left out, and each item keeps the id as
		// asked, not the case used in the price list.
		for (String id : ids) {
			StoreProduct product = findProduct(id);
			if (product != null) {
				result.add(new PurchaseItem(id, product.getPrice()));
			}
		}
		return result;
	}

	/**
	 * @return the id of the store user, made once and kept in the preferences "paylib"
	 */
	public synchronized String getUserId() {
		if (userId == null) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			userId = prefs.getString(KEY_USER_ID, null);
			if (userId == null) {
				userId = UUID.randomUUID().toString();
				// commit writes synchronously, so the id is stored before it is handed out and is
				// read back unchanged after a restart.
				prefs.edit().putString(KEY_USER_ID, userId).commit();
			}
		}
		return userId;
	}

	/**
	 * @return the key of the local stores of this store user
	 */
	public String getProductKey() {
		return getUserId();
	}

	/**
	 * @return the account of this store user
	 */
	public String getAccountUid() {
		return getUserId();
	}

	/**
	 * Answers the listener with the store products of the ids that have a price.
	 */
	public void requestProducts(ProductsListener listener, List<String> productIds) {
		ArrayList<StoreProduct> result = new ArrayList<StoreProduct>();
		// Answered synchronously from the price list read so far, so an empty result can also mean
		// the list has not been read yet; productIds must not be null.
		for (String id : productIds) {
			StoreProduct product = findProduct(id);
			if (product != null) {
				result.add(product);
			}
		}
		listener.onProductsLoaded(result);
	}

	/**
	 * Answers the listener with the purchase items of the ids that have a price, now and again
	 * whenever the price list is read.
	 */
	public void loadPurchaseItems(PurchaseItemsListener listener, List<String> productIds) {
		synchronized (this) {
			itemsListener = listener;
			// The ids are copied, so later changes to the caller's list do not change what
			// loadPrices answers.
			itemIds = new ArrayList<String>(productIds);
		}
		listener.onPurchaseItemsLoaded(findItems(productIds));
	}

	/**
	 * Called by the store when a product has been bought: a subscription gives a period from
	 * now, anything else activates the single product.
	 */
	public void onPurchased(String productId, String token, String orderId) {
		if (isSubscription(productId)) {
			// A subscription starts now with no end date, and its product id serves as
			// description; both calls pass the token as context and the product id as the last
			// argument.
			hooks.onScheduleAboPeriod(productId, orderId, new Date(), null, token, productId);
		} else {
			hooks.onActivateProduct(productId, orderId, token, productId);
		}
	}

	/**
	 * Starts the store purchase of the product.
	 * @return the product id if the purchase has been sent to the store, else null
	 */
	public abstract String startPurchase(Activity activity, PurchaseActivator activator, PurchaseInfo info, Object source);

	/**
	 * Restores the purchases of the store user; the app is asked to sync once the store took the
	 * request.
	 */
	public abstract void startLogin(SessionHooks hooks, Object tag);

	/**
	 * @return true if the activity result belonged to the store
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
