package app.power;

import android.os.Parcel;
import android.os.Parcelable;

import app.power.stats.Wakelock;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Battery statistics captured over one interval. The parcel layout is positional, so this
 * constructor and writeToParcel must keep the same field order.
 */
public class PowerSnapshot implements Parcelable, Serializable {
	public long realtime;
	public long uptime;
	public long batteryRealtime;
	public long batteryUptime;
	public long startTime;
	public long endTime;

	public static final Parcelable.Creator<PowerSnapshot> CREATOR = new Parcelable.Creator() {
		public PowerSnapshot createFromParcel(Parcel in) {
			return new PowerSnapshot(in);
		}

		public PowerSnapshot[] newArray(int size) {
			return new PowerSnapshot[size];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel writes them; any reordering shifts every
	 * later value.
	 */
	public PowerSnapshot(Parcel in) {
		summary = new Wakelock(in);
		screenOnTime = in.readDouble();
		phoneOnTime = in.readDouble();
		wifiOnTime = in.readDouble();
		bluetoothOnTime = in.readDouble();
		dischargeScreenOn = in.readDouble();
		dischargeScreenOff = in.readDouble();
		realtime = in.readLong();
		uptime = in.readLong();
		batteryRealtime = in.readLong();
		batteryUptime = in.readLong();
		startTime = in.readLong();
		endTime = in.readLong();
		version = in.readInt();
		// Sample arrays are sized from the parcel's count rather than the default five.
		int v = in.readInt();
		values = new double[v];
		timestamps = new long[v];
		// Each sample is stored as a timestamp followed by its value.
		for (int i = 0; i < v; ++i) {
			timestamps[i] = in.readLong();
			values[i] = in.readDouble();
		}
		v = in.readInt();
		entries = new ArrayList<>(v);
		for (int i = 0; i < v; ++i) {
			PowerEntry entry = new PowerEntry();
			entry.name = in.readString();
			entry.uid = in.readInt();
			entry.wakelock = new Wakelock(in);
			entries.add(entry);
		}

		// The trailing fields may be absent from a parcel
		if (in.dataAvail() > 0) {
			signalTime = in.readLong();
			scanTime = in.readLong();
			radioTime = in.readLong();
			wakeTime = in.readLong();
		}
	}

	/**
	 * Fields keep their defaults: five zeroed samples, no entries and an empty summary.
	 */
	public PowerSnapshot() {
	}

	public int version;
	public Wakelock summary = new Wakelock(0, "", 0L, 0L, 0, 0);
	public ArrayList<PowerEntry> entries = new ArrayList<>();

	public double screenOnTime;
	public double phoneOnTime;
	public double wifiOnTime;
	public double bluetoothOnTime;

	public double dischargeScreenOn;
	public double dischargeScreenOff;

	public long signalTime;
	public long scanTime;
	public long radioTime;
	public long wakeTime;

	public long[] timestamps = new long[5];
	public double[] values = new double[5];

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int arg1) {
		summary.writeToParcel(out, arg1);
		out.writeDouble(screenOnTime);
		out.writeDouble(phoneOnTime);
		out.writeDouble(wifiOnTime);
		out.writeDouble(bluetoothOnTime);

		out.writeDouble(dischargeScreenOn);
		out.writeDouble(dischargeScreenOff);

		out.writeLong(realtime);
		out.writeLong(uptime);
		out.writeLong(batteryRealtime);
		out.writeLong(batteryUptime);
		out.writeLong(startTime);
		out.writeLong(endTime);

		out.writeInt(version);

		// Always writes a count of five, so both sample arrays must hold at least five elements.
		out.writeInt(5);
		for (int l = 0; l < 5; ++l) {
			out.writeLong(timestamps[l]);
			out.writeDouble(values[l]);
		}
		out.writeInt(entries.size());
		for (PowerEntry entry : entries) {
			out.writeString(entry.name);
			out.writeInt(entry.uid);
			entry.wakelock.writeToParcel(out, arg1);
		}

		// Written last so readers can treat them as optional via dataAvail.
		out.writeLong(signalTime);
		out.writeLong(scanTime);
		out.writeLong(radioTime);
		out.writeLong(wakeTime);
	}

}
