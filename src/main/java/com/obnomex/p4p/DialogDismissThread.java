package com.obnomex.p4p;

final class DialogDismissThread extends Thread {

	final DialogShowListener showListener;

	DialogDismissThread(DialogShowListener showListener) {
		this.showListener = showListener;
	}

	@Override
	public final void run() {

		// sleep until timeout expired
		try {
			// An interrupted sleep still dismisses the dialog, just earlier.
			Thread.sleep(showListener.delayMillis);
		}
		catch(Throwable e) {}

		// perform UI code on the UI thread
		this.showListener.activity.runOnUiThread(new DialogDismissRunnable(this));
	}
}
