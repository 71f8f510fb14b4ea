/*
 * Titled, numbered group of dated items with a total, and a position that starts at -1.
 */
package com.obnomex.p4p;

import java.util.Vector;

public final class ItemGroup {

	public String title;
	public Vector<DatedItem> items;
	public int total = 0;
	public int id;
	public int position = -1;
}
