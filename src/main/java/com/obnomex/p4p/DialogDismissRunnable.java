/*
 * Dismisses the dialog held by the thread's show listener; DialogDismissThread posts it to the UI
 * thread.
 */
package com.obnomex.p4p;

final class DialogDismissRunnable implements Runnable {

	final DialogDismissThread thread;

	DialogDismissRunnable(DialogDismissThread thread) {
		this.thread = thread;
	}

	@Override
	public final void run() {
		this.thread.showListener.dialog.dismiss();
	}
}
