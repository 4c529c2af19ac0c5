/*
 * Checks the power snapshot that lib3c_stats_service builds from the sample statistics. That
 * covers discharge and screen time, the rows with their labels, icons and per-row times, filter
 * mode 1, the choice of statistics type and the merging of rows that share a name. Wakelock's
 * display names and its comparator are tested directly, as are PowerProfileAccess's capped and
 * fallback values. Each test starts from fresh sample statistics and the Mail app, both set up by
 * registerStatistics.
 */
package lib3c.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.IBinder;

import app.battery.reflect.PowerProfileAccess;
import app.power.PowerEntry;
import app.power.PowerSnapshot;
import app.power.stats.StatsVersion;
import app.power.stats.Wakelock;

import ccc71.at.system.R;
import ccc71.at.system.Start;

import com.android.internal.os.BatteryStatsImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BatteryStatsService;

@RunWith(RobolectricTestRunner.class)
public class PowerUsageTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BatteryStatsImpl stats;

    @Before
    public void registerStatistics() {
        stats = Start.sampleStats();
        BatteryStatsService.register(stats);
        // Uid 10001 must resolve to a package, or its row would not be named Mail or carry a
        // package name.
        Start.installApp("com.example.mail", 10001, "Mail");
    }

    private PowerSnapshot snapshot(int mode, int which) throws Exception {
        IBinder binder = Start.bind(lib3c_stats_service.class);
        // The mode goes in the low byte and the type from bit 8, so mode 1 with type 1 sends 1 | 1
        // << 8 = 257.
        return PowerSnapshot.CREATOR.createFromParcel(Start.reassemble(Start.request(binder, mode | which << 8, 3000)));
    }

    private static Map<String, PowerEntry> byName(PowerSnapshot snapshot) {
        Map<String, PowerEntry> rows = new HashMap<>();
        for (PowerEntry entry : snapshot.entries) {
            // A later entry with the same name would replace an earlier one, so the merge test
            // depends on the service having merged such rows already.
            rows.put(entry.item.name, entry);
        }
        return rows;
    }

    @Test
    public void snapshotCarriesDischargeScreenTimeAndNamedRows() throws Exception {
        PowerSnapshot snapshot = snapshot(0, StatsVersion.SINCE_CHARGED);

        // Since-charge discharge: 10 + 20 = 30.
        assertEquals(30, snapshot.dischargeAmount);
        // Microseconds become milliseconds: 1,440,000,000 / 1,000 = 1,440,000.
        assertEquals(1_440_000, snapshot.screenOnTime);
        Map<String, PowerEntry> rows = byName(snapshot);
        assertEquals(new TreeSet<>(Arrays.asList("Cell standby", "Mail", "Phone idle", "System", "Voice calls")), new TreeSet<>(rows.keySet()));
        assertEquals(R.drawable.ic_settings_phone_idle, rows.get("Phone idle").iconRes);
        assertEquals(R.drawable.ic_settings_voice_calls, rows.get("Voice calls").iconRes);
        assertEquals(R.drawable.ic_settings_cell_standby, rows.get("Cell standby").iconRes);
        assertEquals("com.example.mail", rows.get("Mail").packageName);
        // App rows carry no drawable; only the fixed rows checked above get one.
        assertEquals(0, rows.get("Mail").iconRes);
        // (40,000,000 + 10,000,000) µs of user and system CPU give 50,000 ms, and the 900,000 ms
        // active time is the foreground timer's total.
        assertEquals(50_000, rows.get("Mail").item.cpuTime);
        assertEquals(900_000, rows.get("Mail").item.activeTime);
        // This is System's single partial wakelock of 50,000,000 µs.
        assertEquals(50_000, rows.get("System").item.wakelockTime);
    }

    @Test
    public void filterModeOneKeepsRowsWithCpuTime() throws Exception {
        for (PowerEntry entry : snapshot(1, StatsVersion.SINCE_CHARGED).entries) {
            // Mode 1 keeps only rows with at least 1,000 ms of CPU time, so Voice calls, present
            // under mode 0, is dropped.
            assertTrue(entry.item.name, entry.item.cpuTime >= 1000);
        }
        assertTrue(byName(snapshot(0, StatsVersion.SINCE_CHARGED)).containsKey("Voice calls"));
        assertFalse(byName(snapshot(1, StatsVersion.SINCE_CHARGED)).containsKey("Voice calls"));
    }

    @Test
    public void statsTypeChoosesSinceChargedOrCurrentDischarge() throws Exception {
        assertEquals(30, snapshot(0, StatsVersion.SINCE_CHARGED).dischargeAmount);
        // Type 1 reads the current-discharge amounts instead: 4 + 8 = 12.
        assertEquals(12, snapshot(0, 1).dischargeAmount);
    }

    @Test
    public void rowsSharingANameMerge() throws Exception {
        // system uids 1013 and 1023 both resolve to "Media" and have no package
        for (int uid : new int[] {1013, 1023}) {
            BatteryStatsImpl.Uid media = new BatteryStatsImpl.Uid(uid);
            media.userCpuTimeUs = 7_000_000L;
            stats.uids.put(uid, media);
        }

        // Each uid has 7,000,000 µs, or 7,000 ms, so the one merged row holds 14,000.
        assertEquals(14_000, byName(snapshot(0, StatsVersion.SINCE_CHARGED)).get("Media").item.cpuTime);
    }

    @Test
    public void displayNameForSystemSinglePackageSharedAndUnlistedUids() {
        shadowOf(context.getPackageManager()).setPackagesForUid(10003, "com.example.a", "com.example.b");

        // A single-package uid is named by its package, a dot and its label. A uid with two
        // packages falls back to UID, and an unlisted uid gets the Android OS name. A wakelock
        // built without arguments has no name.
        assertEquals("System.System", new Wakelock(1000, null, 0, 0, 0, 0).getDisplayName(context));
        assertEquals("com.example.mail.Mail", new Wakelock(10001, null, 0, 0, 0, 0).getDisplayName(context));
        assertEquals("UID", new Wakelock(10003, null, 0, 0, 0, 0).getDisplayName(context));
        assertEquals("android.Android OS", new Wakelock(4242, null, 0, 0, 0, 0).getDisplayName(context));
        assertNull(new Wakelock().getDisplayName(context));
    }

    @Test
    public void comparatorOrdersByPowerAndBreaksTiesByTime() {
        Wakelock low = new Wakelock(1, "low", 5, 1, 0, 0);
        Wakelock high = new Wakelock(2, "high", 1, 9, 0, 0);
        Wakelock tie = new Wakelock(3, "tie", 9, 0, 0, 0);
        low.activePower = 1;
        high.activePower = 3;
        tie.activePower = 1;
        high.idlePower = -2.5;
        List<Wakelock> list = new ArrayList<>(Arrays.asList(low, high, tie));

        // Active power alone: high leads at 3. Low and tie are level at 1, and tie goes first with
        // 9 against low's 5 in the first time.
        Collections.sort(list, new Wakelock.WakelockComparator(0, 1));
        assertEquals(Arrays.asList(high, tie, low), list);
        // idle power alone: low and tie are level at 0 and the larger wakelock time goes first
        Collections.sort(list, new Wakelock.WakelockComparator(0, 2));
        assertEquals(Arrays.asList(low, tie, high), list);
        // the sum: low and tie are level above high, and the larger sum of times goes first
        Collections.sort(list, new Wakelock.WakelockComparator(0, 0));
        // High's sum is 3 - 2.5 = 0.5, below the 1 shared by low and tie. Tie's times add to 9 and
        // low's to 6.
        assertEquals(Arrays.asList(tie, low, high), list);

        // times beyond the int range still put the larger one first
        Wakelock longer = new Wakelock(4, "longer", 0xFFFFFFFFL, 0xFFFFFFFFL, 0, 0);
        Wakelock shorter = new Wakelock(5, "shorter", 0, 0, 0, 0);
        for (int mode = 0; mode < 3; mode++) {
            // Each time is 4,294,967,295, which a cast to int would turn into -1; all three modes
            // are checked.
            assertTrue(new Wakelock.WakelockComparator(0, mode).compare(longer, shorter) < 0);
        }
        assertTrue(longer.compareTo(shorter) < 0);
    }

    @Test
    public void averagePowerCapsWifiOnAndFallsBackForCpuAwake() {
        PowerProfileAccess profile = new PowerProfileAccess(context);

        // the framework profile gives wifi.on and wifi.active 0.1, cpu.awake 0 and cpu.idle 0.1
        assertEquals(0.01, profile.getAveragePower("wifi.on"), 1e-9);
        // cpu.awake is 0 in the profile, so the cpu.idle value of 0.1 is returned in its place.
        assertEquals(0.1, profile.getAveragePower("cpu.awake"), 1e-9);
        assertEquals(0.1, profile.getAveragePower("wifi.active"), 1e-9);
    }
}
