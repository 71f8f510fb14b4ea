/*
 * Stores a purchase record with a count and a date, writes and reads it in one fixed field order,
 * and takes its date and applied state from a license check.
 */
package com.obnomex.p4p.billing;

import com.obnomex.p4p.App;
import com.obnomex.p4p.LicenseInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

/** Purchase record with a count, persisted together with its serialized fields. */
public final class PurchaseRecord extends BillingRecord {

    /**
     * This value is returned by getIssueId.
     */
    int count;

    /**
     * A null label is stored as an empty string.
     */
    PurchaseRecord(int id, int count, Date date, String key, String label, String account, String productId, String transaction, String ticket) {
        this.id = id;

        this.count = count;
        this.date = date;
        this.key = key;

        this.label = label == null ? "" : label;
        this.account = account;
        this.productId = productId;
        this.transaction = transaction;
        this.ticket = ticket;
    }

    /**
     * Reads in the order writeTo writes: id, count, date millis, key, the serialized fields passed
     * to parseFields, then applied.
     */
    PurchaseRecord(DataInput input) throws IOException {
        this.id = input.readInt();
        this.count = input.readInt();
        this.date = new Date(input.readLong());
        this.key = input.readUTF();

        parseFields(input.readUTF());
        this.applied = input.readBoolean();
    }

    public final int getIssueId() {
        return count;
    }

    /** Takes the start date from the license and marks this record as applied. */
    public final void applyResult(LicenseInfo result) {
        // A missing start date becomes the epoch, so writeTo always has a date to write.
        this.date = result.startDate == null ? new Date(0) : result.startDate;
        this.applied = true;

        // For a license that is not premium, its quota value is removed from the storage's
        // licenseIds.
        if (!result.isPremium()) { App.getInstance().getStorage().licenseIds.remove(Integer.valueOf(result.quota)); }
    }

    /**
     * Any change to this order must also be made in the DataInput constructor.
     */
    @Override protected final void writeTo(DataOutput output) throws IOException {
        output.writeInt(id);
        output.writeInt(count);
        output.writeLong(date.getTime());
        output.writeUTF(key);
        output.writeUTF(getSerialized());
        output.writeBoolean(applied);
    }
}
