/*
 * Runs the render loop: it takes the engine's next tile and sleeps when there is none. It cancels
 * priority-2 tiles whose page is not a full-resolution page, renders each tile, and queues again
 * any tile whose render returns 1.
 */
package com.obnomex.pdf.engine;

import android.util.Log;

import com.obnomex.pdf.PdfReaderActivity;

/**
* Render thread.
*/
final class TileRenderThread extends Thread {
	
	final PageSet engine;
	boolean running = true;
	/**
	 * Set by wakeUp so that a wake arriving before awaitWork starts waiting is not lost; awaitWork
	 * clears it.
	 */
	private boolean wakePending;

	public TileRenderThread(PageSet aEngine) {
		engine = aEngine;
		start();
	}

	// SYNCHRONIZED QUEUE OPERATIONS
	private synchronized void awaitWork() {
		try {
			if (!wakePending) {
				wait();
			}
		} catch (Throwable e) {
		}
		wakePending = false;
	}

	public final synchronized void wakeUp() {
		wakePending = true;
		notify();
	}
	
	@Override
	public final void run() {
		while (running) {
			try {

				Tile aTile = engine.nextRenderTile();
				int[] aFullResRawPages = PdfReaderActivity.getInstance().getFullResRawPages();
				if (aTile == null) {
					awaitWork();
					continue;
				}

				if (aTile.getPriority() == 2) {
					// With full-resolution pages {5, 6}, a tile for page 6 is kept and one for
					// page 7 is cancelled, so its render returns -1.
					boolean aNotInFullView = aTile.getRawPageIdx() != aFullResRawPages[0]
							&& (aFullResRawPages.length <= 1 || aTile
									.getRawPageIdx() != aFullResRawPages[1]);
					// Disregard current tile if not in visible frame.
					if (aNotInFullView) {
						Log.i(PageSet.TAG + "-RT",
								"Discarding LargeTile render for rawPage: "
										+ aTile.getRawPageIdx());
						aTile.cancel();
					}
				}

				if (aTile.render() == 1) {
					engine.queueForRender(aTile);
				}
				if (!running) {
					aTile.recycleBitmap();
				}
			} catch (Throwable e) {
			}
		}
	}
}
