/*
 * Wraps an accessory object so it can be sent in a Parcel: writeToParcel writes a fixed string
 * header, the wrapped object's own parcel form and three ints, and CREATOR reads them back in the
 * same order.
 */
package com.samsung.accessory.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class SAAccessoryV2 implements Parcelable
{
  public static final Parcelable.Creator<SAAccessoryV2> CREATOR = new Parcelable.Creator()
  {
    public final SAAccessoryV2 createFromParcel(Parcel parcel)
    {
      parcel.readString();
      SAAccessory accessory = SAAccessory.CREATOR.createFromParcel(parcel);
      // Ints are read in write order: the value from i() goes to b(), from h() to a(), and from
      // j() to c().
      accessory.b(parcel.readInt());
      accessory.a(parcel.readInt());
      accessory.c(parcel.readInt());
      return new SAAccessoryV2(accessory);
    }

    public final SAAccessoryV2[] newArray(int size)
    {
      return new SAAccessoryV2[size];
    }
  };
  private SAAccessory a;

  public SAAccessoryV2(SAAccessory accessory)
  {
    this.a = accessory;
  }

  public final SAAccessory a()
  {
    return this.a;
  }

  public int describeContents()
  {
    return 0;
  }

  public void writeToParcel(Parcel parcel, int flags)
  {
    parcel.writeString("2.0.12");
    if (this.a != null)
    {
      this.a.writeToParcel(parcel, flags);
      parcel.writeInt(this.a.i());
      parcel.writeInt(this.a.h());
      parcel.writeInt(this.a.j());
      return;
    }
    Log.e("SAAccessoryV2", "Write to parcel failed! Accessory instance is null");
  }
}
