/*
 * Callback with a purchase, whether it was bought, and an extra tag object.
 */
package com.obnomex.paylib;

/**
 * Receives the outcome of a purchase.
 */
public interface PurchaseListener {

	void onPurchaseResult(PurchaseInfo info, boolean purchased, Object tag);
}
