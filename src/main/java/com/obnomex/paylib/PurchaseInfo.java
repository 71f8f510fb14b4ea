/*
 * Carries the state of one purchase between the caller and the store session; only the product id
 * is fixed, and the rest is set as the purchase goes on.
 */
package com.obnomex.paylib;

/**
 * What is bought: the store product id, whether it is a trial, the developer payload and, once
 * bought, the purchase token.
 */
public class PurchaseInfo {

	private final String productId;
	/**
	 * A new purchase is not a trial and has no payload or token until the setters run.
	 */
	private boolean trial = false;
	private String payload = null;
	private String token = null;

	public PurchaseInfo(String productId) {
		this.productId = productId;
	}

	public final String getProductId() {
		return productId;
	}

	public final boolean isTrial() {
		return trial;
	}

	public final void setTrial(boolean trial) {
		this.trial = trial;
	}

	public final String getPayload() {
		return payload;
	}

	public final void setPayload(String payload) {
		this.payload = payload;
	}

	public final String getToken() {
		return token;
	}

	public final void setToken(String token) {
		this.token = token;
	}
}
