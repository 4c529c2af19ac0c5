package app.power.stats;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * Resolves hidden battery-stats methods by reflection on whatever object attach receives. Any
 * lookup that fails leaves its field null.
 */
public class BatteryStatsReader {
	public Object statsObject;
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

	public Method wifiControllerActivityMethod;

	public Method computeBatteryRealtimeMethod;
	public Method computeBatteryUptimeMethod;

	public Method mobileTcpBytesReceivedMethod;
	public Method mobileTcpBytesSentMethod;
	public Method totalTcpBytesReceivedMethod;
	public Method totalTcpBytesSentMethod;

	public Method phoneSignalStrengthTimeMethod;
	public Method phoneSignalScanningTimeMethod;

	public Method radioDataUptimeMethod;
	public StatsProvider provider;
	public long cachedValue;

	/**
	 * Looks up the named timer on the wifi controller activity and returns its count for the given
	 * index. Any null step or reflection failure yields 0.
	 */
	public final long readCounter(String methodName, int index) {
		try {
			if (wifiControllerActivityMethod != null) {
				Object wAc = wifiControllerActivityMethod.invoke(statsObject);
				if (wAc != null) {
					Method m = wAc.getClass().getDeclaredMethod(methodName);
					m.setAccessible(true);
					Object timer = m.invoke(wAc);
					if (timer != null) {
						// Array-valued timers are read from their first element only.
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

	/**
	 * Yields 0 when the method was not resolved or the call throws.
	 */
	public long getWifiActiveMs(long cyclesPerSecond, int pids) {
		try {
			if (wifiActiveTimeMethod != null)
				return (long) wifiActiveTimeMethod.invoke(statsObject, cyclesPerSecond, pids);
		} catch (Exception ignored) {
		}
		return 0;
	}

	/**
	 * A null stats object still gets a provider, but no methods are resolved.
	 */
	public void attach(Object stats, Context ctx) {
		statsObject = stats;
		provider = new StatsProvider(ctx);
		if (statsObject == null)
			return;
		Class<?> cls = statsObject.getClass();
		// One failing lookup throws and skips every later assignment in this block, leaving those
		// fields null.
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

			// These byte counters are only resolved below API 19.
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
			// Resolved only from API 23; below that getWifiActiveMs returns 0.
			if (Build.VERSION.SDK_INT >= 23)
				wifiActiveTimeMethod = cls.getDeclaredMethod("getWifiActiveTime", long.class, int.class);

			if (Build.VERSION.SDK_INT >= 24) {
				wifiControllerActivityMethod = cls.getDeclaredMethod("getWifiControllerActivity");
				updateCpuTimeMethod = cls.getDeclaredMethod("updateCpuTimeLocked", boolean.class, boolean.class);

			}
		} catch (Exception ignored) {
		}
		// Looked up outside the main block, so it is resolved even when an earlier lookup failed.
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
