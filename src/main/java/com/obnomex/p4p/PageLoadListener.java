/*
 * Receives the response of a page load, passed on as the task got it.
 */
package com.obnomex.p4p;

public interface PageLoadListener {

	void onPageLoaded(ServiceResponse<PageInfo> response);
}
