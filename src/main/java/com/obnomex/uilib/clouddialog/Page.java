/*
 * Base for a page whose subclass supplies its view; hiding sets that view to gone only when the
 * page holds a container.
 */
package com.obnomex.uilib.clouddialog;

import android.view.View;

public abstract class Page {
	
	private NavigationViewContainer container;
	
	// ***********************
	// Abstract methods
	
	public abstract View getContentView ();

	// ***********************
	// Public methods
	
	public final void hide (){
		if (this.container != null){
			this.getContentView().setVisibility(View.GONE);
		}
		return;
	}
}
