/*
 * Reports selection progress as the 1-based position of the last selected entry out of the
 * selection length, then refreshes the overlay when it is shown.
 */
package com.obnomex.pdf;

final class VisiblePagesUpdater implements Runnable
{
	final PdfReaderActivity activity;
	final boolean[] selection;
	
	VisiblePagesUpdater(PdfReaderActivity activity, boolean[] selection)
	{
		this.activity = activity;
		this.selection = selection;
	}
	
	
	@Override
	public void run()
	{
		// For [false, true, true, false] this ends as 3; with nothing selected it stays 1.
		int aLastVisible = 1;
		for(int i=0; i<this.selection.length; i++)
		{
			if(this.selection[i] == true)
				aLastVisible = i+1;
		}
		
		if(this.activity.overlayController != null)
			this.activity.overlayController.setProgress(this.selection.length, aLastVisible);
		if(this.activity.isOverlayShown()&&this.activity.overlay!=null)
		   this.activity.overlay.notifyDataSetChanged();
		
	}
}
