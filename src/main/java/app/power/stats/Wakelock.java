/*
 * One row of per-uid usage: cpu, foreground and wakelock times, data counts, idle and active
 * power, plus wakelock samples. It travels through parcels and Java serialization. getDisplayName
 * builds a UidInfo from the package manager on first call and caches it, and writeToParcel writes
 * that cache so the Parcel constructor can restore it. The natural order puts larger cpu time
 * first, while WakelockComparator orders by power. The field order in writeToParcel and the Parcel
 * constructor must match.
 */
package app.power.stats;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.text.StringUtils;

import ccc71.at.system.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

public class Wakelock implements Comparable, Parcelable, Serializable {
	/**
	 * -100 marks a row with no uid; getDisplayName returns null for it.
	 */
	public int uid = -100;
	public double idlePower = 0f;
	public double activePower = 0f;
	public String name;
	public long cpuTime;
	public long activeTime;
	public long wakelockTime;
	public int rxData;
	public int txData;
	/**
	 * Transient, so serialization drops it and getDisplayName rebuilds it later; parcels do carry
	 * it.
	 */
	public transient UidInfo uidInfo;
	public ArrayList<WakelockSample> segments = new ArrayList<>();

	public static final Parcelable.Creator<Wakelock> CREATOR = new Parcelable.Creator() {
		public Wakelock createFromParcel(Parcel in) {
			return new Wakelock(in);
		}

		public Wakelock[] newArray(int size) {
			return new Wakelock[size];
		}
	};

	public Wakelock(Parcel in) {
		name = in.readString();
		cpuTime = in.readLong();
		activeTime = in.readLong();
		wakelockTime = in.readLong();
		rxData = in.readInt();
		txData = in.readInt();
		uid = in.readInt();
		idlePower = in.readDouble();
		activePower = in.readDouble();
		int iuid = in.readInt();
		String iuidname = in.readString();
		String iuidPackage = in.readString();

		// writeToParcel marks a missing UidInfo as uid 0 with empty strings, and this check
		// rejects uid 0. As a result, a cached info for uid 0 is not restored and gets rebuilt on
		// demand.
		if ((iuid != 0) && (iuidname != null) && (iuidPackage != null)) {
			uidInfo = new UidInfo();
			uidInfo.uid = iuid;
			uidInfo.uidName = iuidname;
			uidInfo.uidPackage = iuidPackage;
		}

		// Number of WakelockSample entries that follow; each one reads its own fields.
		int v = in.readInt();
		for (int i = 0; i < v; ++i) {
			segments.add(new WakelockSample(in));
		}
	}

	public Wakelock() {
	}

	/**
	 * activeTime and both power values stay 0.
	 */
	public Wakelock(int uid, String name, long cpuTime, long wakelockTime, int rxData, int txData) {
		this.uid = uid;
		this.name = name;
		this.cpuTime = cpuTime;
		this.wakelockTime = wakelockTime;
		this.rxData = rxData;
		this.txData = txData;
	}

	/**
	 * Returns "package.name" when the cached package is non-empty and the name alone otherwise.
	 * For example, a single package "pkg" labelled "Label" gives "pkg.Label". The first call
	 * resolves the info through the package manager and caches it.
	 */
	public String getDisplayName(Context context) {
		if (uidInfo == null) {
			if (uid == -100) return null;

			PackageManager pm = context.getPackageManager();
			String[] pkgs = pm.getPackagesForUid(uid);
			String[] result = null;
			// With no packages, listed system uids map to a string resource and uid 1010 to a
			// literal. Any other uid gets the Android OS label with package "android".
			if (pkgs == null) {
				// System UIDs without a package
				String pkgName;
				int resId = 0;

				switch (uid) {
					case 0:
						resId = R.string.uid_name_root;
						break;
					case 1:
						resId = R.string.uid_name_daemon;
						break;
					case 2:
						resId = R.string.uid_name_bin;
						break;
					case 3:
						resId = R.string.uid_name_media;
						break;
					case 1000:
						resId = R.string.text_system;
						break;
					case 1001:
						resId = R.string.uid_name_telephony;
						break;
					case 1002:
						resId = R.string.uid_name_bluetooth;
						break;
					case 1003:
						resId = R.string.text_graphics;
						break;
					case 1004:
						resId = R.string.uid_name_input;
						break;
					case 1005:
						resId = R.string.text_audio;
						break;
					case 1006:
						resId = R.string.uid_name_camera;
						break;
					case 1007:
						resId = R.string.uid_name_log;
						break;
					case 1008:
						resId = R.string.uid_name_compass;
						break;
					case 1009:
						resId = R.string.uid_name_mount;
						break;
					case 1010:
						result = new String[] {"Wi-Fi", "Wi-Fi"};
						break;
					case 1011:
						resId = R.string.uid_name_adb;
						break;
					case 1012:
						resId = R.string.text_install;
						break;
					case 1013:
						resId = R.string.uid_name_media;
						break;
					case 1014:
						resId = R.string.uid_name_dhcp;
						break;
					case 1016:
						resId = R.string.uid_name_vpn;
						break;
					case 1017:
						resId = R.string.uid_name_keystore;
						break;
					case 1018:
						resId = R.string.uid_name_usb;
						break;
					case 1019:
						resId = R.string.uid_name_drm;
						break;
					case 1020:
						resId = R.string.uid_name_dns;
						break;
					case 1021:
						resId = R.string.uid_name_gps;
						break;
					case 1023:
						resId = R.string.uid_name_media;
						break;
					case 1024:
						resId = R.string.uid_name_mtp;
						break;
					case 1026:
						resId = R.string.uid_name_drm;
						break;
					case 1027:
						resId = R.string.uid_name_nfc;
						break;
					case 1028:
						resId = R.string.uid_name_extr;
						break;
					case 1031:
						resId = R.string.uid_name_drm;
						break;
					case 1034:
					case 1033:
						resId = R.string.uid_name_extmedia;
						break;
					case 1036:
						resId = R.string.uid_name_log;
						break;
					case 1035:
						resId = R.string.uid_name_extmedia;
						break;
					case 1015:
						resId = R.string.uid_name_extrw;
						break;
					case 2000:
						resId = R.string.uid_name_shell;
						break;
					case 2001:
						resId = R.string.uid_name_cache;
						break;
					case 2002:
						resId = R.string.uid_name_diagnostic;
						break;
					case 9999:
						resId = R.string.uid_name_kernel;
						break;
					// For example, uid 1022, which is not listed, shows as "android." followed by
					// the Android OS label.
					default:
						pkgName = context.getString(R.string.uid_name_android_os);
						result = new String[] {pkgName, "android"};
						break;
				}
				// A null result means a resource was chosen; name and package both get its text,
				// so the display repeats it as "X.X".
				if (result == null) {
					result = new String[2];
					pkgName = context.getString(resId);
					result[0] = pkgName;
					result[1] = pkgName;
				}
			} else if (pkgs.length != 1) {
				// Multiple shared entries!
				result = new String[2];
				// Starts as "UID" with an empty package and takes the first package whose
				// shared-user label resolves. If none resolves, the display is plain "UID".
				result[0] = "UID";
				result[1] = "";
				for (String pkg : pkgs) {
					try {
						PackageInfo info = pm.getPackageInfo(pkg, 0);
						if (info.sharedUserLabel != 0) {
							CharSequence nm = pm.getText(pkg, info.sharedUserLabel, info.applicationInfo);
							if (nm != null) {
								result[0] = nm.toString();
								result[1] = info.packageName;
								break;
							}
						}
					} catch (PackageManager.NameNotFoundException ignored) {
					}
				}
			} else {
				// Single package - use its application label
				String pk = pkgs[0];
				// The package name stands in as the label if the application lookup fails.
				result = new String[] {pk, pkgs[0]};
				try {
					result[0] = pm.getApplicationInfo(pk, 0).loadLabel(pm).toString();
				} catch (PackageManager.NameNotFoundException ignored) {
				}
			}
			// Cached, so later calls skip the package manager.
			uidInfo = new UidInfo();
			uidInfo.uid = uid;
			uidInfo.uidName = result[0];
			uidInfo.uidPackage = result[1];
		}
		// uidPackage must be non-null; the parcel path only builds a UidInfo from non-null
		// strings.
		if (!uidInfo.uidPackage.equals("")) {
			return uidInfo.uidPackage + "." + uidInfo.uidName;
		}
		return uidInfo.uidName;
	}

	@Override
	public int compareTo(Object o) {
		// The arguments are reversed so that larger cpu time sorts first.
		return Long.compare(((Wakelock) o).cpuTime, cpuTime);
	}

	/**
	 * Orders by larger value first, where the value is active power (mode 1), idle power (mode 2)
	 * or their sum. The power ratio is not stored.
	 */
	public static class WakelockComparator implements Comparator {
		public int sortMode;

		public WakelockComparator(double powerRatio, int sortMode) {
			this.sortMode = sortMode;
		}

		@Override
		public int compare(Object ol, Object or) {
			Wakelock l = (Wakelock) ol;

			Wakelock r = (Wakelock) or;

			double lv, rv;

			switch (sortMode) {
				case 1:
					rv = r.activePower;
					lv = l.activePower;
					break;
				case 2:
					rv = r.idlePower;
					lv = l.idlePower;
					break;
				default:
					rv = r.idlePower + r.activePower;
					lv = l.idlePower + l.activePower;
					break;
			}

			if (lv > rv) return -1;
			else if (lv < rv) return 1;

			// Reached when the values are equal or either one is NaN. Equal bits are a tie, broken
			// by times. Otherwise the larger bit pattern comes first: 0.0 has bits 0 and -0.0 has
			// Long.MIN_VALUE, so 0.0 comes before -0.0.
			long ll = Double.doubleToLongBits(lv);
			long rl = Double.doubleToLongBits(rv);
			if (ll == rl) {
				// Ties go to the larger wakelock time (mode 2), cpu time (mode 1) or wakelock plus
				// active plus cpu time (other modes).
				switch (sortMode) {
					case 2:
						return Long.compare(r.wakelockTime, l.wakelockTime);
					case 1:
						return Long.compare(r.cpuTime, l.cpuTime);
					default:
						return Long.compare(r.wakelockTime + r.activeTime + r.cpuTime, l.wakelockTime + l.activeTime + l.cpuTime);
				}
			} else if (ll > rl) return -1;
			return 1;
		}

	}

	@Override
	public String toString() {
		// Prints uidInfo, which is null until getDisplayName or the Parcel constructor sets it;
		// cpuTime is labelled as duration.
		return StringUtils.startBuilder("Wakelock [m_uid=").append(uidInfo).append(", m_name=").append(name).append(", m_duration=").append(cpuTime).append("]").toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int arg1) {
		out.writeString(name);
		out.writeLong(cpuTime);
		out.writeLong(activeTime);
		out.writeLong(wakelockTime);
		out.writeInt(rxData);
		out.writeInt(txData);
		out.writeInt(uid);
		out.writeDouble(idlePower);
		out.writeDouble(activePower);
		// Without a UidInfo this writes 0 and two empty strings, which the Parcel constructor
		// treats as absent.
		if (uidInfo != null) {
			out.writeInt(uidInfo.uid);
			out.writeString(uidInfo.uidName);
			out.writeString(uidInfo.uidPackage);
		} else {
			out.writeInt(0);
			out.writeString("");
			out.writeString("");
		}
		out.writeInt(segments.size());
		for (WakelockSample segment : segments) {
			segment.writeToParcel(out, arg1);
		}
	}
}
