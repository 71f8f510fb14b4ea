package com.obnomex.util;

/**
 * Polled by ConnectionWatcher after every probe to decide whether to keep going and how long to
 * wait.
 */
public interface RetryCallback
{
	/**
	 * return -1 to cancel, 0 to continue immediately, or > 0 to wait for this
	 * many milliseconds before trying again
	 */
	public int nextDelay( boolean success );
}
