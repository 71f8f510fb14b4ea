/*
 * Page URL, number and update time, with a flag for whether it came from cache.
 */
package com.obnomex.p4p;

import java.util.Date;

public final class PageInfo {

	public String url;
	public int pageNumber;
	public Date updated;
	public boolean cached = false;
}
