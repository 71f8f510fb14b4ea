/*
 * Looks up display names of store products in the price list read by UserSession, and is reachable
 * only while a UserSession exists.
 */
package com.obnomex.paylib;

/**
 * Gives the names of store products; there is one while a user session exists.
 */
public final class PayLibManager {

	private static final PayLibManager instance = new PayLibManager();

	private PayLibManager() {
	}

	/**
	 * @return the manager, or null without a user session
	 */
	public static PayLibManager getInstance() {
		return UserSession.getInstance() == null ? null : instance;
	}

	/**
	 * @return the title of the product in the price list, else the product id
	 */
	public String getDisplayName(String productId) {
		StoreProduct product = UserSession.findProduct(productId);
		// The lookup ignores case; an id without a price-list line, such as "x", is returned as it
		// is.
		return product == null ? productId : product.getTitle();
	}
}
