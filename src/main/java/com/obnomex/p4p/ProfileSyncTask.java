/*
 * Applies an init result in the background: stores its session app id as account id, syncs state
 * against storage and archive, then saves it. Back on the UI thread it sets status 1, installs it
 * as the app state and rebuilds.
 */
package com.obnomex.p4p;

public final class ProfileSyncTask extends BaseAsyncTask {

	private InitResult item;
	
	public ProfileSyncTask(InitResult item_) {
		
		item = item_;
	}
	
	private InitResult syncItem() {
		
		DeviceSettings.getInstance().setAccountId(item.session.appId);

		App app = App.getInstance();
		app.syncState(item, app.getStorage(), app.getArchive(), false, true);
		app.getStorage().save(item);
		
		return item;
	}

	@Override protected final Object doInBackground(Object[] params) {
		
		return syncItem();
	}
	
	@Override protected final void onPostExecute(Object result) {
		
		InitResult item = (InitResult)result;
		
		if (item != null) {
			
			item.setStatus(1);
			App.getInstance().setState(item);
			App.getInstance().rebuildState();
		}
	}
}
