/*
 * Stand-in for the platform's battery statistics, com.android.internal.os.BatteryStatsImpl, which
 * android-all lacks: it holds the values its caller sets, answers each method the stats reader
 * looks up with them, and carries them all in its parcel form. Times are in microseconds, as on
 * the platform; the statistics type argument is not told apart.
 */
package com.android.internal.os;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.ArrayMap;
import android.util.SparseArray;

import java.util.Collections;
import java.util.Map;

public class BatteryStatsImpl implements Parcelable {
    public long batteryRealtime;
    public long batteryUptime;
    public long awakeTimeBattery;
    public long awakeTimePlugged;
    public long screenOnTime;
    public long phoneOnTime;
    public long wifiOnTime;
    public long wifiRunningTime;
    public long wifiActiveTime;
    public long bluetoothOnTime;
    public long signalScanningTime;
    public boolean onBattery;
    public int dischargeScreenOn;
    public int dischargeScreenOff;
    public int dischargeScreenOnSinceCharge;
    public int dischargeScreenOffSinceCharge;
    public long[] screenBrightnessTimes = new long[5];
    public long[] signalStrengthTimes = new long[5];
    public ControllerActivity wifiController = new ControllerActivity();
    public final SparseArray<Uid> uids = new SparseArray<>();

    public static final Parcelable.Creator<BatteryStatsImpl> CREATOR = new Parcelable.Creator<BatteryStatsImpl>() {
        public BatteryStatsImpl createFromParcel(Parcel in) {
            return new BatteryStatsImpl(in);
        }

        public BatteryStatsImpl[] newArray(int size) {
            return new BatteryStatsImpl[size];
        }
    };

    public BatteryStatsImpl() {
    }

    public BatteryStatsImpl(Parcel in) {
        long[] times = in.createLongArray();
        batteryRealtime = times[0];
        batteryUptime = times[1];
        awakeTimeBattery = times[2];
        awakeTimePlugged = times[3];
        screenOnTime = times[4];
        phoneOnTime = times[5];
        wifiOnTime = times[6];
        wifiRunningTime = times[7];
        wifiActiveTime = times[8];
        bluetoothOnTime = times[9];
        signalScanningTime = times[10];
        onBattery = in.readBoolean();
        int[] discharge = in.createIntArray();
        dischargeScreenOn = discharge[0];
        dischargeScreenOff = discharge[1];
        dischargeScreenOnSinceCharge = discharge[2];
        dischargeScreenOffSinceCharge = discharge[3];
        screenBrightnessTimes = in.createLongArray();
        signalStrengthTimes = in.createLongArray();
        wifiController.idle = new Timer(in);
        wifiController.rx = new Timer(in);
        wifiController.tx = new Timer[in.readInt()];
        for (int i = 0; i < wifiController.tx.length; i++) {
            wifiController.tx[i] = new Timer(in);
        }
        for (int i = in.readInt(); i > 0; i--) {
            Uid uid = new Uid(in);
            uids.put(uid.uid, uid);
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLongArray(new long[] {batteryRealtime, batteryUptime, awakeTimeBattery, awakeTimePlugged, screenOnTime,
                phoneOnTime, wifiOnTime, wifiRunningTime, wifiActiveTime, bluetoothOnTime, signalScanningTime});
        out.writeBoolean(onBattery);
        out.writeIntArray(new int[] {dischargeScreenOn, dischargeScreenOff, dischargeScreenOnSinceCharge, dischargeScreenOffSinceCharge});
        out.writeLongArray(screenBrightnessTimes);
        out.writeLongArray(signalStrengthTimes);
        wifiController.idle.writeToParcel(out);
        wifiController.rx.writeToParcel(out);
        out.writeInt(wifiController.tx.length);
        for (Timer timer : wifiController.tx) {
            timer.writeToParcel(out);
        }
        out.writeInt(uids.size());
        for (int i = 0; i < uids.size(); i++) {
            uids.valueAt(i).writeToParcel(out);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the stored total whatever curTime is; the platform's version computes the battery
     * time up to curTime.
     */
    public long computeBatteryRealtime(long curTime, int which) {
        return batteryRealtime;
    }

    public long computeBatteryUptime(long curTime, int which) {
        return batteryUptime;
    }

    public long getAwakeTimeBattery() {
        return awakeTimeBattery;
    }

    public long getAwakeTimePlugged() {
        return awakeTimePlugged;
    }

    public int getDischargeAmountScreenOn() {
        return dischargeScreenOn;
    }

    public int getDischargeAmountScreenOff() {
        return dischargeScreenOff;
    }

    public int getDischargeAmountScreenOnSinceCharge() {
        return dischargeScreenOnSinceCharge;
    }

    public int getDischargeAmountScreenOffSinceCharge() {
        return dischargeScreenOffSinceCharge;
    }

    public long getScreenOnTime(long batteryRealtime, int which) {
        return screenOnTime;
    }

    public long getPhoneOnTime(long batteryRealtime, int which) {
        return phoneOnTime;
    }

    public long getWifiOnTime(long batteryRealtime, int which) {
        return wifiOnTime;
    }

    public boolean getIsOnBattery() {
        return onBattery;
    }

    public SparseArray<Uid> getUidStats() {
        return uids;
    }

    public long getScreenBrightnessTime(int bin, long batteryRealtime, int which) {
        return screenBrightnessTimes[bin];
    }

    public long getPhoneSignalStrengthTime(int bin, long batteryRealtime, int which) {
        return signalStrengthTimes[bin];
    }

    public long getPhoneSignalScanningTime(long batteryRealtime, int which) {
        return signalScanningTime;
    }

    public long getGlobalWifiRunningTime(long batteryRealtime, int which) {
        return wifiRunningTime;
    }

    public long getWifiActiveTime(long batteryRealtime, int which) {
        return wifiActiveTime;
    }

    public ControllerActivity getWifiControllerActivity() {
        return wifiController;
    }

    /**
     * The values are set by the caller, so there is nothing to update.
     */
    public void updateCpuTimeLocked(boolean onBattery, boolean onBatteryScreenOff) {
    }

    public long getBluetoothOnTime(long batteryRealtime, int which) {
        return bluetoothOnTime;
    }

    /**
     * A timer or counter: its total time and its count.
     */
    public static class Timer {
        public long totalTime;
        public long count;

        public Timer() {
        }

        Timer(Parcel in) {
            totalTime = in.readLong();
            count = in.readLong();
        }

        /**
         * Returns the stored total whatever elapsedRealtime is, whereas a platform timer that is
         * still running adds the time up to that moment.
         */
        public long getTotalTimeLocked(long elapsedRealtime, int which) {
            return totalTime;
        }

        public long getCountLocked(int which) {
            return count;
        }

        void writeToParcel(Parcel out) {
            out.writeLong(totalTime);
            out.writeLong(count);
        }
    }

    public static class ControllerActivity {
        public Timer idle = new Timer();
        public Timer rx = new Timer();
        public Timer[] tx = {new Timer()};

        public Timer getIdleTimeCounter() {
            return idle;
        }

        public Timer getRxTimeCounter() {
            return rx;
        }

        public Timer[] getTxTimeCounters() {
            return tx;
        }
    }

    public static class Wakelock {
        public Timer partial = new Timer();

        /**
         * Only partial wakelocks, the platform's type 0, are kept.
         */
        public Timer getWakeTime(int type) {
            return type == 0 ? partial : null;
        }
    }

    public static class Uid {
        public int uid;
        public String processName;
        public long wifiRunningTime;
        public long wifiScanTime;
        public long userCpuTimeUs;
        public long systemCpuTimeUs;
        public Timer foregroundActivity = new Timer();
        /**
         * Time at each cpu speed step, by cluster.
         */
        public long[][] timeAtCpuSpeed = {};
        public final ArrayMap<String, Wakelock> wakelocks = new ArrayMap<>();

        public Uid(int uid) {
            this.uid = uid;
        }

        Uid(Parcel in) {
            uid = in.readInt();
            processName = in.readString();
            wifiRunningTime = in.readLong();
            wifiScanTime = in.readLong();
            userCpuTimeUs = in.readLong();
            systemCpuTimeUs = in.readLong();
            foregroundActivity = new Timer(in);
            timeAtCpuSpeed = new long[in.readInt()][];
            for (int i = 0; i < timeAtCpuSpeed.length; i++) {
                timeAtCpuSpeed[i] = in.createLongArray();
            }
            for (int i = in.readInt(); i > 0; i--) {
                Wakelock wakelock = new Wakelock();
                wakelocks.put(in.readString(), wakelock);
                wakelock.partial = new Timer(in);
            }
        }

        void writeToParcel(Parcel out) {
            out.writeInt(uid);
            out.writeString(processName);
            out.writeLong(wifiRunningTime);
            out.writeLong(wifiScanTime);
            out.writeLong(userCpuTimeUs);
            out.writeLong(systemCpuTimeUs);
            foregroundActivity.writeToParcel(out);
            out.writeInt(timeAtCpuSpeed.length);
            for (long[] steps : timeAtCpuSpeed) {
                out.writeLongArray(steps);
            }
            out.writeInt(wakelocks.size());
            for (int i = 0; i < wakelocks.size(); i++) {
                out.writeString(wakelocks.keyAt(i));
                wakelocks.valueAt(i).partial.writeToParcel(out);
            }
        }

        /**
         * The uid stands as the one process it names.
         */
        public Map<String, Uid> getProcessStats() {
            return processName == null ? Collections.emptyMap() : Collections.singletonMap(processName, this);
        }

        public int getUid() {
            return uid;
        }

        public long getWifiRunningTime(long batteryRealtime, int which) {
            return wifiRunningTime;
        }

        /**
         * No sensors are kept.
         */
        public SparseArray<Object> getSensorStats() {
            return new SparseArray<>();
        }

        public ArrayMap<String, Wakelock> getWakelockStats() {
            return wakelocks;
        }

        public long getWifiScanTime(long batteryRealtime, int which) {
            return wifiScanTime;
        }

        public Timer getForegroundActivityTimer() {
            return foregroundActivity;
        }

        public long getTimeAtCpuSpeed(int cluster, int step, int which) {
            return cluster < timeAtCpuSpeed.length && step < timeAtCpuSpeed[cluster].length ? timeAtCpuSpeed[cluster][step] : 0;
        }

        public long getUserCpuTimeUs(int which) {
            return userCpuTimeUs;
        }

        public long getSystemCpuTimeUs(int which) {
            return systemCpuTimeUs;
        }
    }
}
