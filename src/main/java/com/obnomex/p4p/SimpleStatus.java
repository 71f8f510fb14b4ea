/*
 * Message with a done flag that starts false.
 */
package com.obnomex.p4p;

public final class SimpleStatus {

	public String message;
	public boolean done = false;
}
