/*
 * Hides the page lying directly under the top of the container's page stack once an entering page
 * has finished animating, so only the top page stays visible.
 */
package com.obnomex.uilib.clouddialog;

import android.view.animation.Animation;

final class EnterAnimationListener implements Animation.AnimationListener {
    
	final NavigationViewContainer container;

    EnterAnimationListener(final NavigationViewContainer container){
        this.container = container;
    }

    /**
     * The container attaches this to its reverse-in animation. With one page or none on the stack,
     * nothing is hidden.
     */
    public final void onAnimationEnd(Animation animation) {
    	
        if(container.pageStack.size()>0){
        	container.pageStack.peek();
        }

        // hide the page below the top one
        if (container.pageStack.size() > 1){
            ((Page)container.pageStack.get(container.pageStack.size()-2)).hide();
        }
    }

    public final void onAnimationRepeat(Animation animation) {
    }

    public final void onAnimationStart(Animation animation) {
    }
}
