/*
 * Pulls the ppdAvailable boolean array from each broadcast and hands it to the callback; a
 * broadcast without the array, or a receiver built with a null callback, does nothing.
 */
package com.obnomex.pdf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives PdfPPDService's page availability broadcasts for one document and passes them on.
 */
public final class PPDBroadcastReceiver extends BroadcastReceiver
{
	public static final String EXTRA_AVAILABLE = "ppdAvailable";
	
	final PpdCallback callback;
	
	
	public PPDBroadcastReceiver(PpdCallback callback)
	{
		this.callback = callback;
	}
	
	
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		boolean[] available = intent.getBooleanArrayExtra(EXTRA_AVAILABLE);
		if(available != null && this.callback != null)
			this.callback.onPpdResult(available);
	}
}
