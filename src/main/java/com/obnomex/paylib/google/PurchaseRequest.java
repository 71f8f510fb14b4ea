/*
 * Sends REQUEST_PURCHASE for one product and opens the purchase page the Market returns. getResult
 * exposes the response code, set either by run or, when the service could not be bound, by
 * onResponseCode.
 */
package com.obnomex.paylib.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

/**
 * Asks the Market to buy a product and starts the Market's purchase page on the activity. The
 * purchase itself arrives later as a PURCHASE_STATE_CHANGED command.
 */
public final class PurchaseRequest extends BillingRequest {

	private final Activity activity;
	private final String productId;
	private final String payload;
	private ResponseCode result = null;

	public PurchaseRequest(GoogleBillingService service, Activity activity, String productId, String payload) {
		// A start id of -1 marks a request that no service command made.
		super(service, -1);
		this.activity = activity;
		this.productId = productId;
		this.payload = payload;
	}

	@Override
	protected long run() throws RemoteException {
		Bundle request = makeRequest("REQUEST_PURCHASE");
		request.putString("ITEM_ID", productId);
		// Without a payload the key is left out of the request.
		if (payload != null) {
			request.putString("DEVELOPER_PAYLOAD", payload);
		}
		Bundle response = GoogleBillingService.billingService.a(request);
		result = codeOf(response);
		PendingIntent page = response.getParcelable("PURCHASE_INTENT");
		// The page starts only for RESULT_OK with an intent; a failure to start it is logged and
		// the request id is still returned.
		if (result == ResponseCode.RESULT_OK && page != null) {
			try {
				activity.startIntentSender(page.getIntentSender(), new Intent(), 0, 0, 0);
			} catch (Exception e) {
				Log.e("PurchaseRequest", "purchase page not started", e);
			}
		}
		return response.getLong("REQUEST_ID", INVALID_REQUEST_ID);
	}

	@Override
	protected void onResponseCode(ResponseCode code) {
		result = code;
	}

	/**
	 * @return the Market's answer to the purchase request, null while there is none
	 */
	public ResponseCode getResult() {
		return result;
	}
}
