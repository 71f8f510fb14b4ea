/*
 * Receives an item once its bitmap has been decoded; LoadTask ignores the returned boolean.
 */
package com.obnomex.p4p.cache;

public interface LoadCallback {

	public boolean accept(CacheItem item);
}
