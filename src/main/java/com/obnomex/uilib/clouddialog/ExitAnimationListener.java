/*
 * Hides the page the container marked as leaving once the exit animation ends, clears that mark
 * and then asks the runtime for a garbage collection.
 */
package com.obnomex.uilib.clouddialog;

import android.view.animation.Animation;

final class ExitAnimationListener implements Animation.AnimationListener{
    
	final NavigationViewContainer container;
    
    ExitAnimationListener(final NavigationViewContainer container){
        this.container = container;
    }

    public final void onAnimationEnd(Animation animation) {
    	
        if(container.pageStack.size()>0){
        	container.pageStack.peek();
        }
        
        if (container.exitingPage != null){
            container.exitingPage.hide();
        }
        // Cleared even when it was already null, so the next exit starts with no page marked.
        container.exitingPage = null;
        System.gc();
    }

    public final void onAnimationRepeat(Animation animation) {
    }

    public final void onAnimationStart(Animation animation) {
    }
}
