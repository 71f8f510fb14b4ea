package com.obnomex.p4p;

import com.obnomex.p4p.billing.ProductGroup;
import com.obnomex.util.gui.LoadCallback;

/**
 * Checks the top-level group of the given request for the product (probe subscription check).
 */
public final class PageLoadTask extends BaseAsyncTask {

	private ProductGroup request;
	private PageLoadListener listener;
	private LoadCallback progress;
	
	public PageLoadTask(ProductGroup request_, LoadCallback progress_, PageLoadListener listener_) {

		listener = listener_;
		// The progress argument is ignored, so no start or end callbacks fire.
		progress = null;
		
		// A negative parent id marks a top-level group; otherwise the parent's id is used.
		if (request_.getParentId() < 0) {
			
			request = request_;
			
		} else {
			
			request = request_.getParent();
		}
	}
	
	@Override
	protected final Object doInBackground(Object[] params) {

		// The first execute parameter is the product id.
		String root = (String) params[0];
		return P4pRequests.checkPdfPlace(request.getId(), root);
	}

	@Override
	protected final void onPostExecute(Object result) {
		
		ServiceResponse<PageInfo> response = (ServiceResponse<PageInfo>)result;
		if (listener != null) listener.onPageLoaded(response);
		if (progress != null) progress.onLoadEnd();
	}
	
	@Override
	protected final void onPreExecute() {

		if (progress != null) progress.onLoadStart();
	}
}
