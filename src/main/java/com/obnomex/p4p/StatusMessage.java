/*
 * Status text with an ok flag.
 */
package com.obnomex.p4p;

public final class StatusMessage {
	
	public String text;
	public boolean ok;
}
