/*
 * Plain holder filled by PurchaseDataParser.parse; its optional text fields are null when the
 * order lacks them.
 */
package com.obnomex.paylib.google;

/**
 * One order of the Market's signed purchase data.
 */
public final class PurchaseData {

	public String notificationId;
	public String productId;
	public String purchaseToken;
	public String orderId;
	public String developerPayload;
	public long purchaseTime;
	public PurchaseState state;
}
