/*
 * Passes the given items to App.processPendingQueue on its own thread once started.
 */
package com.obnomex.p4p;

import java.util.Vector;

final class ItemSaveThread extends Thread {

	final App app;
	final Vector items;
	
	ItemSaveThread(App app_, Vector items_) {
		
		app = app_;
		items = items_;
	}
	
	@Override
	public final void run() {
		
		app.processPendingQueue(items);
	}
}
