/*
 * Holds one in-app message. Id, type, body and optional view URL are fixed, while the defer count
 * is package-visible so InAppMessages can change it. fromJson builds a message from a server
 * object, the Parcelable pair carries it between components, and identity is by id alone.
 */
package com.obnomex.p4p.inappmsg;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One in-app message from the message server: an id, a type ("HTML", "TEXT", "COUPON", ...), a
 * body and an optional view URL. The defer count says how often closing the dialog may put the
 * message off before it counts as read.
 */
public final class InappMessage implements Parcelable {

	private final String id;
	private final String type;
	private final String body;
	private final String viewUrl;
	/**
	 * Not final: InAppMessages lowers it on each defer and replaces it with the stored count on
	 * refresh.
	 */
	int deferCount;

	public static final Parcelable.Creator<InappMessage> CREATOR = new Parcelable.Creator<InappMessage>() {

		@Override
		public InappMessage createFromParcel(Parcel in) {
			// Reads fields in the order writeToParcel writes them (id, type, body, viewUrl,
			// deferCount), so the two must change together.
			return new InappMessage(in.readString(), in.readString(), in.readString(), in.readString(), in.readInt());
		}

		@Override
		public InappMessage[] newArray(int size) {
			return new InappMessage[size];
		}
	};

	InappMessage(String id, String type, String body, String viewUrl, int deferCount) {
		this.id = id;
		this.type = type;
		this.body = body;
		this.viewUrl = viewUrl;
		this.deferCount = deferCount;
	}

	/**
	 * Reads one message object of the server reply; a missing type counts as "TEXT".
	 */
	static InappMessage fromJson(JSONObject json) {
		// An empty viewUrl is treated like a missing one, so callers only need to test for null.
		String viewUrl = json.optString("viewUrl", null);
		if (viewUrl != null && viewUrl.length() == 0) {
			viewUrl = null;
		}
		// Without "deferCount" the message gets 0 defers and is marked read the first time it is
		// dispatched.
		return new InappMessage(json.optString("id"), json.optString("type", "TEXT"), json.optString("body", ""), viewUrl, json.optInt("deferCount", 0));
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getBody() {
		return body;
	}

	/**
	 * @return the URL to show instead of the body, or null
	 */
	public String getViewUrl() {
		return viewUrl;
	}

	/**
	 * @return how often the message may still be put off
	 */
	public int getDeferCount() {
		return deferCount;
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hash use only the id, so two copies with different defer counts are equal.
		return o instanceof InappMessage && ((InappMessage) o).id.equals(id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(type);
		out.writeString(body);
		out.writeString(viewUrl);
		out.writeInt(deferCount);
	}
}
