package com.obnomex.pdf.engine;

import java.util.ArrayList;

/**
 * Background thread that loads queued tiles from the bitmap cache or from files.
 */
final class TileLoaderThread extends Thread {
	
	final PageSet engine;
	boolean running = true;
	protected ArrayList<Tile> queue = new ArrayList<Tile>();

	public TileLoaderThread(PageSet aEngine) {
		engine = aEngine;
		start();
	}

	// SYNCHRONIZED QUEUE OPERATIONS
	private synchronized void wakeUp() {
		notify();
	}

	private synchronized Tile takeNext() {
		return queue.isEmpty() ? null : queue.remove(0);
	}

	private synchronized void awaitWork() {
		try {
			if (queue.isEmpty()) {
				wait();
			}
		} catch (Throwable e) {
		}
	}

	// PUBLIC
	protected final synchronized void enqueue(Tile aTile) {
		for (int s = 0; s < queue.size(); s++) {
			Tile aListedTile = queue.get(s);
			if (aListedTile.getCacheKey().equals(aTile.getCacheKey())) {
				queue.remove(s);
				break;
			}
		}
		for (int s = 0; s < queue.size(); s++) {
			if (aTile.getPriority() >= queue.get(s).getPriority()) {
				queue.add(s, aTile);
				wakeUp();
				return;
			}
		}
		queue.add(aTile);
		wakeUp();
	}
	
	@Override
	public final void run() {
		// The lock is held only by takeNext. An enqueue that runs between an empty take and the
		// wait is seen because awaitWork rechecks the queue under the lock before waiting.
		while (running) {
			try {
				Tile aTile = takeNext();
				if (aTile == null) {
					awaitWork();
					continue;
				}

				// CACHE OPERATION
				if (aTile.getPriority() == 6) {
					if (!aTile.loadFromFile()) {
						engine.queueForRender(aTile);
					}
				} else if (!aTile.loadFromCache()) {
					engine.queueForRender(aTile);
				}
			} catch (Throwable e) {
			}
		}
	}
}
