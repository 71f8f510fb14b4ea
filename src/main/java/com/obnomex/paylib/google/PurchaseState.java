/*
 * Maps an order state number to its constant by position in the enum: 2 gives REFUNDED, while 7 or
 * -1 gives CANCELED.
 */
package com.obnomex.paylib.google;

/**
 * The state of a Market order, in the order of its number (0 = purchased).
 */
public enum PurchaseState {
	PURCHASED,
	CANCELED,
	REFUNDED;

	/**
	 * @return the state of the number; an unknown number gives CANCELED
	 */
	public static PurchaseState fromCode(int code) {
		PurchaseState[] values = values();
		if (code < 0 || code >= values.length) {
			return CANCELED;
		}
		return values[code];
	}
}
