/*
 * A view animator that keeps a stack of pages and four preloaded slide animations for moving
 * between them. The enter listener is attached to the reverse-in animation and hides the page
 * under the top when that animation ends. The exit listener is attached to the slide-out animation
 * and hides the page held in exitingPage. Both listeners read pageStack and exitingPage directly,
 * so those fields are package-visible shared state.
 */
package com.obnomex.uilib.clouddialog;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import com.obnomex.resources.AnimRes;

import java.lang.ref.WeakReference;
import java.util.Stack;

public class NavigationViewContainer extends ViewAnimator {
	
	// page enter and exit animations
	private Animation slideInAnimation;
	private Animation slideOutAnimation;
	private Animation reverseInAnimation;
	private Animation reverseOutAnimation;
	
	// view stack
	Stack<Page> pageStack = new Stack<Page>();
	
	// page to hide once the exit animation ends
	Page exitingPage = null;
	
	private WeakReference<Object> hostRef = null;

	/**
	 * Field initializers run before any constructor body, so both listeners already exist when
	 * initAnimations attaches them.
	 */
	Animation.AnimationListener enterListener = new EnterAnimationListener(this);
	Animation.AnimationListener exitListener = new ExitAnimationListener(this);
	
	// ***********************
	// Initialization
	
	public NavigationViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAnimations(context);
	}
	
	public NavigationViewContainer(Context context) {
		super(context);
		initAnimations(context);
	}
	
	/**
	 * Only reverse-in and slide-out get listeners, so slide-in and reverse-out end without any
	 * callback. Children set to gone are left out of measurement.
	 */
	private void initAnimations(Context context){
		slideInAnimation = AnimationUtils.loadAnimation(context, AnimRes.SLIDE_IN);
		slideOutAnimation = AnimationUtils.loadAnimation(context, AnimRes.SLIDE_OUT);
		reverseInAnimation = AnimationUtils.loadAnimation(context, AnimRes.REVERSE_IN);
		reverseOutAnimation = AnimationUtils.loadAnimation(context, AnimRes.REVERSE_OUT);
		reverseInAnimation.setAnimationListener(this.enterListener);
		slideOutAnimation.setAnimationListener(this.exitListener);
		setMeasureAllChildren(false);
	}

	/**
	 * The local mode is assigned the default, so the first branch runs: in and out animations are
	 * cleared and the last child is shown without animation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		// pick the in/out animations for the current mode
		int animationMode = AnimationMode.MODE_DEFAULT; 
		if (animationMode == AnimationMode.MODE_DEFAULT){
			setInAnimation(null);
			setOutAnimation(null);
		}else if (animationMode == AnimationMode.MODE_REVERSE){
			setInAnimation(reverseInAnimation);
			setOutAnimation(reverseOutAnimation);
		}else {
			setInAnimation(slideInAnimation);
			setOutAnimation(slideOutAnimation);
		}
		
		for(int i=0; i<pageStack.size(); i++){
			pageStack.get(i);
			pageStack.get(i);
		}
		
		//update the displayed View
		setDisplayedChild(getChildCount()-1);
	}

}
