/*
 * Immutable pair of a requested product id and its price text, built by UserSession from the price
 * list.
 */
package com.obnomex.paylib;

/**
 * A single purchase item of the store: its SKU (the product id as asked for) and its price.
 */
public final class PurchaseItem {

	private final String sku;
	private final String price;

	public PurchaseItem(String sku, String price) {
		this.sku = sku;
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}
}
