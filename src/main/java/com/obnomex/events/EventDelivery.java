/*
 * Delivers one event to one listener as a Runnable that EventDispatcher.dispatch posts to the main
 * thread.
 */
package com.obnomex.events;

import java.lang.ref.WeakReference;

final class EventDelivery implements Runnable{
	
	final EventListener listener; 
	final String eventName;
	final Object data;
	final WeakReference reference;
	final EventDispatcher dispatcher;
	
	EventDelivery(EventDispatcher dispatcher, EventListener listener,
			String eventName, Object data, WeakReference reference) {
		super();
		this.dispatcher = dispatcher;
		this.listener = listener;
		this.eventName = eventName;
		this.data = data;
		this.reference = reference;
	}

	@Override
	public final void run() {
		// a listener returning false is unregistered
		if (!listener.onEvent(eventName, data)) {
			// Clearing the registry's weak reference makes the next dispatch of this event name
			// drop the entry; deliveries already queued still run, because each one holds the
			// listener strongly.
			reference.clear();
		}
	};

}
