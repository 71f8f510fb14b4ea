/*
 * Keeps a list of weak references to listeners for each event name and hands each dispatched event
 * to every live listener on the main thread. addListener creates the list on first use and skips
 * duplicates. dispatch posts one EventDelivery per live listener through a main-looper Handler and
 * prunes cleared references, so listeners run after dispatch returns, in registration order. The
 * map's lock guards lookups and each list's own lock guards its contents; the map lock is released
 * before the list lock is taken.
 */
package com.obnomex.events;

import android.os.Handler;
import android.os.Looper;

import com.obnomex.p4p.App;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public final class EventDispatcher {

	public static boolean debugEnabled = false;

	private static EventDispatcher instance;
	private static SharedLock sharedLock = new SharedLock();

	/**
	 * Weak references let registered listeners be garbage collected; a list stays in the map once
	 * it is created, even when it becomes empty.
	 */
	private HashMap<String, LinkedList<WeakReference<EventListener>>> listeners = new HashMap<String, LinkedList<WeakReference<EventListener>>>();

	protected static EventDispatcher getInstance() {
		if ( instance == null ){
			instance = new EventDispatcher();
		} 
		return instance;
	}

	protected final void addListener(String eventName,EventListener listener){
		if ( listener != null && eventName != null){
			LinkedList<WeakReference<EventListener>> eventListeners;
			synchronized (listeners) {
				eventListeners = listeners.get(eventName);
				if ( eventListeners== null){
					eventListeners = new LinkedList<WeakReference<EventListener>>();
					listeners.put( eventName , eventListeners );
				}
			}
			// prevent double entries of the same listener
			synchronized (eventListeners) {
				// Duplicates are detected by identity; cleared references return null and never
				// match a non-null listener.
				for ( WeakReference<EventListener> ref:eventListeners){
					if ( ref.get() == listener){
						return;
					}
				}
				eventListeners.add( new WeakReference<EventListener>(listener));
			}	
		}
	}

	protected final void dispatch(String eventName,Object data){
		// Events dispatched before App.getInstance() returns non-null are dropped.
		if (App.getInstance() == null) {
			return;
		}
		LinkedList<WeakReference<EventListener>> eventListeners;
		synchronized (listeners) {
			eventListeners = listeners.get(eventName);
		}
		if ( eventListeners != null){
			synchronized (eventListeners) {
				int num = eventListeners.size();
				if (num > 0) {

					Handler handler = new Handler(Looper.getMainLooper());
					if (debugEnabled) {
						handler.post(new DebugEventToast(this,eventName , data));
					}
					for (Iterator<WeakReference<EventListener>> i = eventListeners
							.iterator(); i.hasNext();) {
						WeakReference<EventListener> l = i.next();
						EventListener value = l.get();
						// A reference is cleared by garbage collection or by EventDelivery after
						// the listener returns false; either way it is removed here on the next
						// dispatch of this name.
						if (value == null) {
							i.remove();
						} else {
							handler.post(new EventDelivery(this,value, eventName, data, l));		
						}
					}


				}
			}
		}	
	}

}
