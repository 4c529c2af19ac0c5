/*
 * Stand-in for the platform's batterystats service: getStatistics() answers with the parcel
 * bytes of the statistics it was given. Registered for a run with register().
 */
package standin;

import android.os.Parcel;

import com.android.internal.app.IBatteryStats;
import com.android.internal.os.BatteryStatsImpl;

import org.robolectric.shadows.ShadowServiceManager;

public class BatteryStatsService extends IBatteryStats.Default {
    public final BatteryStatsImpl stats;

    public BatteryStatsService(BatteryStatsImpl stats) {
        this.stats = stats;
    }

    /**
     * No BATTERY_STATS permission check here, unlike the platform service.
     */
    public byte[] getStatistics() {
        Parcel parcel = Parcel.obtain();
        stats.writeToParcel(parcel, 0);
        byte[] data = parcel.marshall();
        parcel.recycle();
        return data;
    }

    public static void register(BatteryStatsImpl stats) {
        ShadowServiceManager.addBinderService("batterystats", IBatteryStats.class, new BatteryStatsService(stats));
    }
}
