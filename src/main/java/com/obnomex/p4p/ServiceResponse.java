/*
 * Generic result wrapper: success starts as true, with a payload and a message.
 */
package com.obnomex.p4p;

public final class ServiceResponse<T> {

	public boolean success = true;
	public T payload;
	public String message;
}
