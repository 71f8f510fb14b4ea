/*
 * Click handler for the confirm button of the close dialog; it ends the reader through
 * closeReader, which calls the overridable finishActivity.
 */
package com.obnomex.pdf;

import android.content.DialogInterface;

final class FinishClickListener implements DialogInterface.OnClickListener
{
	final PdfReaderBaseActivity activity;
	
	
	FinishClickListener(PdfReaderBaseActivity activity)
	{
		this.activity = activity;
	}
	
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		this.activity.closeReader();
	}
}
