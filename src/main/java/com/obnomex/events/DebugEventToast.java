/*
 * Runnable that EventDispatcher.dispatch posts to the main looper when debugEnabled is set; it
 * logs the event name and data under the EvQueue tag and briefly toasts the event name.
 */
package com.obnomex.events;

import android.util.Log;
import android.widget.Toast;

import com.obnomex.p4p.App;

final class DebugEventToast implements Runnable{
	
	final EventDispatcher dispatcher;
	final String eventName;
	final Object data;
	
	DebugEventToast(EventDispatcher dispatcher, String eventName, Object data) {
		super();
		this.dispatcher = dispatcher;
		this.eventName = eventName;
		this.data = data;
	}

	@Override
	public final void run() {
		Log.d("EvQueue", "EvQueue event: " + eventName + " data: "
				+ ((data == null) ? "null" : data.toString()));
		Toast.makeText(App.getInstance(), eventName, Toast.LENGTH_SHORT).show();
	};
}
