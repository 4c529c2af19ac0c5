/*
 * Holds one per-UID battery statistics object and reflective handles to its getters, which are
 * looked up on the first bind and reused for later binds. getSensorStats and getTimeAtCpuSpeed
 * invoke those handles against the bound object and turn failures into a null map or 0.
 */
package app.battery.reflect;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.SparseArray;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class UidStatsAccess
{
    public Object uid;
    public Method uidGetProcessStats;
    public Method uidGetUid;
    public Method uidGetTcpBytesReceived;
    public Method uidGetTcpBytesSent;
    public Method uidGetWifiRunningTime;
    public Method uidGetWifiScanTime;
    public Method uidGetSensorStats;
    public Method uidGetWakelockStats;
    public Method uidGetForegroundActivityTimer;
    public Method uidGetTimeAtCpuSpeed;
    public Method uidGetUserCpuTimeUs;
    public Method uidGetSystemCpuTimeUs;

    public UidStatsAccess()
    {
    }

    public void bind(Object uid)
    {
        this.uid = uid;
        // The lookup runs only while uidGetProcessStats is null; getDeclaredMethod searches the
        // object's own class, not its superclasses.
        if (uid != null && uidGetProcessStats == null)
        {
            Class<?> kls = uid.getClass();
            // All lookups share one try, so the first missing method leaves that field and every
            // later one null; because uidGetProcessStats is set first, such a partial result is
            // not retried on later binds.
            try
            {
                uidGetProcessStats = kls.getDeclaredMethod("getProcessStats");
                uidGetUid = kls.getDeclaredMethod("getUid");

                // TCP byte counters are only looked up below API 19
                if (Build.VERSION.SDK_INT < 19)
                {
                    uidGetTcpBytesReceived = kls.getDeclaredMethod("getTcpBytesReceived", int.class);
                    uidGetTcpBytesSent = kls.getDeclaredMethod("getTcpBytesSent", int.class);
                }
                uidGetWifiRunningTime = kls.getDeclaredMethod("getWifiRunningTime", long.class, int.class);

                uidGetSensorStats = kls.getDeclaredMethod("getSensorStats");
                uidGetWakelockStats = kls.getDeclaredMethod("getWakelockStats");
                // Nested version checks: scan time from API 17, the foreground timer from 19, and
                // the CPU time getters from 23.
                if (Build.VERSION.SDK_INT >= 17)
                {
                    uidGetWifiScanTime = kls.getDeclaredMethod("getWifiScanTime", long.class, int.class);
                    if (Build.VERSION.SDK_INT >= 19)
                    {
                        uidGetForegroundActivityTimer = kls.getDeclaredMethod("getForegroundActivityTimer");
                        if (Build.VERSION.SDK_INT >= 23)
                        {
                            uidGetTimeAtCpuSpeed = kls.getDeclaredMethod("getTimeAtCpuSpeed", int.class, int.class, int.class);
                            uidGetUserCpuTimeUs = kls.getDeclaredMethod("getUserCpuTimeUs", int.class);
                            uidGetSystemCpuTimeUs = kls.getDeclaredMethod("getSystemCpuTimeUs", int.class);
                        }
                    }
                }
            }
            catch (NoSuchMethodException e)
            {
            }
        }
    }

    @SuppressWarnings("unchecked")
    @SuppressLint("UseSparseArrays")
    public Map<Integer, ? extends Object> getSensorStats()
    {
        try
        {
            // When the getter was never found or the call throws, the catch returns null; a call
            // that itself returns null gives an empty map instead.
            Object result = uidGetSensorStats.invoke(uid);
            if (result instanceof SparseArray)
            {
                // Convert sparse arrays to maps
                SparseArray<Object> array = (SparseArray<Object>) result;
                Map<Integer, Object> map = new HashMap<>();
                for (int i = 0, m = array.size(); i < m; ++i)
                {
                    int key = array.keyAt(i);
                    map.put(key, array.get(key));
                }

                return map;
            }
            // A Map result is returned as the same object, not copied.
            if (result instanceof Map)
            {
                return (Map<Integer, ? extends Object>) result;
            }

            return new HashMap<>(); /* no data */
        }
        catch (Exception ignored)
        {
        }
        return null;
    }

    public long getTimeAtCpuSpeed(int cluster, int step, int which)
    {
        try
        {
            // The result stays 0 below API 23, where this handle is never looked up.
            if (uidGetTimeAtCpuSpeed != null)
            {
                return (Long) uidGetTimeAtCpuSpeed.invoke(uid, cluster, step, which);
            }
        }
        catch (Exception ignored)
        {
        }
        return 0;
    }
}
