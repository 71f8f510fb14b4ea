/*
 * Sends GET_PURCHASE_INFORMATION for notification ids, with a fresh nonce registered by
 * PurchaseDataParser.
 */
package com.obnomex.paylib.google;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Asks the Market for the purchase data of the notifications; the answer comes as a
 * PURCHASE_STATE_CHANGED command with a nonce of this request.
 */
final class PurchaseInfoRequest extends BillingRequest {

	private final String[] notifyIds;

	PurchaseInfoRequest(GoogleBillingService service, int startId, String[] notifyIds) {
		super(service, startId);
		this.notifyIds = notifyIds;
	}

	@Override
	protected long run() throws RemoteException {
		Bundle request = makeRequest("GET_PURCHASE_INFORMATION");
		// The nonce is registered before sending, so parse accepts the answer only once; each run
		// makes a new one.
		request.putLong("NONCE", PurchaseDataParser.newNonce());
		request.putStringArray("NOTIFY_IDS", notifyIds);
		Bundle response = GoogleBillingService.billingService.a(request);
		return response.getLong("REQUEST_ID", INVALID_REQUEST_ID);
	}
}
