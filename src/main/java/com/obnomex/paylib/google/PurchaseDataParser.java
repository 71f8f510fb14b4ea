/*
 * Checks purchase data in two steps. verify tests the RSA signature against the license key of
 * UserSession, and parse then accepts the data only if its nonce was made by newNonce and not used
 * yet. Requests register a nonce with newNonce before they are sent, and parse removes it, so each
 * nonce is good for exactly one answer.
 */
package com.obnomex.paylib.google;

import android.util.Base64;
import android.util.Log;

import com.obnomex.paylib.UserSession;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Checks and reads the Market's signed purchase data: the signature (SHA1withRSA) must fit the
 * session's license key, and the nonce must be one this app sent.
 */
public final class PurchaseDataParser {

	private static final SecureRandom random = new SecureRandom();
	/**
	 * Nonces issued and not yet answered, guarded by their own lock.
	 */
	private static final HashSet<Long> knownNonces = new HashSet<Long>();

	private PurchaseDataParser() {
	}

	/**
	 * @return a new nonce that parse accepts once
	 */
	static long newNonce() {
		long nonce = random.nextLong();
		synchronized (knownNonces) {
			knownNonces.add(nonce);
		}
		return nonce;
	}

	/**
	 * @return true if the signature of the data fits the key
	 */
	static boolean verify(String key, String signedData, String signature) {
		try {
			// Any failure here, such as a bad key, bad Base64 or an unknown algorithm, ends in
			// false rather than an exception.
			byte[] encoded = Base64.decode(key, Base64.DEFAULT);
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Throwable e) {
			Log.e("PurchaseDataParser", "signature not verified", e);
			return false;
		}
	}

	/**
	 * @return the orders of the data, or null if the data is missing, not signed with the
	 * license key, or not an answer to a nonce of this app
	 */
	public static List<PurchaseData> parse(String signedData, String signature) {
		if (signedData == null || signature == null || signature.length() == 0) {
			return null;
		}
		String key = UserSession.getLicenseKey();
		// The signature is checked before the nonce, so data that fails it never uses up a nonce.
		if (key == null || !verify(key, signedData, signature)) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(signedData);
			long nonce = json.optLong("nonce");
			synchronized (knownNonces) {
				// Removing the nonce makes a second copy of the same data fail; a missing nonce
				// reads as 0.
				if (!knownNonces.remove(nonce)) {
					return null;
				}
			}
			ArrayList<PurchaseData> result = new ArrayList<PurchaseData>();
			JSONArray orders = json.optJSONArray("orders");
			// Without an orders array the result is an empty list, not null.
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				PurchaseData data = new PurchaseData();
				data.notificationId = order.optString("notificationId", null);
				// An order without productId or purchaseState throws, so the whole data gives null
				// even though its nonce is already used.
				data.productId = order.getString("productId");
				data.purchaseToken = order.optString("purchaseToken", null);
				data.orderId = order.optString("orderId", null);
				data.developerPayload = order.optString("developerPayload", null);
				data.purchaseTime = order.optLong("purchaseTime");
				data.state = PurchaseState.fromCode(order.getInt("purchaseState"));
				result.add(data);
			}
			return result;
		} catch (Throwable e) {
			Log.e("PurchaseDataParser", "purchase data not readable", e);
			return null;
		}
	}
}
