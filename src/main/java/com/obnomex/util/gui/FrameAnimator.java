/*
 * Plays a frame-by-frame animation on an ImageView by posting itself to the view. start resets the
 * index and posts the first run. Each run shows the next drawable id and reposts itself after
 * frameDelay milliseconds. Once the frames run out or the view is gone, it calls the listener's
 * onAnimationEnd. The view and listener are held only weakly.
 */
package com.obnomex.util.gui;

import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class FrameAnimator implements Runnable {

	private int index = 0;
	private ArrayList<Integer> frames=new ArrayList<Integer>();
	private WeakReference<ImageView> target;
	
	private int frameDelay=100;
	private WeakReference<FrameListener> listener;
	
	public FrameAnimator(int frameDelay){
		
	}
	
	public final void addFrame(int rid){
		frames.add(rid);
	}
	
	public final void start(ImageView imageView, FrameListener frameListener){
		target=new WeakReference<ImageView>(imageView);
		listener=new WeakReference<FrameListener>(frameListener);
		index=0;
		imageView.post(this);
	}
	
	@Override
	public final void run() {
		try {
			ImageView t=target.get();
			if(t!=null && index<frames.size()){
				int rid=frames.get(index);
				t.setImageResource(rid);
				index++;
				// With frames A and B, the runs show A, then B, then take the else branch and end.
				t.postDelayed(this, frameDelay);
			} else {
				try{
					FrameListener fl = listener.get();
					if (fl != null) {
						// The view passed here can be null if it has already been collected.
						fl.onAnimationEnd(this, target.get());
					}
				}catch(Throwable e){ e.printStackTrace();}
			}
		} catch(Throwable e){ e.printStackTrace();}
	}
}
