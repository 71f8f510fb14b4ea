/*
 * Asks the reset URL about a key with the device id and, only if request and reply both succeed,
 * syncs the license in the background. The listener gets true for an active license; an inactive
 * one also sets its app id in the app, and a failed reset gives false.
 */
package com.obnomex.p4p;

public final class StatusLoadTask extends BaseAsyncTask {
	
	private StatusListener callback;
	private String key;
	
	public StatusLoadTask(String key_, StatusListener callback_) {

		callback = callback_;
		key = key_;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		
		ServiceResponse<AppResetResult> status = P4pRequests.fetchAppReset(
				App.getInstance().getState().getMainJson().getResetUrl(), 
				key, DeviceSettings.getInstance().getDeviceId());
		
		AppInfo appInfo = !(status.success && status.payload.success) ? null :
			App.getInstance().syncLicense(false);

		return appInfo;
	}
	
	@Override
	protected final void onPostExecute(Object result) {

		AppInfo app = (AppInfo)result;
		
		if (app == null) {
		
			callback.onStatus(false);
			
		} else if (app.active) {
			
			callback.onStatus(true);
			
		} else {
			
			callback.onStatus(false);
			App.getInstance().setAppId(app.appId);
			
		}
	}
}
