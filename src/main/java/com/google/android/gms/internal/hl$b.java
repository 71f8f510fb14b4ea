/*
 * Holds a Status and a list of hr results with a version code, made parcelable by handing the
 * writing step to ni.
 */
package com.google.android.gms.internal;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import java.util.List;

public class hl$b implements SafeParcelable {
    public static final ni CREATOR = new ni();
    public List<hr> b;
    public Status a;
    final int c;

    /**
     * Fixes the version code at 1 and leaves the status and result list null until they are
     * assigned.
     */
    public hl$b() {
        this.c = 1;
    }

    hl$b(int versionCode, Status status, List<hr> results) {
        this.c = versionCode;
        this.a = status;
        this.b = results;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ni.a(this, dest, flags);
    }
}
