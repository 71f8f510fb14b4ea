/*
 * Waits the listener's delay off the UI thread, then hands the dismissal to the activity's UI
 * thread.
 */
package com.obnomex.pdf;

final class DialogDismissThread extends Thread
{
	final DialogAutoDismisser listener;
	
	
	DialogDismissThread(DialogAutoDismisser listener)
	{
		super();
		this.listener = listener;
	}

	
	@Override
	public void run()
	{
		try
		{
			// An interrupted sleep is swallowed, so the dialog is then dismissed early rather than
			// not at all.
			Thread.sleep(this.listener.delayMillis);
		}
		catch(Throwable t)
		{
		}
		this.listener.activity.runOnUiThread(new DialogDismissRunnable(this));
	}
}
