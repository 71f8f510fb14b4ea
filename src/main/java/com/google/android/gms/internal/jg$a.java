/*
 * Immutable parcelable record of two ints, two strings and a string list; Android locates its
 * unparceler through the CREATOR field, a qa instance, and writeToParcel hands writing to qa.
 */
package com.google.android.gms.internal;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import java.util.ArrayList;
import java.util.List;

public final class jg$a implements SafeParcelable {
   public static final qa CREATOR = new qa();
   private final List<String> c;
   private final String e;
   private final int d;
   private final String b;
   private final int a;

   jg$a(int a, String b, List<String> list, int d, String e) {
      this.a = a;
      this.b = b;
      // Copies the caller's list so later changes to it do not reach this object; a null list
      // throws from addAll.
      this.c = new ArrayList<>();
      this.c.addAll(list);
      this.d = d;
      this.e = e;
   }

   public final String a() {
      return this.b;
   }

   public final int b() {
      return this.d;
   }

   public final String c() {
      return this.e;
   }

   // Returns a copy so callers cannot modify the stored list.
   public final List<String> d() {
      return new ArrayList<>(this.c);
   }

   @Override
   public final int describeContents() {
      // Zero reports no special contents such as file descriptors.
      return 0;
   }

   public final int e() {
      return this.a;
   }

   @Override
   public final void writeToParcel(Parcel parcel, int flags) {
      qa.a(this, parcel);
   }
}
