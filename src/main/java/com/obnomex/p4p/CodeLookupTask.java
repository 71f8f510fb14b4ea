/*
 * Redeems a code in the background: it sends the code and device id to the payments URL from the
 * app state and, when the request and the reply both succeed, stores the returned app id as
 * account id and applies the payments to state, storage and archive before the listener gets the
 * reply.
 */
package com.obnomex.p4p;

public final class CodeLookupTask extends BaseAsyncTask {
	
	private CodeResultListener callback;
	private String code;
	
	public CodeLookupTask(String code_, CodeResultListener callback_) {

		callback = callback_;
		code = code_;
	}

	@Override
	protected final Object doInBackground(Object[] params) {

		ServiceResponse<PaymentsResult> payments = P4pRequests.fetchPayments(
				App.getInstance().getState().getMainJson().getPaymentsUrl(), 
				code, DeviceSettings.getInstance().getDeviceId());
		
		// Null only when the request itself failed; a refused reply still reaches the listener so
		// it can be inspected.
		PaymentsResult result = !payments.success ? null : payments.payload;
		
		if (payments.success && payments.payload.success) {
		
			DeviceSettings.getInstance().setAccountId(payments.payload.appId);
			App.getInstance().applyPurchases(payments.payload.payments, App.getInstance().getState(), 
					App.getInstance().getStorage(), App.getInstance().getArchive(), false, true);
		}
		
		return result;
	}
	
	@Override
	protected final void onPostExecute(Object result) {

		PaymentsResult payments = (PaymentsResult)result;
		callback.onCodeResult(payments);
	}
}
