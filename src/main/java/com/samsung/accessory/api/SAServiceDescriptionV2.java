/*
 * Wraps a service description for a Parcel, writing a fixed string header, the description's own
 * parcel form and two ints; CREATOR discards the header and restores the rest in that order.
 */
package com.samsung.accessory.api;

import android.os.Parcel;
import android.os.Parcelable;

public class SAServiceDescriptionV2 implements Parcelable
{
  public static final Parcelable.Creator<SAServiceDescriptionV2> CREATOR = new Parcelable.Creator()
  {
    public final SAServiceDescriptionV2 createFromParcel(Parcel parcel)
    {
      parcel.readString();
      SAServiceDescription description = SAServiceDescription.CREATOR.createFromParcel(parcel);
      // Reads mirror the writes: the int from h() is passed to a(), and the one from i() to b().
      description.a(parcel.readInt());
      description.b(parcel.readInt());
      return new SAServiceDescriptionV2(description);
    }

    public final SAServiceDescriptionV2[] newArray(int size)
    {
      return new SAServiceDescriptionV2[size];
    }
  };
  private SAServiceDescription a;

  SAServiceDescriptionV2()
  {
  }

  public SAServiceDescriptionV2(SAServiceDescription description)
  {
    this.a = description;
  }

  public int describeContents()
  {
    return 0;
  }

  public void writeToParcel(Parcel parcel, int flags)
  {
    parcel.writeString("2.0.12");
    this.a.writeToParcel(parcel, flags);
    parcel.writeInt(this.a.h());
    parcel.writeInt(this.a.i());
  }
}
