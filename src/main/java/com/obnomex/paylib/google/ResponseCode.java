/*
 * Turns a billing response number into its constant by position, so the constant order must match
 * the numbers: 4 gives RESULT_ITEM_UNAVAILABLE, while -1 or 9 gives RESULT_ERROR.
 */
package com.obnomex.paylib.google;

/**
 * The response codes of the Market billing service, in the order of their numbers (0 = OK).
 */
public enum ResponseCode {
	RESULT_OK,
	RESULT_USER_CANCELED,
	RESULT_SERVICE_UNAVAILABLE,
	RESULT_BILLING_UNAVAILABLE,
	RESULT_ITEM_UNAVAILABLE,
	RESULT_DEVELOPER_ERROR,
	RESULT_ERROR;

	/**
	 * @return the code of the number; an unknown number gives RESULT_ERROR
	 */
	public static ResponseCode handleCode(int code) {
		ResponseCode[] values = values();
		if (code < 0 || code >= values.length) {
			return RESULT_ERROR;
		}
		return values[code];
	}
}
