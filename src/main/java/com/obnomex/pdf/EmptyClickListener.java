/*
 * Click handler for the cancel button of the close confirmation dialog; it does nothing, and the
 * dialog closes through AlertDialog's default button handling.
 */
package com.obnomex.pdf;

import android.content.DialogInterface;

final class EmptyClickListener implements DialogInterface.OnClickListener
{
	final PdfReaderBaseActivity activity;
	
	
	EmptyClickListener(PdfReaderBaseActivity activity)
	{
		this.activity = activity;
	}
	
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// intentionally empty
	}
}
