package com.obnomex.events;

import android.util.Log;

/**
 * Simple event system.
 * To dispatch an event, use
 * <code>
 * Events.post(eventName, data);
 * </code>
 * where 'data' can be a simple container to pass around complex
 * object(s).
 * To listen to events, use
 * <code>
 * Events.post(eventName, listener);
 * </code>
 * Note that listening is implemented with WeakReferences, i.e. you keep responsibility
 * about your objects. You should keep your listeners alive (referenced) through your
 * objects, else they may be garbage collected.
 */
public final class Events {
	
	/**
	 * Add an event listener. Will be removed when the associated object becomes garbage collected ... 
	 */
	public static void post(String eventName,EventListener listener){
		// Failures are logged and swallowed, so registering a listener never throws to the caller;
		// a null name or listener is silently ignored.
		try {
			EventDispatcher.getInstance().addListener(eventName, listener);
		} catch (Throwable th){
			Log.e("EV","EV.post(..) error!",th);
		}
	}
	
	/**
	 * Dispatch the event ...
	 */
	public static void post(String eventName,Object data){
		// Dispatch errors are logged, not rethrown; listeners run later on the main thread, so
		// their exceptions do not surface here.
		try {
			EventDispatcher.getInstance().dispatch(eventName,data);
		} catch (Throwable th ){
			Log.e("EV","EV.post(..) error!",th);
		} 
	}
	
}
