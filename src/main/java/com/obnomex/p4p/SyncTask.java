package com.obnomex.p4p;

import com.obnomex.util.gui.LoadCallback;

public final class SyncTask extends BaseAsyncTask {

	private CompletionListener callback;
	private LoadCallback progress;

	// construct new sync task
	public SyncTask(CompletionListener callback, LoadCallback progress) {
		this.callback = callback;
		this.progress = progress;
	}

	@Override
	protected final Object doInBackground(Object... arg0) {

		App.getInstance().sendDownloads(false);
		// Result codes: 0 means synced or active, 1 means failed, and 2 means the app ID changed.
		int code = 1;

		if (AppConfig.useLegacyPayment) {

			AppInfo config = App.getInstance().syncLicense(true);
			if (config != null) {

				if (config.active)
					code = 0;
				else if (config.appChanged) {

					// apply on the UI thread if an activity is shown
					if (App.getInstance().getActivity() != null) {
						// setAppId runs on the UI thread when an activity is shown; otherwise it
						// runs directly on this worker thread.
						App.getInstance().getActivity().runOnUiThread(new ApplyResultRunnable(this, config));
					}
					else {
						App.getInstance().setAppId(config.appId);
					}

					code = 2;
				}
			}
		}
		else {

			// use the paylib to sync the user state
			boolean success = App.getInstance().syncState(App.getInstance().getState(), App.getInstance().getStorage(), App.getInstance().getArchive(), true, true);
			if (success) code = 0;
		}
		return code;
	}

	@Override
	protected final void onPostExecute(Object result) {

		Integer code = (Integer)result;
		if (this.progress != null) this.progress.onLoadEnd();

		// code 2 means the app id was changed, no callback then
		if (code != 2 && this.callback != null) {
			this.callback.onFinished(code == 0);
		}
	}

	@Override
	protected final void onPreExecute() {
		if (this.progress != null) this.progress.onLoadStart();
	}
}
