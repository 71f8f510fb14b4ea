/*
 * Logs refused or found purchase data and passes purchased orders on to the current UserSession.
 */
package com.obnomex.paylib.google;

import android.util.Log;

import com.obnomex.paylib.UserSession;

/**
 * Hands the purchase updates of the Market to the user session.
 */
final class PurchaseHandler {

	private PurchaseHandler() {
	}

	static void onParseFailed() {
		Log.w("PurchaseHandler", "purchase data refused");
	}

	static void onPurchasesFound(int count) {
		Log.i("PurchaseHandler", "orders: " + count);
	}

	/**
	 * A product has been bought; the session activates it.
	 */
	static void onPurchased(PurchaseState state, String productId, String token, String orderId, String payload) {
		UserSession session = UserSession.getInstance();
		// Only the PURCHASED state reaches the session, and nothing happens when no session
		// exists.
		if (session != null && state == PurchaseState.PURCHASED) {
			session.onPurchased(productId, token, orderId);
		}
	}
}
