/*
 * Drives the three services end to end under Robolectric, which stands in for the host, and prints
 * what each one answers. The start test registers sample battery statistics and a tethering
 * standin and installs a Mail app before it binds helper_service, at_gather_stats and
 * lib3c_stats_service, so all of these are in place when the services are asked. The static
 * helpers here are shared with the tests. Helper calls go through transact as binder transactions,
 * while the two stats services get a what=1 message through request, and reassemble rebuilds their
 * chunked replies into a parcel. Both transact and request idle the main looper before they
 * return, so the reply is complete when the caller reads it.
 */
package ccc71.at.system;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;

import app.power.PowerEntry;
import app.power.PowerSnapshot;

import com.android.internal.os.BatteryStatsImpl;

import device.control.SystemHelperStub;

import lib3c.battery.at_gather_stats;
import lib3c.battery.lib3c_stats_service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.BatteryStatsService;
import standin.TetheringService;

/**
 * The start: does the client apps' part under Robolectric, the host here. It creates and binds
 * the three services as the host would, sends each a few requests and prints the replies.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Sample statistics in microseconds: two hours on battery, a fifth of it screen on.
     */
    public static BatteryStatsImpl sampleStats() {
        // Every time here is in microseconds, so 7,200,000,000 is 7,200 s; the tests divide by
        // 1,000 and see milliseconds.
        BatteryStatsImpl stats = new BatteryStatsImpl();
        stats.batteryRealtime = 7_200_000_000L;
        stats.batteryUptime = 3_600_000_000L;
        stats.onBattery = true;
        // The current-discharge drops (4 + 8 = 12) differ from the since-charge ones (10 + 20 =
        // 30), so a snapshot shows which statistics type was read; PowerUsageTest checks both
        // sums.
        stats.dischargeScreenOn = 4;
        stats.dischargeScreenOff = 8;
        stats.dischargeScreenOnSinceCharge = 10;
        stats.dischargeScreenOffSinceCharge = 20;
        stats.screenOnTime = 1_440_000_000L;
        stats.phoneOnTime = 300_000_000L;
        stats.wifiOnTime = 3_600_000_000L;
        stats.wifiRunningTime = 3_000_000_000L;
        stats.bluetoothOnTime = 600_000_000L;
        stats.signalScanningTime = 60_000_000L;
        // The three nonzero brightness bins add up to screenOnTime: 240 + 600 + 600 = 1,440
        // million µs.
        stats.screenBrightnessTimes = new long[] {0, 240_000_000L, 600_000_000L, 600_000_000L, 0};
        stats.signalStrengthTimes = new long[] {0, 1_000_000_000L, 3_000_000_000L, 2_000_000_000L, 1_000_000_000L};
        // GatherStatsTest reads these wifi controller counts back through the stats reader, and it
        // reads tx from its first element only.
        stats.wifiController.idle.count = 2_000_000L;
        stats.wifiController.rx.count = 300_000L;
        stats.wifiController.tx[0].count = 100_000L;
        // Uid 1000's CPU time is split across one cluster's two speed steps, 200 + 100 = 300
        // million µs, the same as its user plus system time. It also has one partial wakelock of
        // 50 million µs.
        BatteryStatsImpl.Uid system = new BatteryStatsImpl.Uid(1000);
        system.processName = "system_server";
        system.userCpuTimeUs = 200_000_000L;
        system.systemCpuTimeUs = 100_000_000L;
        system.timeAtCpuSpeed = new long[][] {{200_000_000L, 100_000_000L}};
        system.wakelocks.put("alarm", new BatteryStatsImpl.Wakelock());
        system.wakelocks.get("alarm").partial.totalTime = 50_000_000L;
        stats.uids.put(1000, system);
        // Uid 10001 matches the package that installApp registers, so the snapshot can label its
        // row Mail. Its 40 + 10 million µs of CPU become the 50,000 ms that PowerUsageTest
        // expects.
        BatteryStatsImpl.Uid app = new BatteryStatsImpl.Uid(10001);
        app.processName = "com.example.mail";
        app.userCpuTimeUs = 40_000_000L;
        app.systemCpuTimeUs = 10_000_000L;
        app.foregroundActivity.totalTime = 900_000_000L;
        app.wifiRunningTime = 1_200_000_000L;
        app.wifiScanTime = 5_000_000L;
        stats.uids.put(10001, app);
        return stats;
    }

    /**
     * Installs an app with the given label under the given uid in the host's package manager.
     */
    public static void installApp(String packageName, int uid, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        // The package is registered on the shadow package manager, so the package and its label
        // exist only within the current Robolectric run.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Binds a freshly created service as the host would.
     */
    public static IBinder bind(Class<? extends Service> service) {
        // Only create runs before onBind, and the service is never destroyed. The empty Intent
        // carries no action or extras.
        return Robolectric.buildService(service).create().get().onBind(new Intent());
    }

    /**
     * Sends what=1 with the given arguments and returns copies of the replies, in order.
     */
    public static List<Message> request(IBinder binder, int arg1, int arg2) throws Exception {
        List<Message> replies = new ArrayList<>();
        // what=1 is the request code that both stats services answer; arg1 and arg2 are passed
        // through as given.
        Message msg = Message.obtain(null, 1, arg1, arg2);
        // The reply handler runs on the main looper, the same one idled below, so the replies
        // arrive during that idle.
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message reply) {
                // The looper recycles the delivered message once handleMessage returns, so a copy
                // is kept instead of the message itself.
                replies.add(Message.obtain(reply));
            }
        });
        new Messenger(binder).send(msg);
        // This runs the main looper's queued work, including the service's handling and its
        // replies. Anything posted after this call returns is not in the list.
        shadowOf(Looper.getMainLooper()).idle();
        return replies;
    }

    /**
     * Joins the what=3 chunks of a reply into one parcel, ready to read.
     */
    public static Parcel reassemble(List<Message> replies) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (Message reply : replies) {
            // Other kinds of reply, such as the what=2 size message, carry no chunk and are
            // skipped. Chunks are joined in arrival order, so the replies must keep that order.
            if (reply.what == 3)
                bytes.writeBytes(reply.getData().getByteArray("chunk"));
        }
        Parcel parcel = Parcel.obtain();
        // An empty list gives an empty parcel.
        parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
        // This rewinds the parcel, so reading starts at the first byte rather than where
        // unmarshalling left the position.
        parcel.setDataPosition(0);
        return parcel;
    }

    /**
     * Runs one helper transaction with an optional int argument and returns the reply.
     */
    public static Parcel transact(IBinder binder, int code, Integer arg) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The token goes first, ahead of any argument. A wrong token is refused with a
        // SecurityException that is written to the reply, as SystemHelperTest checks.
        data.writeInterfaceToken(SystemHelperStub.DESCRIPTOR);
        // A null arg writes nothing, which suits calls that take no argument, such as toggleUsb.
        if (arg != null)
            data.writeInt(arg);
        // Flags 0 makes this a two-way call, so the reply parcel gets filled.
        binder.transact(code, data, reply, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // This rethrows any exception the service wrote. Otherwise it steps past the exception
        // header, so the caller's next read is the result.
        reply.readException();
        return reply;
    }

    @Test
    public void start() throws Exception {
        // The standins are registered and the app installed before any service is bound, so they
        // are in place when the services are asked.
        BatteryStatsService.register(sampleStats());
        TetheringService tethering = TetheringService.register();
        installApp("com.example.mail", 10001, "Mail");

        IBinder helper = bind(helper_service.class);
        System.out.println("helper_service: " + helper.getInterfaceDescriptor());
        // transaction codes: FIRST_CALL_TRANSACTION plus the method's place in the interface
        System.out.println("  setADBEnabled(true) -> " + transact(helper, IBinder.FIRST_CALL_TRANSACTION + 2, 1).readInt());
        // Argument 0 means false, just as 1 meant true in the call above.
        System.out.println("  setWifiEnabled(false) -> " + transact(helper, IBinder.FIRST_CALL_TRANSACTION + 10, 0).readInt());
        // These offsets are written out by hand, unlike the tests, which use SystemHelperStub's
        // constants, so they must follow the interface's method order.
        System.out.println("  toggleUsb() -> " + transact(helper, IBinder.FIRST_CALL_TRANSACTION + 17, null).readInt()
                + ", tethering saw " + tethering.requests);
        System.out.println("  getCurrentWifiSsid() -> " + transact(helper, IBinder.FIRST_CALL_TRANSACTION + 18, null).readString());

        // Both arguments are 0 here. The first reply is the size message and the rest are chunks,
        // which is why the count printed below subtracts one.
        List<Message> replies = request(bind(at_gather_stats.class), 0, 0);
        Parcel parcel = reassemble(replies);
        BatteryStatsImpl stats = BatteryStatsImpl.CREATOR.createFromParcel(parcel);
        // screenOnTime is in microseconds, so dividing by 1,000 prints 1,440,000 ms for the
        // sample.
        System.out.println("at_gather_stats: " + replies.get(0).getData().getInt("size") + " bytes in " + (replies.size() - 1)
                + " chunks; screen on " + stats.screenOnTime / 1000 + " ms, " + stats.uids.size() + " uids");

        // arg1 packs the filter mode into its low byte and the statistics type from bit 8, as
        // PowerUsageTest builds it, so 0 asks for mode 0 with type 0.
        replies = request(bind(lib3c_stats_service.class), 0, 3000);
        PowerSnapshot snapshot = PowerSnapshot.CREATOR.createFromParcel(reassemble(replies));
        System.out.println("lib3c_stats_service: discharge " + snapshot.dischargeAmount + "%, total power " + snapshot.totalPower
                + ", screen on " + snapshot.screenOnTime + " ms");
        // Each row prints its active and idle power summed, followed by its package name.
        for (PowerEntry entry : snapshot.entries) {
            System.out.println("  " + entry.item.name + ": cpu " + entry.item.cpuTime + " ms, power "
                    + (entry.item.activePower + entry.item.idlePower) + ", package " + entry.packageName);
        }
    }
}
