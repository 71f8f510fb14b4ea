/*
 * Queues automatic downloads for products the service was asked about. Requests stamped no later
 * than the init result's start time are taken out of service.requestTimestamps and mapped to
 * catalog groups, and each group's latest issue is downloaded when storage accepts it. The task
 * reports whether the request map is empty afterwards, and onPostExecute either resets the
 * service's retry budget or schedules another attempt.
 */
package com.obnomex.p4p;

import android.util.Log;

import com.obnomex.p4p.billing.Issue;
import com.obnomex.p4p.billing.ProductGroup;
import com.obnomex.util.Logger;

import java.util.ArrayList;
import java.util.List;

final class DownloadQueueTask extends BaseAsyncTask {
	protected InitResult result;
	final AutoDownloadService service;

	public DownloadQueueTask(AutoDownloadService owner, InitResult init) {
		super();
		service = owner;
		result = init;
	}
	
	private Boolean processQueue() {
		Boolean ret = false;
		try {
			List<ProductGroup> groups = new ArrayList<ProductGroup>();
			// The lock is held only while scanning; downloads run after it is released.
			synchronized (service.requestTimestamps) {
				for (int i=0; i<service.requestTimestamps.size(); i++) {
					// For two old entries at positions 0 and 1, removing entry 0 sets i to -1, the
					// loop raises it to 0, and the former entry 1 is checked there.
					if (service.requestTimestamps.valueAt(i) <= result.getStartTime()) {
						int productId = service.requestTimestamps.keyAt(i);
						// A null group is skipped in the download loop below.
						groups.add(result.getPlacesJson().getGroupById(productId));
						// The index steps back so the entry moved into this slot is checked too.
						service.requestTimestamps.removeAt(i--);
					}
				}
				ret = (service.requestTimestamps.size() == 0);
			}
			
			for (ProductGroup group : groups) {
				Issue doc = null;
				if (group != null) doc = group.getLatestDocument();
				if (doc != null) {
					if (App.getInstance().getStorage().accepts(doc)) {
						if ( App.getInstance().downloadIssue(doc)) {
							synchronized (service.docsToDownload) {
								service.docsToDownload.add(doc);
							}
							
							new StringBuilder("ProcessQueue -> downloadDoc: ").append(doc.getName()).append(" ").append(doc.getDateString());
							Logger.debug();							
						}
					}
				}
			}
			
			new StringBuilder("ProcessQueue: ").append(ret).append(" mDocsToDownload: ").append(service.docsToDownload.size());
			Logger.debug();
			
		} catch (Throwable x) {
			Log.e("AutoDownloadService", "ProcessQueue FAILED!", x);
			Logger.error();
			ret = false;
		}
		return ret;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return processQueue();
	}

	@Override
	protected final void onPostExecute(Object result) {
		if ((Boolean)result) {
			service.maxRetries = 10;
		} else {
			// After a reset, a false result retries up to 10 times, each through a
			// ForegroundRefreshTask given 30,000 ms; once maxRetries reaches 0, no retry starts.
			if (service.maxRetries-- > 0) new ForegroundRefreshTask(this, 1000*30, true);
		}
	}
}
