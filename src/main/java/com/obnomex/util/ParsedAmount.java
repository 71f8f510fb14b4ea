/*
 * A plain holder with public, mutable fields and no checks.
 */
package com.obnomex.util;

/**
 * A price split by {@link CurrencyParser}: the amount, the currency symbol as given and its ISO
 * code ("---" if unknown).
 */
public final class ParsedAmount {
	public double amount;
	public String currency;
	public String code;
}
