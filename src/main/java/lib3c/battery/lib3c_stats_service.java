/*
 * Bound service that answers requests from another component with a battery usage snapshot, sent
 * over Android Messenger IPC. onBind wraps a StatsHandler in a Messenger. A message with what 1
 * carries the mode and statistics period in arg1 and the battery capacity in arg2. The handler
 * reads counters through BatteryStatsReader and estimates power for the screen, Bluetooth, idle,
 * voice, cell standby, Wi-Fi and per-uid items. It merges, sorts and filters those into a
 * PowerSnapshot, then parcels it and streams it to msg.replyTo as a size message (what 2), 1 KB
 * chunks (what 3), or a failure message (what 4).
 */
package lib3c.battery;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import ccc71.at.system.R;

import app.battery.reflect.PowerProfileAccess;
import app.power.PowerEntry;
import app.power.PowerSnapshot;
import app.power.stats.BatteryStatsReader;
import app.power.stats.StatsVersion;
import app.power.stats.Wakelock;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

@SuppressLint("Registered")
public class lib3c_stats_service extends Service {
    /**
     * Log tag shared by loadDrawable and the handler's reply-size trace.
     */
    private static final String TAG = "3c.stats";

    /**
     * With mode 0 none of the mode tests in the entry filter apply, so every listed item reaches
     * the final size check.
     */
    public static final int DEFAULT_MODE = 0;

    /**
     * Created lazily by onBind and set back to null by onUnbind, so a later bind gets a new
     * Messenger and handler.
     */
    public Messenger messenger = null;

    /**
     * On Lollipop and later it tries Context.getDrawable first and falls back to
     * Resources.getDrawable when that returns null; older releases use Resources directly. Any
     * exception is swallowed and the method returns null, so callers must tolerate a missing
     * drawable.
     */
    public static Drawable loadDrawable(Context context, int resId) {
        Drawable drawable = null;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable = context.getDrawable(resId);
                if (drawable == null) {
                    Log.e(TAG, "Cannot get mipmap from resource " + resId);
                    drawable = context.getResources().getDrawable(resId);
                }
            } else {
                drawable = context.getResources().getDrawable(resId);
            }
        } catch (Exception e) {
            // Ignore
        }

        return drawable;
    }

    /**
     * Handles one request kind (what 1) and ignores all other message codes; the bound service
     * doubles as the Context for resources, system services and the package manager.
     */
    public static class StatsHandler extends Handler {
        public lib3c_stats_service service = null;

        public StatsHandler(lib3c_stats_service _service) {
            // Bound to the main looper, so every request is computed and replied to on the main
            // thread, one at a time.
            super(Looper.getMainLooper());
            service = _service;
        }

        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == 1) {
                // arg1 packs two values: the low byte is the mode and the bits above it are the
                // statistics period. For example, arg1 0x0102 gives mode 2 and which 1.
                int mode = msg.arg1 & 0xFF;
                int which = msg.arg1 >> 8;
                // Capacity is used only to turn the discharge amount into a level for the power
                // ratio; zero or negative makes that level non-positive and triggers the fallback
                // ratio.
                int batteryCapacity = msg.arg2;
                final Context context = service;

                PowerSnapshot stats = new PowerSnapshot();

                BatteryStatsReader helper = new BatteryStatsReader(context, -1);

                // Discharge amount while screen on and off, read through reflection
                int dischargeOn;
                int dischargeOff;
                // The since-charged period and every other period read screen-on and screen-off
                // discharge through different reflected methods. Each value falls back to 0 when
                // its method is absent or the invocation throws.
                if (which == StatsVersion.SINCE_CHARGED) {
                    Method onMethod = helper.screenOnDischargeSinceChargeMethod;
                    if (onMethod != null) {
                        try {
                            dischargeOn = (Integer) onMethod.invoke(helper.batteryStats);
                        } catch (Exception e) {
                            dischargeOn = 0;
                        }
                    } else {
                        dischargeOn = 0;
                    }
                    Method offMethod = helper.screenOffDischargeSinceChargeMethod;
                    if (offMethod != null) {
                        try {
                            dischargeOff = (Integer) offMethod.invoke(helper.batteryStats);
                        } catch (Exception e) {
                            dischargeOff = 0;
                        }
                    } else {
                        dischargeOff = 0;
                    }
                } else {
                    Method onMethod = helper.screenOnDischargeMethod;
                    if (onMethod != null) {
                        try {
                            dischargeOn = (Integer) onMethod.invoke(helper.batteryStats);
                        } catch (Exception e) {
                            dischargeOn = 0;
                        }
                    } else {
                        dischargeOn = 0;
                    }
                    Method offMethod = helper.screenOffDischargeMethod;
                    if (offMethod != null) {
                        try {
                            dischargeOff = (Integer) offMethod.invoke(helper.batteryStats);
                        } catch (Exception e) {
                            dischargeOff = 0;
                        }
                    } else {
                        dischargeOff = 0;
                    }
                }

                // Total discharge is the screen-on plus screen-off share for the chosen period.
                stats.dischargeAmount = dischargeOn + dischargeOff;
                // elapsedRealtime is in milliseconds; multiplying by 1000 gives microseconds, the
                // unit passed to every reader query below.
                stats.rawRealtime = SystemClock.elapsedRealtime() * 1000;
                stats.batteryRealtime = helper.computeBatteryRealtime(stats.rawRealtime, which);
                // Battery realtime keeps the reader's raw unit because later time queries take it
                // as input, while uptime and the time fields below are each divided by 1000 once
                // for storage.
                stats.batteryUptime = helper.computeBatteryUptime(stats.rawRealtime, which) / 1000;
 
                stats.screenOnTime = helper.getScreenOnTime(stats.batteryRealtime, which) / 1000;
                stats.wifiRunningTime = helper.getWifiRunningTime(stats.batteryRealtime, which) / 1000;
                stats.wifiOnTime = helper.getWifiOnTime(stats.batteryRealtime, which) / 1000;
                stats.idleTimeCounter = helper.getControllerCounter("getIdleTimeCounter", which) / 1000;
 
                stats.rxTimeCounter = helper.getControllerCounter("getRxTimeCounter", which) / 1000;
                // The three controller counters are stored here scaled by 1000 and are read again
                // unscaled in the Wi-Fi estimate further down.
                stats.txTimeCounter = helper.getControllerCounter("getTxTimeCounters", which) / 1000;
                
                // Use the Wi-Fi on time when the running time is not plausible
                if ((stats.wifiRunningTime / 1000 ) >= (stats.batteryRealtime / 1000000))
                    stats.wifiRunningTime = stats.wifiOnTime;
                
                // Bluetooth on-time is stored scaled by 1000 and queried again, unscaled first,
                // for the Bluetooth power estimate.
                stats.bluetoothOnTime = helper.getBluetoothOnTime(stats.batteryRealtime, which) / 1000;

                // Screen power: per brightness bin, the rest at screen-on power
                double screenPower;
                // When the reader has usageStats, this and every other component estimate in the
                // handler is left at 0; estimates are only computed from the power profile.
                if (helper.usageStats != null) {
                    screenPower = 0.0;
                } else {
                    double screenOnPower = 0.0;
                    if (helper.powerProfile != null) {
                        long remainingTime = helper.getScreenOnTime(stats.batteryRealtime, which) / 1000;
                        double p = helper.powerProfile.getAveragePower("screen.full");
                        double binPower = 0.0;
                        // Bin i is charged at (i+1)/5 of screen.full, so with screen.full 300, bin
                        // 2 costs 180 per unit of time. remainingTime starts at the total screen-on
                        // time and loses each bin's time, so whatever remains is charged at
                        // screen.on.
                        int bins = 5;
                        // For example, with screen.full 300 and 10 units in bin 4, that bin adds 5
                        // * 300 / 5 * 10 = 3000 to binPower.
                        for (int i = 0; i < bins; i++) {
                            double n = i + 1.0f;
                            long binTime = helper.getScreenBrightnessTime(i, stats.batteryRealtime, which) / 1000;
                            remainingTime -= binTime;
                            binPower = n * p / 5.0 * binTime + binPower;
                        }
                        p = helper.powerProfile.getAveragePower("screen.on");
                        // Time not covered by any brightness bin is charged at screen.on. A
                        // negative remainder, if the bins ever exceed the total, would reduce the
                        // sum.
                        screenOnPower = p * remainingTime + binPower;
                    }
                    // Without a power profile screenOnPower stays 0, so screen power is 0 rather
                    // than an error.
                    screenPower = screenOnPower / 1000.0;
                }
                stats.screenPower = screenPower;

                double bluetoothPower;
                // Bluetooth power is bluetooth.on times the on-time scaled by 1000, divided by
                // 1000 again; it is 0 without a profile or when usageStats is present.
                if (helper.usageStats == null) {
                    long bluetoothTime = helper.getBluetoothOnTime(stats.batteryRealtime, which) / 1000;
                    if (helper.powerProfile != null) {
                        double bluetoothOnPower = helper.powerProfile.getAveragePower("bluetooth.on") * bluetoothTime;
                        bluetoothPower = bluetoothOnPower / 1000.0d;
                    } else {
                        bluetoothPower = 0.0d;
                    }
                } else {
                    bluetoothPower = 0.0d;
                }
                stats.bluetoothPower = bluetoothPower;

                // Each component is added only when it is not NaN, so one undefined estimate does
                // not turn the whole total into NaN.
                double totalPower = 0.0;
                if (!Double.isNaN(screenPower)) {
                    totalPower += screenPower;
                }
                if (!Double.isNaN(bluetoothPower)) {
                    totalPower += bluetoothPower;
                }
 
                TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                // Only devices whose phone type is not PHONE_TYPE_NONE get the voice and cell
                // standby items and the "phone idle" label instead of "device idle".
                boolean hasTelephony = telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

                // Idle power over the screen-off time
                double idlePower;
                if (helper.usageStats == null) {
                    // Idle time is battery realtime minus screen-on time, scaled by 1000, and it
                    // is charged at cpu.idle with a further division by 1000.
                    long idleTime = (stats.batteryRealtime - helper.getScreenOnTime(stats.batteryRealtime, which)) / 1000;
                    if (helper.powerProfile != null) {
                        idlePower = helper.powerProfile.getAveragePower("cpu.idle") * idleTime / 1000.0;
                    } else {
                        idlePower = 0.0;
                    }
                } else {
                    idlePower = 0.0;
                }
                // The idle item's time is the same screen-off span, recomputed here so it is 0
                // whenever usageStats is present, even though idlePower may still be computed.
                long time = helper.usageStats != null ? 0 : (stats.batteryRealtime - helper.getScreenOnTime(stats.batteryRealtime, which)) / 1000;
                String idleLabel = hasTelephony ? context.getString(R.string.text_phone_idle) : context.getString(R.string.text_device_idle);
                // The idle, voice and standby items use uids -1, -2 and -3. The merge loop below
                // matches on uid first, so an app item folds into one of them only if its uid or
                // name equals theirs.
                Wakelock idleItem = new Wakelock(-1, idleLabel, time, 0, 0, 0);
                idleItem.idlePower = idlePower;

                ArrayList<Wakelock> list = new ArrayList<>();
                // The idle item goes in first, so it is the first candidate the merge loop checks.
                list.add(idleItem);

                Wakelock phoneItem = null;
                Wakelock radioItem = null;
                if (hasTelephony) {
                    double phonePower;
                    if (helper.usageStats == null) {
                        // This first reading of phone on-time, scaled by 1000, is only used for
                        // radio.active power. The next line rereads it unscaled and the item
                        // constructor receives it divided by 1000.
                        time = helper.getPhoneOnTime(stats.batteryRealtime, which) / 1000;
                        if (helper.powerProfile != null) {
                            phonePower = helper.powerProfile.getAveragePower("radio.active") * time / 1000.0;
                        } else {
                            phonePower = 0.0;
                        }
                    } else {
                        phonePower = 0.0;
                    }
                    time = helper.getPhoneOnTime(stats.batteryRealtime, which);
                    phoneItem = new Wakelock(-2, context.getString(R.string.text_voice_calls), 0, time / 1000, 0, 0);
                    phoneItem.activePower = phonePower;
                    list.add(phoneItem);

                    // Cell standby power: signal strength bins plus scanning
                    double standbyPower;
                    // Standby power needs the power profile and no usageStats; otherwise it is 0.
                    if (helper.usageStats != null || helper.powerProfile == null) {
                        standbyPower = 0.0;
                    } else {
                        double signalPower = 0.0;
                        for (int i = 0; i < 5; i++) {
                            // Each signal-strength bin's time is divided by 1000 twice and charged
                            // at the radio.on level for that bin index, 0 to 4.
                            double time2 = (helper.getPhoneSignalStrengthTime(i, stats.batteryRealtime, which) / 1000) / 1000.0f;
                            signalPower = helper.powerProfile.getAveragePowerWithLevel("radio.on", i) * time2 + signalPower;
                        }
                        long scan;
                        if (helper.usageStats == null) {
                            try {
                                // If the reflected scanning method is missing, invoking it throws,
                                // and the catch sets scan to 0 rather than failing the request.
                                scan = (Long) helper.phoneSignalScanningTimeMethod.invoke(helper.batteryStats, stats.batteryRealtime, which);
                            } catch (Exception e) {
                                scan = 0;
                            }
                        } else {
                            scan = 0;
                        }
                        double scanTime = (scan / 1000) / 1000.0F;
 
                        // Standby power is scanning time at radio.scanning plus the summed
                        // per-level signal power.
                        standbyPower = helper.powerProfile.getAveragePower("radio.scanning") * scanTime + signalPower;
                    }
                    // The standby item's time is the sum of the five signal-strength bins, each
                    // scaled by 1000; it stays 0 when usageStats is present.
                    time = 0;
                    if (helper.usageStats == null) {
                        for (int i = 0; i < 5; i++) {
                            time = helper.getPhoneSignalStrengthTime(i, stats.batteryRealtime, which) / 1000 + time;
                        }
                    }
                    radioItem = new Wakelock(-3, context.getString(R.string.text_cell_standby), time, 0, 0, 0);
                    radioItem.idlePower = standbyPower;
                    list.add(radioItem);
                }

                // Per-uid items from the reader are renamed to a package-like key and merged into
                // the list.
                ArrayList<Wakelock> appList = helper.getUidItems(context, 0, which);
                for (int i = 0; i < appList.size(); i++) {
                    Wakelock appItem = appList.get(i);
                    // The display name starts the search for a key; a non-empty uidPackage from
                    // uidInfo takes precedence over it.
                    String appPackage = appItem.getDisplayName(context);
                    String appLabel = appPackage;

                    if (appItem.uidInfo != null)
                        appLabel = appItem.uidInfo.uidPackage;

                    if (appLabel != null && appLabel.length() != 0)
                        appPackage = appLabel;

                    // A name that is null, just the uid number, or the literal "UID" carries no
                    // package, so the item's own name is used instead.
                    if (appPackage == null || appPackage.equals(String.valueOf(appItem.uid)) || appPackage.equals("UID"))
                        appPackage = appItem.name;

                    if (appPackage != null) {
                        // Anything from the first '/' on is cut off, so "com.example/.Svc" becomes
                        // "com.example". A null name becomes "unknown-uid-" plus the uid, which
                        // keeps the later name comparison from meeting null.
                        int slashIndex = appPackage.indexOf('/');
                        if (slashIndex != -1)
                            appPackage = appPackage.substring(0, slashIndex);
                    } else {
                        appPackage = "unknown-uid-" + appItem.uid;
                    }
                    // The merge check and the package lookup below both depend on this rewritten
                    // name.
                    appItem.name = appPackage;

                    // Merge into an existing entry with the same uid or name
                    for (int j = 0; j < list.size(); j++) {
                        // An entry matches when the uid is equal or, for different uids, the names
                        // are equal. Only the first match receives the counters, and the app item
                        // is then dropped.
                        Wakelock listItem = list.get(j);
                        if (appItem.uid != listItem.uid) {
                            String s1 = appItem.name;
                            String s2 = listItem.name;
                            if (!s1.equals(s2))
                                continue;
                        }
                        listItem.rxData += appItem.rxData;
                        listItem.cpuTime += appItem.cpuTime;
                        listItem.activeTime += appItem.activeTime;
                        listItem.wakelockTime += appItem.wakelockTime;
                        listItem.activePower += appItem.activePower;
                        listItem.idlePower += appItem.idlePower;
                        listItem.txData += appItem.txData;
                        appItem = null;
                        break;
                    }
                    // Items with no matching entry are appended, so each uid or name appears at
                    // most once among the app items.
                    if (appItem != null)
                        list.add(appItem);
                }

                double wifiPower;
                if (helper.usageStats == null) {
                    time = helper.getWifiOnTime(stats.batteryRealtime, which) / 1000;
                    long wifiRunningTime = helper.getWifiRunningTime(stats.batteryRealtime, which) / 1000;
                    Method idleMethod = helper.wifiActiveTimeMethod;
                    long scan;
                    if (idleMethod != null) {
                        try {
                            scan = (Long) idleMethod.invoke(helper.batteryStats, stats.batteryRealtime, which);
                        } catch (Exception e) {
                            scan = 0;
                        }
                    } else {
                        scan = 0;
                    }
                    // Idle elapsed time is the reflected Wi-Fi time scaled by 1000, minus the
                    // reader's wifiIdleTimeBase; it may come out zero or negative.
                    long idleElapsedTime = scan / 1000 - helper.wifiIdleTimeBase;
                    long txTime = wifiRunningTime;
                    if (txTime > time)
                        txTime -= time;
                    // Transmit time is running time minus on-time when larger, then minus the idle
                    // span only when that span is positive and smaller. For example, running 5000
                    // and on 2000 give 3000, and an idle span of 1000 then leaves 2000.
                    txTime = txTime > idleElapsedTime && idleElapsedTime > 0 ? txTime - idleElapsedTime : txTime;

                    if (helper.powerProfile != null) {
                        double wifiOnPower = helper.powerProfile.getAveragePower("wifi.on");
                        double wifiActivePower = helper.powerProfile.getAveragePower("wifi.active");
                        // A profile value of 0 is replaced by a fixed default, 20 for wifi.on and
                        // 100 for wifi.active, before the estimate uses it.
                        if (wifiOnPower == 0.0)
                            wifiOnPower = 20.0;
                        if (wifiActivePower == 0.0)
                            wifiActivePower = 100.0;
                        // Transmit time is charged at wifi.on over 1000, and on-time at
                        // wifi.active over 3600 on the following lines.
                        double power = txTime * wifiOnPower / 1000.0;
                        if (wifiOnPower == 0.0)
                            power += helper.powerProfile.getAveragePower("wifi.controller.idle") * idleElapsedTime / 3600.0;
                        power = time * wifiActivePower / 3600.0 + power;
                        if (wifiActivePower == 0.0)
                            power = (helper.powerProfile.getAveragePower("wifi.controller.rx") + helper.powerProfile.getAveragePower("wifi.controller.tx")) * time / 7200.0 + power;
                        long idleCounter = helper.getControllerCounter("getIdleTimeCounter", which);
                        long rxCounter = helper.getControllerCounter("getRxTimeCounter", which);
                        long txCounter = helper.getControllerCounter("getTxTimeCounters", which);
                        double idleCost = helper.powerProfile.getAveragePower("wifi.controller.idle");
                        double rxCost = helper.powerProfile.getAveragePower("wifi.controller.rx");
                        double txCost = helper.powerProfile.getAveragePower("wifi.controller.tx");
                        // The controller idle, rx and tx counters, read unscaled, are each charged
                        // at their controller cost over 1000 and added to the time-based estimate.
                        wifiPower = txCost * txCounter / 1000.0 + (rxCost * rxCounter / 1000.0 + (idleCost * idleCounter / 1000.0 + power));
                    } else {
                        wifiPower = 0;
                    }
                } else {
                    wifiPower = 0;
                }
                stats.wifiPower = wifiPower;
                if (!Double.isNaN(wifiPower)) {
                    totalPower += stats.wifiPower;
                }
                // The list does not change after this point, so this count bounds both the total
                // loop and the entry loop.
                int count = list.size();
                for (int i = 0; i < count; i++) {
                    if (!Double.isNaN(list.get(i).activePower))
                        totalPower += list.get(i).activePower;
                    if (!Double.isNaN(list.get(i).idlePower))
                        totalPower += list.get(i).idlePower;
                }
                double scaledTotalPower = totalPower / 1000.0d;
                // Integer arithmetic: dischargeAmount 12 and batteryCapacity 3000 give 360, and
                // any remainder is dropped.
                long dischargeLevel = stats.dischargeAmount * batteryCapacity / 100;
                // The division is done in double arithmetic, so a zero level gives infinity or NaN
                // instead of throwing. That value is replaced on the next lines whenever the level
                // is zero or negative.
                stats.powerRatio = scaledTotalPower / dischargeLevel;
                if (dischargeLevel <= 0)
                    stats.powerRatio = Math.abs((float) scaledTotalPower);
                stats.totalPower = scaledTotalPower;
                // The comparator receives the ratio and mode, so the ordering depends on both.
                Collections.sort(list, new Wakelock.WakelockComparator(stats.powerRatio, mode));
                
                for (int i = 0; i < count; i++) {
                    Wakelock powerItem = list.get(i);
                    // Mode 1 keeps items with at least 1000 CPU time and mode 2 items with at
                    // least 1000 wakelock time. Mode 3 keeps items whose wakelock plus active time
                    // reaches 1000, or whose power divided by the ratio is not below 1000. Any
                    // other mode keeps everything.
                    if ((mode != 2 || powerItem.wakelockTime >= 1000) && (mode != 1 || powerItem.cpuTime >= 1000)
                            && (mode != 3 || powerItem.wakelockTime + powerItem.activeTime >= 1000 || !((powerItem.activePower + powerItem.idlePower) / stats.powerRatio < 1000.0d))) {
                        PowerEntry usageEntry = new PowerEntry();
                        usageEntry.item = powerItem;
 
                        // The three built-in items are recognised by identity, not by uid, and get
                        // fixed icons; all other items are looked up as installed packages.
                        if (powerItem == radioItem) {
                            usageEntry.iconRes = R.drawable.ic_settings_cell_standby;
                            loadDrawable(context, R.drawable.ic_settings_cell_standby);
                        } else if (powerItem == idleItem) {
                            usageEntry.iconRes = R.drawable.ic_settings_phone_idle;
                            loadDrawable(context, R.drawable.ic_settings_phone_idle);
                        } else if (powerItem == phoneItem) {
                            usageEntry.iconRes = R.drawable.ic_settings_voice_calls;
                            loadDrawable(context, R.drawable.ic_settings_voice_calls);
                        } else  {
                            PackageManager pm = context.getPackageManager();
                            try {
                                // Try package
                                ApplicationInfo appInfo = pm.getApplicationInfo(powerItem.name, 0);
                                powerItem.name = pm.getApplicationLabel(appInfo).toString();
                                usageEntry.packageName = appInfo.packageName;
                                // Get icon
                                pm.getApplicationIcon(appInfo);
                            } catch (PackageManager.NameNotFoundException e) {
                                // Kernel
                                usageEntry.iconRes = R.drawable.kernel_active;
                                loadDrawable(context, R.drawable.kernel_active);
                                
                                usageEntry.packageName = null;
                            }
                        }
                        Wakelock entryItem = usageEntry.item;
                        // Both values are truncated to whole units, so combined power below 1000
                        // counts as 0. An entry is listed only when its power or its time is still
                        // positive.
                        long entryPower = (long) ((entryItem.activePower + entryItem.idlePower) / 1000.0);
                        long entryTime = (entryItem.cpuTime + entryItem.wakelockTime + entryItem.activeTime) / 1000;
 
                        if (entryPower > 0 || entryTime > 0) {
                            stats.entries.add(usageEntry);
                            Wakelock total = stats.total;
                            total.activePower += usageEntry.item.activePower;
                            total.idlePower += usageEntry.item.idlePower;
                            long cpuTime = total.cpuTime;
                            cpuTime += usageEntry.item.cpuTime;
                            // A CPU total that comes out negative is clamped to 0 rather than
                            // stored.
                            total.cpuTime = cpuTime >= 0 ? cpuTime :  0;
                            total.activeTime += usageEntry.item.activeTime;
                            total.rxData += usageEntry.item.rxData;
                            total.txData += usageEntry.item.txData;
                            total.wakelockTime += usageEntry.item.wakelockTime;
                        }
                    }
                }
                
                // Split the screen power over the brightness bins
                PowerProfileAccess powerProfile = new PowerProfileAccess(context);
                // A separate PowerProfileAccess is created here, independent of the reader's
                // powerProfile, and supplies the screen.full value for the brightness split.
                double p = powerProfile.getAveragePower("screen.full");
                for (int i = 0; i < 5; i++) {
                    double brightnessMultiplier = i + 1.0f;
                    stats.brightnessTimes[i] = helper.getScreenBrightnessTime(i, stats.batteryRealtime, which) / 1000;
                    // Each bin uses the same (i+1)/5 share of screen.full as the screen estimate
                    // above, multiplied by its time and divided by 1E06.
                    stats.brightnessPower[i] = brightnessMultiplier * p / 5.0 * stats.brightnessTimes[i] / 1E06;
                    stats.brightnessPowerTotal += stats.brightnessPower[i];
                }
                stats.brightnessPowerTotal /= 1000.0d;
                // Each bin is scaled so that together they share screenPower in proportion to
                // their raw estimates; the times are then divided by 1000 once more.
                double brightnessScale = screenPower / stats.brightnessPowerTotal;
                for (int i = 0; i < 5; i++) {
                    stats.brightnessPower[i] = (stats.brightnessPower[i] * brightnessScale) / 1E06;
                    stats.brightnessTimes[i] /= 1000;
                }
                // The snapshot is flattened into a byte array so it can be sent in pieces; the
                // parcel is recycled once the bytes are copied out.
                Parcel parcel = Parcel.obtain();
                stats.writeToParcel(parcel, 0);
                byte[] bytes = parcel.marshall();
                Log.v(TAG, "Preparing reply size:" + bytes.length);
                parcel.recycle();

                // announce the reply size first
                boolean ok = true;
                int size = bytes.length;
                // The size message (what 2) tells the receiver how many bytes the chunks that
                // follow will add up to; if it cannot be delivered, no chunks are sent.
                Message reply = obtainMessage();
                Bundle data = new Bundle();
                data.putInt("size", size);
                reply.setData(data);
                reply.what = 2;
                try {
                    msg.replyTo.send(reply);
                } catch (RemoteException e) {
                    ok = false;
                }
                if (ok) {
                    // send the data in 1KB chunks, retrying each once
                    for (int idx = 0; idx < bytes.length; idx += 1024) {
                        int chunkSize = bytes.length - idx;
                        if (chunkSize > 1024) chunkSize = 1024;
                        byte[] chunk = new byte[chunkSize];
                        System.arraycopy(bytes, idx, chunk, 0, chunkSize);
                        reply = this.obtainMessage();
                        data = new Bundle();
                        data.putByteArray("chunk", chunk);
                        reply.setData(data);
                        reply.what = 3;
                        try {
                            msg.replyTo.send(reply);
                        } catch (RemoteException e) {
                            try {
                                SystemClock.sleep(50);
                                msg.replyTo.send(reply);
                            } catch (RemoteException e2) {
                                ok = false;
                            }
                        }
                        if (!ok) break;
                    }
                    // A complete transfer returns here, so the failure message is only sent when
                    // the size message or a chunk could not be delivered.
                    if (ok)
                        return;
                }
                
                // only reached when the transfer could not be completed
                reply = obtainMessage();
                // what 4 reports an aborted transfer; a failure to send even this message is
                // ignored.
                reply.what = 4;
                try {
                    msg.replyTo.send(reply);
                } catch (RemoteException e) {
                    // Ignore
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Repeated binds while the messenger exists share one handler.
        if (messenger == null) {
            messenger = new Messenger(new StatsHandler(this));
        }

        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Dropping the messenger and stopping the service means the next bind starts fresh;
        // returning false means onRebind will not be called.
        messenger = null;
        stopSelf();
        return false;
    }
}
