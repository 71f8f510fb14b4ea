package com.obnomex.p4p;

// runs a license check in the background and reports the result
public final class RequestTask extends BaseAsyncTask {

	/**
	 * Runs request.check() off the UI thread and then hands the result to the listener on the UI
	 * thread.
	 */
	private com.obnomex.p4p.billing.LicenseCheck request;
	private ResultListener listener;
	
	public RequestTask(com.obnomex.p4p.billing.LicenseCheck r, ResultListener s) {
		this.request = r;
		this.listener = s;
	}
	
	// run AsyncTask
	@Override
	protected final Object doInBackground(Object... arg0) {
		return request.check();
	}

	// call result listener on return
	@Override
	protected final void onPostExecute(Object result) {

		// The cast relies on check() returning a CheckResult.
		com.obnomex.p4p.billing.CheckResult checkResult = (com.obnomex.p4p.billing.CheckResult)result;

		if(this.listener != null) 
			this.listener.onResult(checkResult, this.request);
		
		super.onPostExecute(checkResult);
	}

	@Override
	protected final void onPreExecute() {
		
	}
}
