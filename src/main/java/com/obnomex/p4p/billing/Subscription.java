/*
 * Represents a subscription billing record with a start date, an end date, a code and a duration
 * in days. A record is created from purchase data or read from a stream in the order writeTo
 * writes it. applyUpdate overwrites the dates and duration from license information, and
 * isActiveOn tests a date against the range from start, inclusive, to end, exclusive.
 */
package com.obnomex.p4p.billing;

import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.p4p.LicenseInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

public final class Subscription extends BillingRecord {

	public Subscription(int id, String gname, int duration, Date st, Date end, String prices,
			String produid, String trans_id, String case_id, String reciept) {

		super();

		this.productId = produid;
		this.transaction = trans_id;
		this.account = case_id;
		this.ticket = reciept;

		this.id = id;
		key = gname;
		code = duration;
		this.date = st;
		endDate = end;

		label = prices == null ? "" : prices;
		
		// Without an end date, the duration is counted up to the DeviceSettings server date.
		final Date e = endDate == null ? DeviceSettings.getInstance()
				.getServerDate() : endDate;
		durationDays = SubscriptionStore.daysBetween(date, e);
	}
	Date endDate;
	int code, durationDays;

	public Subscription(DataInput in) throws IOException {
		super();
		id = in.readInt();
		code = in.readInt();
		date = new Date(in.readLong());
		// writeTo always writes an end date, so endDate must be non-null when a record is written.
		endDate = new Date(in.readLong());
		key = in.readUTF();
		parseFields(in.readUTF());

		applied = in.readBoolean();
		
		final Date e = endDate;
		durationDays = SubscriptionStore.daysBetween(date, e);
	}

	public final Date getEndDate() {
		return endDate;
	}

	public final void applyUpdate(LicenseInfo license) {

		if (license.startDate == null) {
			this.date = new Date(0);
		} else {
			this.date = license.startDate;
		}

		durationDays = license.daysLeft;
		endDate = license.endDate;

		applied = true;

		// A license that is not premium also removes this record from the app storage's
		// periodEntries.
		if (!license.isPremium()) {
			App.get().getStorage().periodEntries.remove(this);
		}

	}

	@Override
	public final void writeTo(DataOutput out) throws IOException {

		out.writeInt(id);
		out.writeInt(code);
		out.writeLong(date.getTime());
		out.writeLong(endDate.getTime());
		out.writeUTF(key);
		out.writeUTF(getSerialized());
		out.writeBoolean(applied);
	}

	public final boolean isActiveOn(Date date) {
		if (this.date == null)
			return false;

		// Without an end date, the subscription is active on its start date and any later date.
		if(endDate == null && this.date != null){
			return !date.before(this.date);
		}
		
		return  !date.before(this.date) && date.before(endDate);
	}

	public final int getCode() {
		return code;
	}
}
