/*
 * Sends CONFIRM_NOTIFICATIONS for the given notification ids through the bound billing service.
 */
package com.obnomex.paylib.google;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Confirms to the Market that the notifications have been handled.
 */
final class ConfirmRequest extends BillingRequest {

	private final String[] notifyIds;

	ConfirmRequest(GoogleBillingService service, int startId, String[] notifyIds) {
		super(service, startId);
		this.notifyIds = notifyIds;
	}

	@Override
	protected long run() throws RemoteException {
		Bundle request = makeRequest("CONFIRM_NOTIFICATIONS");
		request.putStringArray("NOTIFY_IDS", notifyIds);
		Bundle response = GoogleBillingService.billingService.a(request);
		// The Market's request id, or -1 when the answer carries none.
		return response.getLong("REQUEST_ID", INVALID_REQUEST_ID);
	}
}
