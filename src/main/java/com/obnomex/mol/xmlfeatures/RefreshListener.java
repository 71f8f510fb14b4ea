/*
 * Single callback, onRefresh, with no arguments or return value.
 */
package com.obnomex.mol.xmlfeatures;

public interface RefreshListener {
	void onRefresh();
}
