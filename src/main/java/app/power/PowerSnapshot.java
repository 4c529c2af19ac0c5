/*
 * Holds one battery-usage snapshot and carries it through an Android Parcel: a total Wakelock, six
 * power doubles, six time longs, the discharge amount, brightness time and power pairs,
 * per-package entries and four controller counters. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them, since a parcel holds no field names. Each list is
 * written as a count followed by its elements. Any change to one method needs the same change to
 * the other.
 */
package app.power;

import android.os.Parcel;
import android.os.Parcelable;

import app.power.stats.Wakelock;

import java.io.Serializable;
import java.util.ArrayList;

public class PowerSnapshot implements Parcelable, Serializable {
	public long rawRealtime;
	public long screenOnTime;
	public long batteryRealtime;
	public long batteryUptime;
	public long wifiRunningTime;
	public long wifiOnTime;

	public static final Parcelable.Creator<PowerSnapshot> CREATOR = new Parcelable.Creator() {
		public PowerSnapshot createFromParcel(Parcel in) {
			return new PowerSnapshot(in);
		}

		public PowerSnapshot[] newArray(int size) {
			return new PowerSnapshot[size];
		}
	};

	public PowerSnapshot(Parcel in) {
		total = new Wakelock(in);
		screenPower = in.readDouble();
		totalPower = in.readDouble();
		wifiPower = in.readDouble();
		bluetoothPower = in.readDouble();
		powerRatio = in.readDouble();
		brightnessPowerTotal = in.readDouble();
		rawRealtime = in.readLong();
		screenOnTime = in.readLong();
		batteryRealtime = in.readLong();
		batteryUptime = in.readLong();
		wifiRunningTime = in.readLong();
		wifiOnTime = in.readLong();
		dischargeAmount = in.readInt();
		// This count sizes both brightness arrays, while writeToParcel always writes five pairs.
		int v = in.readInt();
		brightnessPower = new double[v];
		brightnessTimes = new long[v];
		for (int i = 0; i < v; ++i) {
			brightnessTimes[i] = in.readLong();
			brightnessPower[i] = in.readDouble();
		}
		v = in.readInt();
		// Each entry comes back as package name, icon resource, then its own Wakelock, the same
		// order writeToParcel uses.
		entries = new ArrayList<>(v);
		for (int i = 0; i < v; ++i) {
			PowerEntry entry = new PowerEntry();
			entry.packageName = in.readString();
			entry.iconRes = in.readInt();
			entry.item = new Wakelock(in);
			entries.add(entry);
		}

		// The trailing fields may be absent from a parcel
		if (in.dataAvail() > 0) {
			// When no bytes remain, these four counters keep their default zero.
			bluetoothOnTime = in.readLong();
			idleTimeCounter = in.readLong();
			rxTimeCounter = in.readLong();
			txTimeCounter = in.readLong();
		}
	}

	/**
	 * Fields keep their defaults: five zeroed samples, no entries and an empty total.
	 */
	public PowerSnapshot() {
	}

	public int dischargeAmount;
	/**
	 * Starts as uid 0 with an empty name, so writeToParcel can write a total even when none was
	 * set.
	 */
	public Wakelock total = new Wakelock(0, "", 0L, 0L, 0, 0);
	public ArrayList<PowerEntry> entries = new ArrayList<>();

	public double screenPower;
	public double totalPower;
	public double wifiPower;
	public double bluetoothPower;

	public double powerRatio;
	public double brightnessPowerTotal;

	public long bluetoothOnTime;
	public long idleTimeCounter;
	public long rxTimeCounter;
	public long txTimeCounter;

	/**
	 * writeToParcel reads indexes 0 to 4 of both arrays, so any replacement array needs at least
	 * five elements.
	 */
	public long[] brightnessTimes = new long[5];
	public double[] brightnessPower = new double[5];

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int arg1) {
		total.writeToParcel(out, arg1);
		out.writeDouble(screenPower);
		out.writeDouble(totalPower);
		out.writeDouble(wifiPower);
		out.writeDouble(bluetoothPower);

		out.writeDouble(powerRatio);
		out.writeDouble(brightnessPowerTotal);

		out.writeLong(rawRealtime);
		out.writeLong(screenOnTime);
		out.writeLong(batteryRealtime);
		out.writeLong(batteryUptime);
		out.writeLong(wifiRunningTime);
		out.writeLong(wifiOnTime);

		out.writeInt(dischargeAmount);

		// The count is fixed at 5 and matches the default array length.
		out.writeInt(5);
		for (int l = 0; l < 5; ++l) {
			out.writeLong(brightnessTimes[l]);
			out.writeDouble(brightnessPower[l]);
		}
		// Each entry's item must be non-null, because its own writeToParcel is called on it.
		out.writeInt(entries.size());
		for (PowerEntry entry : entries) {
			out.writeString(entry.packageName);
			out.writeInt(entry.iconRes);
			entry.item.writeToParcel(out, arg1);
		}

		// Written last; the reading constructor reads them only when data remains.
		out.writeLong(bluetoothOnTime);
		out.writeLong(idleTimeCounter);
		out.writeLong(rxTimeCounter);
		out.writeLong(txTimeCounter);
	}

}
