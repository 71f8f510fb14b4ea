package com.obnomex.p4p.billing;

import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.DeviceSettings;
import com.obnomex.p4p.P4pRequests;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

/** Record whose key is built from a code and a detail value. */
public final class TimedRecord extends BillingRecord {

    /** Parts the key was built from. */
    String   code, detail;

    int      count;

    /**
     * The store argument becomes count. Label and key are the same cache key built from code,
     * credential and id.
     */
    TimedRecord(int id, int store, String aboCode, String credId, Date date) {
        this.id = id;

        this.count = store;
        this.key = P4pRequests.buildCacheKey(aboCode, credId, id);
        this.date = date;

        this.label = key;
        code = aboCode;
        detail = credId;
    }

    /**
     * Unlike PurchaseRecord, the key is read before the date. writeTo keeps this same order.
     */
    TimedRecord(DataInput input) throws IOException {
        this.id = input.readInt();
        this.count = input.readInt();
        this.key = input.readUTF();

        this.date = new Date(input.readLong());
        this.applied = input.readBoolean();

        this.label = key;
        String[] parts = P4pRequests.parseCacheKey(key);

        // When the key cannot be split, code and detail stay null.
        if (parts != null) {
            this.code = parts[0];
            this.detail = parts[1];
        }
    }

    public final int getIssueId() { return count; }

    @Override protected final void writeTo(DataOutput output) throws IOException {
        output.writeInt(id);
        output.writeInt(count);
        output.writeUTF(key);

        output.writeLong(date.getTime());
        output.writeBoolean(applied);
    }

    /** True when the given date lies after this record's date and within the configured interval. */
    public final boolean isWithinWindow(Date now) {
        // The bounds are exclusive. A date equal to now, or exactly one interval old, is outside
        // the window.
        long diff = now.getTime() - date.getTime();
        return diff > 0 && diff < AppConfig.instance.weeklyIntervalMillis;
    }

    public final void setDate(Date date) { this.date = date; }

    /** True when the server date is before this record's date or past the configured interval. */
    public final boolean isExpired() {
        // The instance is fetched before the static server date is read.
        DeviceSettings.getInstance();
        long diff = DeviceSettings.getServerDate().getTime() - date.getTime();

        // A record dated in the future counts as expired, as does one older than the configured
        // limit.
        return diff < 0 || diff > AppConfig.instance.halfDayMillis;
    }
}
