/*
 * Base of the requests sent to the Market billing service; it shares the binding state held in
 * GoogleBillingService's static fields. execute first tries isReady, which sends at once when
 * billingService is set. Otherwise it binds the service and queues the request, and if binding
 * fails it reports RESULT_SERVICE_UNAVAILABLE to onResponseCode. Subclasses build their Bundle
 * with makeRequest and send it in run.
 */
package com.obnomex.paylib.google;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

/**
 * One request to the Market billing service. It runs at once if the service is bound, else it
 * waits in GoogleBillingService's queue until the service connects.
 */
public abstract class BillingRequest {

	/** Request id of a request the Market did not take. */
	static final long INVALID_REQUEST_ID = -1;

	protected final GoogleBillingService service;
	private final int startId;
	protected long requestId = INVALID_REQUEST_ID;

	protected BillingRequest(GoogleBillingService service, int startId) {
		this.service = service;
		this.startId = startId;
	}

	/**
	 * @return the start id of the service command that made this request, -1 if none
	 */
	public final int getStartId() {
		return startId;
	}

	/**
	 * Sends the request if the Market service is bound.
	 * @return true if the request has been sent
	 */
	public final boolean isReady() {
		if (GoogleBillingService.billingService != null) {
			try {
				requestId = run();
				// Only a request id the Market gave is recorded in requestsById; a -1 answer still
				// counts as sent.
				if (requestId >= 0) {
					GoogleBillingService.requestsById.put(requestId, this);
				}
				return true;
			} catch (RemoteException e) {
				Log.e("BillingRequest", "billing service lost", e);
				// Dropping the lost service makes isReady return false, so execute binds again and
				// queues the request.
				GoogleBillingService.billingService = null;
			}
		}
		return false;
	}

	/**
	 * Sends the request now, or queues it and binds the Market service.
	 * @return false if the Market service cannot be bound
	 */
	public final boolean execute() {
		if (isReady()) {
			return true;
		}
		if (service.bindBillingService()) {
			GoogleBillingService.requestQueue.add(this);
			return true;
		}
		onResponseCode(ResponseCode.RESULT_SERVICE_UNAVAILABLE);
		return false;
	}

	/**
	 * @return a request of the method with API version and package name
	 */
	protected final Bundle makeRequest(String method) {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		// Every request names API version 1 and this app's package.
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", service.getPackageName());
		return request;
	}

	/**
	 * Sends the request to the bound service.
	 * @return the request id the Market gave, or INVALID_REQUEST_ID
	 */
	protected abstract long run() throws RemoteException;

	/**
	 * Called with the Market's response code for this request.
	 */
	protected void onResponseCode(ResponseCode code) {
	}

	/**
	 * @return the response code of the Market's answer
	 */
	protected static ResponseCode codeOf(Bundle response) {
		// A bundle without RESPONSE_CODE reads as RESULT_ERROR.
		return ResponseCode.handleCode(response.getInt("RESPONSE_CODE", ResponseCode.RESULT_ERROR.ordinal()));
	}
}
