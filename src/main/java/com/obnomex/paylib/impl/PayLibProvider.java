/*
 * Runs a UserSession on GoogleBillingService: a purchase becomes a PurchaseRequest for the product
 * id and payload, and a login becomes a RestoreRequest. The billing service gets the context once,
 * in the constructor, before any request can use it.
 */
package com.obnomex.paylib.impl;

import android.app.Activity;
import android.content.Context;

import com.obnomex.paylib.PurchaseActivator;
import com.obnomex.paylib.PurchaseInfo;
import com.obnomex.paylib.SessionHooks;
import com.obnomex.paylib.UserSession;
import com.obnomex.paylib.google.GoogleBillingService;
import com.obnomex.paylib.google.PurchaseRequest;
import com.obnomex.paylib.google.ResponseCode;
import com.obnomex.paylib.google.RestoreRequest;

/**
 * The user session over the Market billing service (GoogleBillingService): purchases and
 * restores are sent as Market requests, bought products come back through the service's
 * purchase updates.
 */
public class PayLibProvider extends UserSession {

	private final GoogleBillingService billing;

	public PayLibProvider(Context context, SessionHooks hooks) {
		super(context, hooks);
		billing = new GoogleBillingService();
		billing.setContext(context);
	}

	@Override
	public String startPurchase(Activity activity, PurchaseActivator activator, PurchaseInfo info, Object source) {
		PurchaseRequest request = new PurchaseRequest(billing, activity, info.getProductId(), info.getPayload());
		// A request that cannot execute yields null, meaning no purchase was started.
		if (!request.execute()) {
			return null;
		}
		// A refused request is answered at once; one that waits for the service counts as sent.
		if (request.getResult() != null && request.getResult() != ResponseCode.RESULT_OK) {
			return null;
		}
		return info.getProductId();
	}

	@Override
	public void startLogin(SessionHooks hooks, Object tag) {
		// The hooks passed here, rather than those given to the constructor, receive the sync
		// request once the restore is accepted.
		new RestoreRequest(billing, hooks).execute();
	}
}
