/*
 * Callback interface whose single method takes one availability flag per raw page.
 */
package com.obnomex.pdf;

/**
 * Told which pages of a split document are on the device; index = raw page.
 */
public interface PpdCallback
{
	void onPpdResult(boolean[] available);
}
