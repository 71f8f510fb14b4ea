package com.obnomex.util.thumb;

/**
 * Told on the main thread when the bitmap of a requested thumbnail is there.
 */
public interface ThumbListener {

	/** @return true if the listener took the thumbnail */
	boolean onThumbLoaded(ThumbRequest request);
}
