/*
 * Dialog subclass that holds back an in-app message while it is shown and hands it to
 * InAppMessages.dispatch when the dialog goes away. recordMessage dispatches at once when the
 * defer count is zero or below, and otherwise keeps the message. refreshPage, reached from
 * closeDialog and cancel, dispatches the kept message with true, and dismissAndDefer dispatches it
 * with false.
 */
package com.obnomex.mol.fragments;

import android.content.DialogInterface;
import android.os.Bundle;

import com.obnomex.p4p.inappmsg.InAppMessages;
import com.obnomex.p4p.inappmsg.InappMessage;

public final class InappMessageDialog extends com.obnomex.uilib.InappMessageDialog
{
	private InappMessage message;
	
	@Override
	protected final void closeDialog() 
	{
		refreshPage();
	}	

	@Override
	protected final void recordMessage(InappMessage message)
	{
		if(message.getDeferCount() <= 0)
		{
			InAppMessages.getInstance().dispatch(null, message, false);
			this.message = null;
		}
		else
		{
			this.message = message;
		}
	}
	
	public final void refreshPage()
	{
		dismiss();
		// Clearing after dispatch keeps a later refreshPage or dismissAndDefer, for example cancel
		// followed by close, from dispatching the same message again.
		if(this.message != null)
		{			
			InAppMessages.getInstance().dispatch(null, message, true);
			this.message = null;
		}		
	}
	
	public final void dismissAndDefer()
	{
		dismiss();
		if(this.message != null)
		{
			InAppMessages.getInstance().dispatch(null, message, false);
			this.message = null;
		}
	}
		
	@Override
	public final void onCancel(DialogInterface dialog) 
	{
		super.onCancel(dialog);
		refreshPage();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
	}	
}
