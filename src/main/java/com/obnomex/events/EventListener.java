package com.obnomex.events;

/**
 * Receives the events it was registered for with {@link Events#post(String, EventListener)}.
 */
public interface EventListener {

	/**
	 * Called on the main thread for each dispatched event.
	 * @return false to be unregistered
	 */
	boolean onEvent(String eventName, Object data);
}
