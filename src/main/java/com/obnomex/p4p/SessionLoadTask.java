/*
 * Loads the PDF document list for the root given as the first execute argument, and a successful
 * non-empty list triggers App.syncAll while still in the background. Progress start and end
 * callbacks bracket the load, and the listener gets the response whether it failed or not.
 */
package com.obnomex.p4p;

import com.obnomex.util.gui.LoadCallback;

import java.util.Vector;

public final class SessionLoadTask extends BaseAsyncTask {

	private ListLoadListener listener;
	private LoadCallback progress;
	
	public SessionLoadTask(LoadCallback progress_, ListLoadListener listener_) {
		
		progress = progress_;
		listener = listener_;
	}
	
	@Override
	protected final Object doInBackground(Object[] params) {

		String root = (String) params[0];
		ServiceResponse<Vector<PdfDocumentEntry>> entries = 
				P4pRequests.fetchPdfDocuments(root);
		
		// An empty or failed list skips the sync.
		if (entries.success && entries.payload.size() > 0) {
			
			App r = App.getInstance();
			r.syncAll();
		}
		
		return entries;
	}

	@Override
	protected final void onPostExecute(Object result) {
		
		ServiceResponse<Vector<PdfDocumentEntry>> entries = (ServiceResponse<Vector<PdfDocumentEntry>>)result;

		if (progress != null) progress.onLoadEnd();
		if (listener != null) listener.onListLoaded(entries);
	}
	
	@Override
	protected final void onPreExecute() {

		if (progress != null) progress.onLoadStart();
	}
}
