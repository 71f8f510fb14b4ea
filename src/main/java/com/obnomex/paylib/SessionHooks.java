package com.obnomex.paylib;

import java.util.Date;

/**
 * Callbacks of the user session into the app: a bought single product, a bought subscription
 * period, and a sync asked for after a login or restore.
 */
public interface SessionHooks {

	/**
	 * A single product has been bought.
	 * @param productId the store product id
	 * @param orderId the store order id
	 * @param context the purchase token
	 * @param priceLabel the original store product id
	 */
	void onActivateProduct(String productId, String orderId, String context, String priceLabel);

	/**
	 * A subscription has been bought for the period from start to end (end may be null).
	 */
	void onScheduleAboPeriod(String productId, String orderId, Date start, Date end, String context, String description);

	/**
	 * The session asks the app to sync its entitlements.
	 * @param restore true after a restore of the store purchases
	 */
	void onSyncRequested(boolean restore);
}
