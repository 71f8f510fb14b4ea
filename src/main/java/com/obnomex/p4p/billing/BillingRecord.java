/*
 * Base of the persisted licence records. Each subclass writes its own fields through writeTo and
 * then the shared store fields as one JSON string from getSerialized, and parseFields reads that
 * string back. The applied flag separates records still waiting for the service's answer from
 * answered ones, and markProcessed sets it.
 */
package com.obnomex.p4p.billing;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A licence record of SubscriptionStore: a period (Subscription), a single issue (PurchaseRecord)
 * or a pending print subscription (TimedRecord). A record is pending until the service has
 * answered for it (applied).
 */
public abstract class BillingRecord {

	/** Group (publication) id. */
	protected int id;

	/** Start or purchase date. */
	protected Date date;

	/** Group name, or the cache key of a TimedRecord. */
	protected String key;

	/** Price label; never null for periods and single issues. */
	protected String label;

	/** Store context (purchase token) sent with the validation. */
	protected String account;

	protected String productId;

	/** Store transaction (order) id. */
	protected String transaction;

	/** Store receipt (amount) sent with the validation. */
	protected String ticket;

	/** Store signature (currency) sent with the validation. */
	protected String signature;

	/** Set once the service has answered for this record. */
	protected boolean applied = false;

	/**
	 * Subclasses write their own fields first and then the getSerialized string; SubscriptionStore
	 * calls this for every record when it saves.
	 */
	protected abstract void writeTo(DataOutput output) throws IOException;

	/**
	 * The store fields as one string, written by the subclasses after their own fields.
	 */
	protected final String getSerialized() {
		JSONObject json = new JSONObject();
		// A null field is left out of the JSON, because put with a null value removes the key;
		// parseFields then gives that field its default.
		try {
			json.put("productId", productId);
			json.put("transaction", transaction);
			json.put("context", account);
			json.put("label", label);
			json.put("receipt", ticket);
			json.put("signature", signature);
		} catch (JSONException e) {
		}
		return json.toString();
	}

	/**
	 * Restores the fields getSerialized wrote; an unreadable string leaves them unset.
	 */
	protected final void parseFields(String serialized) {
		try {
			// A string that is not a JSON object throws here, so every field keeps the value it
			// had.
			JSONObject json = new JSONObject(serialized);
			productId = json.optString("productId", null);
			transaction = json.optString("transaction", null);
			account = json.optString("context", null);
			// Label defaults to the empty string rather than null, so a restored record keeps a
			// non-null price label; the other missing keys give null.
			label = json.optString("label", "");
			ticket = json.optString("receipt", null);
			signature = json.optString("signature", null);
		} catch (JSONException e) {
		}
	}

	/** Marks the record as answered, so it is no longer pending. */
	public final void markProcessed() {
		applied = true;
	}

	public final boolean isApplied() {
		return applied;
	}

	public final String getProductId() {
		return productId;
	}

	public final int getGroupId() {
		return id;
	}

	public final Date getStartDate() {
		return date;
	}

	public final String getTransactionId() {
		return transaction;
	}

	public final String getContext() {
		return account;
	}

	public final String getPriceLabel() {
		return label;
	}

	public final String getReceipt() {
		return ticket;
	}

	public final String getSignature() {
		return signature;
	}

	public final String getGroupName() {
		return key;
	}
}
