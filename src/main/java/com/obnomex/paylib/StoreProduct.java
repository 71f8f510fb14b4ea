/*
 * Extends PurchaseInfo with the price text and title from the price list; amount and currency are
 * not stored but parsed from the price text by CurrencyParser on each call.
 */
package com.obnomex.paylib;

import com.obnomex.util.CurrencyParser;
import com.obnomex.util.ParsedAmount;

/**
 * A store product with its price as shown ("0,99 €"), its title, and the amount and currency
 * code read from the price.
 */
public class StoreProduct extends PurchaseInfo {

	private final String price;
	private final String title;

	public StoreProduct(String productId, String price, String title) {
		super(productId);
		this.price = price;
		this.title = title;
	}

	public final String getPrice() {
		return price;
	}

	public final String getTitle() {
		return title;
	}

	/**
	 * @return the amount of the price, 0 if it cannot be read
	 */
	public final double getPriceAmount() {
		ParsedAmount parsed = CurrencyParser.parse(price);
		// Each getter parses again, so a caller that needs both amount and currency parses the
		// price twice.
		return parsed == null ? 0 : parsed.amount;
	}

	/**
	 * @return the ISO code of the price's currency, "---" if unknown, null if it cannot be read
	 */
	public final String getCurrency() {
		ParsedAmount parsed = CurrencyParser.parse(price);
		return parsed == null ? null : parsed.code;
	}
}
