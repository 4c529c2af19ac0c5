/*
 * Holds one named wakelock sample, stored in Wakelock.segments: a partial flag, duration, count
 * and percent. It travels through parcels in a fixed order: flag byte, name, duration, count,
 * percent.
 */
package app.power.stats;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class WakelockSample implements Parcelable, Serializable {
  public boolean partial = false;
  public String name;
  public long duration;
  public int count;
  public double percent;

  public static final Parcelable.Creator<WakelockSample> CREATOR = new Parcelable.Creator() {
    @SuppressWarnings("unchecked")
    public WakelockSample createFromParcel(Parcel in) {
      return new WakelockSample(in);
    }

    @SuppressWarnings("unchecked")
    public WakelockSample[] newArray(int size) {
      return new WakelockSample[size];
    }
  };

  public WakelockSample(Parcel in) {
    // The flag travels as a byte; any nonzero byte reads as true.
    partial = in.readByte() != 0;
    name = in.readString();
    duration = in.readLong();
    count = in.readInt();
    percent = in.readDouble();
  }

  public WakelockSample(boolean p, String n, long d, int c, double pc) {
    partial = p;
    name = n;
    duration = d;
    count = c;
    percent = pc;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int arg1) {
    // The flag is written as 1 or 0, which the Parcel constructor reads back as a boolean.
    out.writeByte((byte) (partial ? 1 : 0));
    out.writeString(name);
    out.writeLong(duration);
    out.writeInt(count);
    out.writeDouble(percent);
  }
}
