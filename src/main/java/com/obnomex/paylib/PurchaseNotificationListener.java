/*
 * Callback with the display name, token, order id and payload of a purchase update.
 */
package com.obnomex.paylib;

/**
 * Receives a purchase update that no purchase of this session waits for.
 */
public interface PurchaseNotificationListener {

	void onResult(String displayName, String token, String orderId, String payload);
}
