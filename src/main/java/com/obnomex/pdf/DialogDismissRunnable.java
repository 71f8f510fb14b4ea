/*
 * Dismisses the auto-dismissed dialog, and is run on the UI thread because dialogs must be changed
 * there.
 */
package com.obnomex.pdf;

final class DialogDismissRunnable implements Runnable
{
	final DialogDismissThread thread;
	
	
	DialogDismissRunnable(DialogDismissThread thread)
	{
		this.thread = thread;
	}
	
	
	@Override
	public final void run()
	{
		this.thread.listener.dialog.dismiss();
	}
}
