/*
 * Builds a RESTORE_TRANSACTIONS bundle with a fresh nonce and passes it to billingService.a. If
 * the response code is RESULT_OK, the session hooks are told to sync. The request id of the
 * response is the result.
 */
package com.obnomex.paylib.google;

import android.os.Bundle;
import android.os.RemoteException;

import com.obnomex.paylib.SessionHooks;

/**
 * Asks the Market to send the purchases of the user again; once the Market took the request the
 * app is asked to sync.
 */
public final class RestoreRequest extends BillingRequest {

	private final SessionHooks hooks;

	public RestoreRequest(GoogleBillingService service, SessionHooks hooks) {
		super(service, -1);
		this.hooks = hooks;
	}

	@Override
	protected long run() throws RemoteException {
		Bundle request = makeRequest("RESTORE_TRANSACTIONS");
		request.putLong("NONCE", PurchaseDataParser.newNonce());
		Bundle response = GoogleBillingService.billingService.a(request);
		if (codeOf(response) == ResponseCode.RESULT_OK) {
			hooks.onSyncRequested(true);
		}
		// A response without REQUEST_ID yields INVALID_REQUEST_ID.
		return response.getLong("REQUEST_ID", INVALID_REQUEST_ID);
	}
}
