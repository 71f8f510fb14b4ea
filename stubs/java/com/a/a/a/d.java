/*
 * STAND-IN, not the real thing: the interface of the Android Market billing service
 * (IMarketBillingService, version 1), under the obfuscated name the app's code binds to. The
 * Market itself cannot be had here; its stand-in is com.a.a.a.e.
 */
package com.a.a.a;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The Market billing service: one call that takes a request bundle and returns the answer.
 */
public interface d extends IInterface {

	/**
	 * sendBillingRequest: request keys BILLING_REQUEST, API_VERSION, PACKAGE_NAME, ITEM_ID,
	 * DEVELOPER_PAYLOAD, NONCE, NOTIFY_IDS; answer keys RESPONSE_CODE, REQUEST_ID,
	 * PURCHASE_INTENT.
	 */
	Bundle a(Bundle request) throws RemoteException;
}
