/*
 * Checks the bus's threading and registration rules. Values posted from any thread are delivered
 * later on the main looper, and a listener that returns false is dropped after one delivery. A
 * listener registered twice still hears each value once.
 */
package com.obnomex.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.obnomex.AppTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class EventBusTest extends AppTestBase {

	/** Counts its deliveries and the threads they came on; answers keep (true) or drop (false). */
	static final class Listener implements EventListener {
		final boolean keep;
		final List<Object> data = new ArrayList<Object>();
		/**
		 * Starts true and is ANDed with each check, so a single delivery off the main looper
		 * leaves it false.
		 */
		boolean onMainThread = true;

		Listener(boolean keep) {
			this.keep = keep;
		}

		@Override
		public boolean onEvent(String name, Object value) {
			data.add(value);
			onMainThread &= Looper.myLooper() == Looper.getMainLooper();
			return keep;
		}
	}

	@Test
	public void postFromAWorkerReachesListenersOnTheMainLooperAndFalseUnregisters() throws Exception {
		Listener kept = new Listener(true);
		Listener once = new Listener(false);
		Events.post("evBusTest", kept);
		// Registered twice on purpose; the assertions below show it still gets each value once.
		Events.post("evBusTest", kept);
		Events.post("evBusTest", once);

		// The (Object) cast picks the overload that posts a value, not the one that registers a
		// listener.
		Thread worker = new Thread(() -> Events.post("evBusTest", (Object) "first"));
		worker.start();
		worker.join();
		// nothing runs until the main looper does
		assertTrue(kept.data.isEmpty());
		idle(100);
		Events.post("evBusTest", (Object) "second");
		idle(100);

		assertEquals(List.of("first", "second"), kept.data);
		assertTrue(kept.onMainThread && once.onMainThread);
		// once returned false on "first", so it did not get "second".
		assertEquals(List.of("first"), once.data);
		// a dropped listener can register again
		Events.post("evBusTest", once);
		Events.post("evBusTest", (Object) "third");
		idle(100);
		assertEquals(List.of("first", "third"), once.data);
	}
}
