/*
 * Pairs a product and an issue with display data. The data comes either from a store product or
 * from backend title and price strings, and each getter uses the store product whenever one is
 * set.
 */
package com.obnomex.p4p.billing;

 /**
  * 
 * Purchase Option to present to user 
 * 
 */
public final class PurchaseOption {

	public PurchaseOption(Product p, Issue i,
			com.obnomex.paylib.StoreProduct purchase) {
		this.product = p;
		this.document = i;
		this.purchase = purchase;
	}

	public PurchaseOption(Product p, Issue i, String t, String pr) {
		this.product = p;
		this.document = i;
		this.purchase = null;
		this.title = t;
		this.price = pr;

	}
	
	public com.obnomex.paylib.StoreProduct purchase;
	public Product product;
	public Issue document;
	// backend product data
	private String title, price;

	public final String getContext() {
		return purchase != null ? purchase.getTitle() : title;
	}

	public final String getPriceLabel() {
		return purchase != null ? purchase.getPrice() : price;
	}

	/**
	 * Gives the store product's price amount as text, or null when there is no store product.
	 */
	public final String getReceipt() {
		return purchase != null ? Double.toString(purchase.getPriceAmount()) : null;
	}

	public final String getSignature() {
		return purchase != null ? purchase.getCurrency() : null;
	}

	@Override
	public final String toString() {
		return super.toString();
	}

}
