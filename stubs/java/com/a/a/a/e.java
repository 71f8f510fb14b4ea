/*
 * STAND-IN, not the real thing: a small local replacement of the Android Market billing service
 * behind the obfuscated name of its stub (IMarketBillingService.Stub). The Market cannot be had
 * here. This stand-in ANSWERS UNPAID: a purchase request is answered RESULT_USER_CANCELED and no
 * purchase is ever delivered. Only a test's own call to answerPaid(true) makes it take purchase
 * requests (RESULT_OK); the signed purchase data must then come from the test itself.
 */
package com.a.a.a;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The stub of the Market billing service; here also the stand-in that answers it.
 */
public class e extends Binder implements d {

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_DEVELOPER_ERROR = 5;

	private static final e standIn = new e();
	private static final AtomicLong nextRequestId = new AtomicLong(1);
	private static volatile boolean paid = false;

	/**
	 * For tests only: makes the stand-in take purchase requests (true) or refuse them as unpaid
	 * (false, the default).
	 */
	public static void answerPaid(boolean answerPaid) {
		paid = answerPaid;
	}

	/**
	 * asInterface: the service behind the binder; for any binder that is not a local billing
	 * service (there is no Market here) the stand-in.
	 */
	public static d a(IBinder binder) {
		if (binder != null) {
			IInterface local = binder.queryLocalInterface("com.android.vending.billing.IMarketBillingService");
			if (local instanceof d) {
				return (d) local;
			}
		}
		return standIn;
	}

	public e() {
		attachInterface(this, "com.android.vending.billing.IMarketBillingService");
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public Bundle a(Bundle request) {
		Bundle response = new Bundle();
		String method = request.getString("BILLING_REQUEST");
		if (method == null || request.getString("PACKAGE_NAME") == null) {
			response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			return response;
		}
		if ("CHECK_BILLING_SUPPORTED".equals(method)) {
			response.putInt("RESPONSE_CODE", RESULT_OK);
			return response;
		}
		if ("REQUEST_PURCHASE".equals(method)) {
			response.putInt("RESPONSE_CODE", paid ? RESULT_OK : RESULT_USER_CANCELED);
		} else {
			// GET_PURCHASE_INFORMATION, CONFIRM_NOTIFICATIONS, RESTORE_TRANSACTIONS: taken, and
			// nothing is ever sent back.
			response.putInt("RESPONSE_CODE", RESULT_OK);
		}
		response.putLong("REQUEST_ID", nextRequestId.getAndIncrement());
		return response;
	}
}
