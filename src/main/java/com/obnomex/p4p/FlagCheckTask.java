/*
 * Checks a key against the login URL from the app state, with the device id, on a background
 * thread, and hands the listener true only when both the request and the server reply succeed.
 */
package com.obnomex.p4p;

public final class FlagCheckTask extends BaseAsyncTask {
	
	private BooleanListener callback;
	private String key;
	
	public FlagCheckTask(String key_, BooleanListener callback_) {

		callback = callback_;
		key = key_;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		
		ServiceResponse<AppLoginResult> login = P4pRequests.fetchAppLogin(
				App.getInstance().getState().getMainJson().getLoginUrl(), 
				key, DeviceSettings.getInstance().getDeviceId());

		Boolean result = login.success && login.payload.success;		
		return result;
	}
	
	@Override
	protected final void onPostExecute(Object result) {

		Boolean flag = (Boolean)result;
		callback.onAllDevicesUnregistered(flag);
	}
}
