/*
 * Reads the platform's battery statistics through reflection. loadStats pulls a serialized copy
 * from the batterystats service and rebuilds it, attach resolves hidden methods of that object
 * into Method fields, and the getters invoke those methods on it. Every time getter returns 0 when
 * its Method is unresolved or the call throws, so a zero may also mean the data was unavailable.
 * getUidItems walks the per-uid stats with UidStatsAccess, TimerAccess and the PowerProfileAccess
 * built in attach, producing one Wakelock row per uid.
 */
package app.power.stats;

import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.SparseArray;

import app.battery.reflect.PowerProfileAccess;
import app.battery.reflect.TimerAccess;
import app.battery.reflect.UidStatsAccess;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

public class BatteryStatsReader {
	/**
	 * loadStats passes this to attach, which builds the power profile from it.
	 */
	public Context context;
	/**
	 * Usage stats of newer platforms; the statistics loaded here leave it null.
	 */
	public Object usageStats;
	/**
	 * The rebuilt statistics object, or null; it is the target of every reflected call.
	 */
	public Object batteryStats;
	public Method screenOnDischargeMethod;
	public Method screenOffDischargeMethod;
	public Method screenOnDischargeSinceChargeMethod;
	public Method screenOffDischargeSinceChargeMethod;

	public Method screenOnTimeMethod;
	public Method phoneOnTimeMethod;
	public Method wifiOnTimeMethod;
	public Method bluetoothOnTimeMethod;

	public Method uidStatsMethod;
	public Method screenBrightnessTimeMethod;
	public Method globalWifiRunningTimeMethod;
	public Method wifiActiveTimeMethod;
	public Method updateCpuTimeMethod;

	/**
	 * Resolved only on API 24 and above; getControllerCounter returns 0 while it is null.
	 */
	public Method wifiControllerActivityMethod;

	public Method computeBatteryRealtimeMethod;
	public Method computeBatteryUptimeMethod;

	public Method mobileTcpBytesReceivedMethod;
	public Method mobileTcpBytesSentMethod;
	public Method totalTcpBytesReceivedMethod;
	public Method totalTcpBytesSentMethod;

	public Method phoneSignalStrengthTimeMethod;
	public Method phoneSignalScanningTimeMethod;

	/**
	 * Holds either the no-argument getRadioDataUptime or the (long, int) getMobileRadioActiveTime,
	 * so the arguments a call needs depend on which one resolved.
	 */
	public Method radioDataUptimeMethod;
	public PowerProfileAccess powerProfile;
	public long wifiIdleTimeBase;

	/**
	 * Loads and attaches the platform's statistics. The second argument is not used.
	 */
	public BatteryStatsReader(Context context, long unused) {
		// The context must be set before loadStats runs, because attach builds the power profile
		// from it.
		this.context = context;
		loadStats();
	}

	/**
	 * Rebuilds the statistics from the bytes of the batterystats service's getStatistics through
	 * BatteryStatsImpl's CREATOR and attaches them; any failure attaches null.
	 */
	public void loadStats() {
		Object stats = null;
		try {
			// ServiceManager is not public API, so both the class and its getService method are
			// reached by reflection.
			IBinder binder = (IBinder) Class.forName("android.os.ServiceManager").getMethod("getService", String.class).invoke(null, "batterystats");
			Object service = Class.forName("com.android.internal.app.IBatteryStats$Stub").getMethod("asInterface", IBinder.class).invoke(null, binder);
			byte[] data = (byte[]) service.getClass().getMethod("getStatistics").invoke(service);
			Parcel parcel = Parcel.obtain();
			// unmarshall leaves the read position at the end of the data; rewinding to 0 lets
			// CREATOR read from the first byte.
			parcel.unmarshall(data, 0, data.length);
			parcel.setDataPosition(0);
			Parcelable.Creator<?> creator = (Parcelable.Creator<?>) Class.forName("com.android.internal.os.BatteryStatsImpl").getField("CREATOR").get(null);
			stats = creator.createFromParcel(parcel);
			parcel.recycle();
		} catch (Exception ignored) {
		}
		attach(stats, context);
	}

	/**
	 * Invokes the named accessor on the wifi controller activity, takes element 0 when it returns
	 * an array, then calls getCountLocked(index) on that counter. Returns 0 when the method is
	 * unresolved, any step yields null, or reflection throws.
	 */
	public final long getControllerCounter(String methodName, int index) {
		try {
			if (wifiControllerActivityMethod != null) {
				Object wAc = wifiControllerActivityMethod.invoke(batteryStats);
				if (wAc != null) {
					Method m = wAc.getClass().getDeclaredMethod(methodName);
					m.setAccessible(true);
					Object timer = m.invoke(wAc);
					if (timer != null) {
						if (timer instanceof Object[]) {
							timer = ((Object[]) timer)[0];
						}
						Method m2 = timer.getClass().getDeclaredMethod("getCountLocked", int.class);
						m2.setAccessible(true);
						long value = (long) m2.invoke(timer, index);
						return value;
					}
				}
			}
		} catch (Exception ex) {
		}
		return 0;
	}

	public long getWifiActiveMs(long batteryRealtime, int which) {
		return readTime(wifiActiveTimeMethod, batteryRealtime, which);
	}

	/**
	 * Arguments are boxed through the varargs array, and reflection unboxes them to the declared
	 * long and int parameters. Returns 0 when the method is null or the call throws.
	 */
	private long readTime(Method method, Object... args) {
		try {
			if (method != null)
				return (long) method.invoke(batteryStats, args);
		} catch (Exception ignored) {
		}
		return 0;
	}

	public long computeBatteryRealtime(long curTime, int which) {
		return readTime(computeBatteryRealtimeMethod, curTime, which);
	}

	public long computeBatteryUptime(long curTime, int which) {
		return readTime(computeBatteryUptimeMethod, curTime, which);
	}

	public long getScreenOnTime(long batteryRealtime, int which) {
		return readTime(screenOnTimeMethod, batteryRealtime, which);
	}

	public long getPhoneOnTime(long batteryRealtime, int which) {
		return readTime(phoneOnTimeMethod, batteryRealtime, which);
	}

	public long getWifiOnTime(long batteryRealtime, int which) {
		return readTime(wifiOnTimeMethod, batteryRealtime, which);
	}

	public long getWifiRunningTime(long batteryRealtime, int which) {
		return readTime(globalWifiRunningTimeMethod, batteryRealtime, which);
	}

	public long getBluetoothOnTime(long batteryRealtime, int which) {
		return readTime(bluetoothOnTimeMethod, batteryRealtime, which);
	}

	/**
	 * The bin goes first, matching the (int, long, int) signature resolved in attach.
	 */
	public long getScreenBrightnessTime(int bin, long batteryRealtime, int which) {
		return readTime(screenBrightnessTimeMethod, bin, batteryRealtime, which);
	}

	public long getPhoneSignalStrengthTime(int bin, long batteryRealtime, int which) {
		return readTime(phoneSignalStrengthTimeMethod, bin, batteryRealtime, which);
	}

	/**
	 * One row per uid, in milliseconds: cpu time, cpu power over each cluster's speed steps as
	 * active power, partial wakelock time, foreground activity time, and wifi running and scan
	 * power as idle power; named after the uid's first process. The second argument is not used.
	 * Any failure yields the rows read so far.
	 */
	public ArrayList<Wakelock> getUidItems(Context ctx, int unused, int which) {
		ArrayList<Wakelock> items = new ArrayList<>();
		try {
			// If uidStatsMethod is null this throws, and the catch returns an empty list.
			SparseArray<?> uids = (SparseArray<?>) uidStatsMethod.invoke(batteryStats);
			// elapsedRealtime is in milliseconds; multiplying by 1000 gives the microsecond time
			// base passed to computeBatteryRealtime.
			long batteryRealtime = computeBatteryRealtime(SystemClock.elapsedRealtime() * 1000, which);
			// Without getNumCpuClusters, the CPU is treated as one cluster.
			int clusters = powerProfile.getNumCpuClusters != null ? (Integer) powerProfile.getNumCpuClusters.invoke(powerProfile.powerProfile) : 1;
			UidStatsAccess uid = new UidStatsAccess();
			TimerAccess timer = new TimerAccess();
			for (int i = 0; i < uids.size(); i++) {
				// One UidStatsAccess and one TimerAccess are rebound for each uid and timer
				// instead of being recreated.
				uid.bind(uids.valueAt(i));
				Wakelock item = new Wakelock(uids.keyAt(i), null, 0, 0, 0, 0);
				Map<?, ?> processes = (Map<?, ?>) uid.uidGetProcessStats.invoke(uid.uid);
				// The name comes from the first key in the map's iteration order; the name stays
				// null when the map is empty.
				if (!processes.isEmpty())
					item.name = (String) processes.keySet().iterator().next();
				// User plus system time in microseconds, divided by 1000: for example 1,500,000
				// plus 500,000 gives 2000 ms.
				item.cpuTime = ((Long) uid.uidGetUserCpuTimeUs.invoke(uid.uid, which) + (Long) uid.uidGetSystemCpuTimeUs.invoke(uid.uid, which)) / 1000;
				for (int cluster = 0; cluster < clusters; cluster++) {
					for (int step = 0; step < powerProfile.getNumSpeedSteps(cluster); step++) {
						// Integer division by 1000 drops the remainder before the multiply. For
						// example, a time of 250,000 at a step whose average power is 100 gives
						// 250 times 100, divided by 1000.0, which is 25.0.
						item.activePower += uid.getTimeAtCpuSpeed(cluster, step, which) / 1000 * powerProfile.getAveragePowerForCpu(cluster, step) / 1000.0;
					}
				}
				for (Object wakelock : ((Map<?, ?>) uid.uidGetWakelockStats.invoke(uid.uid)).values()) {
					// Timer of the partial wakelocks, the platform's wake type 0
					timer.bind(wakelock.getClass().getMethod("getWakeTime", int.class).invoke(wakelock, 0));
					// Partial wakelock timer totals are summed over every wakelock of the uid,
					// each divided by 1000.
					item.wakelockTime += timer.getTotalTime(batteryRealtime, which) / 1000;
				}
				timer.bind(uid.uidGetForegroundActivityTimer.invoke(uid.uid));
				item.activeTime = timer.getTotalTime(batteryRealtime, which) / 1000;
				long wifiRunning = (Long) uid.uidGetWifiRunningTime.invoke(uid.uid, batteryRealtime, which) / 1000;
				long wifiScan = (Long) uid.uidGetWifiScanTime.invoke(uid.uid, batteryRealtime, which) / 1000;
				// For example, 2000 running with wifi.on at 10 and 100 scanning with wifi.scan at
				// 50 gives (20,000 + 5,000) / 1000.0, which is 25.0.
				item.idlePower = (wifiRunning * powerProfile.getAveragePower("wifi.on") + wifiScan * powerProfile.getAveragePower("wifi.scan")) / 1000.0;
				items.add(item);
			}
		} catch (Exception ignored) {
		}
		return items;
	}

	/**
	 * A null stats object still gets a power profile, but no methods are resolved.
	 */
	public void attach(Object stats, Context ctx) {
		batteryStats = stats;
		// The profile is built before the null check, so getUidItems still has one when the stats
		// failed to load.
		powerProfile = new PowerProfileAccess(ctx);
		if (batteryStats == null)
			return;
		Class<?> cls = batteryStats.getClass();
		// Lookups run in order inside one try, so fields resolved before a failure keep their
		// values and every later field in the block stays null.
		try {
			computeBatteryRealtimeMethod = cls.getDeclaredMethod("computeBatteryRealtime", long.class, int.class);
			computeBatteryUptimeMethod = cls.getDeclaredMethod("computeBatteryUptime", long.class, int.class);

			// Only probed; a missing method stops the remaining lookups
			cls.getDeclaredMethod("getAwakeTimeBattery");
			cls.getDeclaredMethod("getAwakeTimePlugged");

			// Discharge
			screenOnDischargeMethod = cls.getDeclaredMethod("getDischargeAmountScreenOn");
			screenOffDischargeMethod = cls.getDeclaredMethod("getDischargeAmountScreenOff");
			screenOnDischargeSinceChargeMethod = cls.getDeclaredMethod("getDischargeAmountScreenOnSinceCharge");
			screenOffDischargeSinceChargeMethod = cls.getDeclaredMethod("getDischargeAmountScreenOffSinceCharge");

			// Screen/phone/wifi
			screenOnTimeMethod = cls.getDeclaredMethod("getScreenOnTime", long.class, int.class);
			phoneOnTimeMethod = cls.getDeclaredMethod("getPhoneOnTime", long.class, int.class);
			wifiOnTimeMethod = cls.getDeclaredMethod("getWifiOnTime", long.class, int.class);

			cls.getDeclaredMethod("getIsOnBattery");
			uidStatsMethod = cls.getDeclaredMethod("getUidStats");

			// Screen brightness
			screenBrightnessTimeMethod = cls.getDeclaredMethod("getScreenBrightnessTime", int.class, long.class, int.class);

			// TCP byte counters are looked up only below API 19.
			if (Build.VERSION.SDK_INT < 19) {
				mobileTcpBytesReceivedMethod = cls.getDeclaredMethod("getMobileTcpBytesReceived", int.class);
				mobileTcpBytesSentMethod = cls.getDeclaredMethod("getMobileTcpBytesSent", int.class);
				totalTcpBytesReceivedMethod = cls.getDeclaredMethod("getTotalTcpBytesReceived", int.class);
				totalTcpBytesSentMethod = cls.getDeclaredMethod("getTotalTcpBytesSent", int.class);
			}


			// Signal strength
			phoneSignalStrengthTimeMethod = cls.getDeclaredMethod("getPhoneSignalStrengthTime", int.class, long.class, int.class);
			phoneSignalScanningTimeMethod = cls.getDeclaredMethod("getPhoneSignalScanningTime", long.class, int.class);

			// Mobile Radio
			try {
				radioDataUptimeMethod = cls.getDeclaredMethod("getRadioDataUptime");
			} catch (NoSuchMethodException e1) {
				try {
					radioDataUptimeMethod = cls.getDeclaredMethod("getMobileRadioActiveTime", long.class, int.class);
				} catch (NoSuchMethodException e2) {
				}
			}

			// Wifi
			globalWifiRunningTimeMethod = cls.getDeclaredMethod("getGlobalWifiRunningTime", long.class, int.class);
			if (Build.VERSION.SDK_INT >= 23)
				wifiActiveTimeMethod = cls.getDeclaredMethod("getWifiActiveTime", long.class, int.class);

			if (Build.VERSION.SDK_INT >= 24) {
				wifiControllerActivityMethod = cls.getDeclaredMethod("getWifiControllerActivity");
				updateCpuTimeMethod = cls.getDeclaredMethod("updateCpuTimeLocked", boolean.class, boolean.class);

			}
		} catch (Exception ignored) {
		}
		// Resolved outside the main try, so Bluetooth is still attempted after an earlier lookup
		// failed; it falls back to getBluetoothScanTime, which has the same parameters.
		try {
			bluetoothOnTimeMethod = cls.getDeclaredMethod("getBluetoothOnTime", long.class, int.class);
		} catch (Exception ignored) {
			try {
				bluetoothOnTimeMethod = cls.getDeclaredMethod("getBluetoothScanTime", long.class, int.class);
			} catch (Exception ignored2) {
			}
		}
	}

}
