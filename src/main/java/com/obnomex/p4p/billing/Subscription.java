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
		this.transactionId = trans_id;
		this.caseId = case_id;
		this.receipt = reciept;

		groupId = id;
		groupName = gname;
		code = duration;
		this.startDate = st;
		endDate = end;

		info = prices == null ? "" : prices;
		
		// An open-ended subscription counts its days up to the current server date.
		final Date e = endDate == null ? DeviceSettings.getInstance()
				.getServerDate() : endDate;
		durationDays = SubscriptionStore.daysBetween(startDate, e);
	}
	Date endDate;
	int code, durationDays;

	/**
	 * Field order must match writeTo; endDate is read as a non-null date.
	 */
	public Subscription(DataInput in) throws IOException {
		super();
		groupId = in.readInt();
		code = in.readInt();
		startDate = new Date(in.readLong());
		endDate = new Date(in.readLong());
		groupName = in.readUTF();
		parseInfo(in.readUTF());

		verified = in.readBoolean();
		
		final Date e = endDate;
		durationDays = SubscriptionStore.daysBetween(startDate, e);
	}

	public final Date getEndDate() {
		return endDate;
	}

	public final void applyUpdate(LicenseInfo license) {

		if (license.startDate == null) {
			this.startDate = new Date(0);
		} else {
			this.startDate = license.startDate;
		}

		// durationDays takes the license's days left rather than being worked out from dates.
		durationDays = license.daysLeft;
		endDate = license.endDate;

		verified = true;

		// A license that is not premium removes this subscription from the stored period entries.
		if (!license.isPremium()) {
			App.get().getStorage().periodEntries.remove(this);
		}

	}

	@Override
	public final void writeTo(DataOutput out) throws IOException {

		out.writeInt(groupId);
		out.writeInt(code);
		out.writeLong(startDate.getTime());
		// endDate must be non-null here even though the constructor and applyUpdate allow null.
		out.writeLong(endDate.getTime());
		out.writeUTF(groupName);
		out.writeUTF(serializeInfo());
		out.writeBoolean(verified);
	}

	public final boolean isActiveOn(Date date) {
		if (this.startDate == null)
			return false;

		// With no end date, a subscription is active from its start date onward.
		if(endDate == null && this.startDate != null){
			return !date.before(this.startDate);
		}
		
		// The start date is inclusive and the end date exclusive.
		return  !date.before(this.startDate) && date.before(endDate);
	}

	public final int getCode() {
		return code;
	}
}
