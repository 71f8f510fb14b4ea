/*
 * Sends PDF reports for the given items in the background and yields true on success, or false if
 * sending throws anything.
 */
package com.obnomex.p4p;

import java.util.List;

final class ListSaveTask extends BaseAsyncTask {

	final App app;
	final List items;
	
	ListSaveTask(App app_, List items_) {
		
		app = app_;
		items = items_;
	}
	
	private Boolean saveList() {

		try {
			
			app.sendPdfReports(items);
			return true;
			
		} catch (Throwable tw) {
			
			return false;
		}
	}

	@Override
	protected final Object doInBackground(Object[] params) {

		return saveList();
	}

}
