/*
 * Lets UrlInterceptClient claim a URL: returning true stops all further handling of it.
 */
package com.obnomex.p4p;

public interface UrlFilter {
	public boolean accept(String url);
}
