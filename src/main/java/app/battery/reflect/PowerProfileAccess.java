/*
 * Reaches the platform's hidden PowerProfile class through reflection, builds one instance for the
 * given Context, and caches Method handles for the power queries present on the running API level.
 * The constructor does every lookup once. Each public wrapper then invokes the cached handles
 * against powerProfile and turns a missing handle or a reflective failure into 0 instead of
 * throwing. Which handles end up non-null depends on SDK_INT and, above API 26, on the app's
 * targetSdkVersion.
 */
package app.battery.reflect;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

@SuppressWarnings("JavaReflectionMemberAccess")
public class PowerProfileAccess
{
    /**
     * Created by the reflected constructor; it stays null if the class or constructor cannot be
     * reached, and every later invoke then lands in the 0 fallbacks.
     */
    public Object powerProfile;

    /**
     * Each handle stays null when its lookup was skipped for the API level or failed; the wrappers
     * either test for null or rely on the resulting exception being caught.
     */
    public Method getAveragePower;
    public Method getAveragePowerWithLevel;
    public Method getBatteryCapacity;
    public Method getNumSpeedSteps;
    public Method getNumSpeedStepsInCpuCluster;
    public Method getNumCpuClusters;
    public Method getAveragePowerForCpu;
    public Method getAveragePowerForCpuCluster;
    public Method getAveragePowerForCpuCore;

    public PowerProfileAccess(Context context)
    {
        try
        {
            // These steps share the outer try, so a failure here or in any unconditional lookup
            // below leaves that field and every later one null.
            Class<?> power = Class.forName("com.android.internal.os.PowerProfile");
            Constructor<?> powerCtor = power.getConstructor(Context.class);
            powerProfile = powerCtor.newInstance(context);

            getAveragePower = power.getDeclaredMethod("getAveragePower", String.class);
            getAveragePower.setAccessible(true);

            getAveragePowerWithLevel = power.getDeclaredMethod("getAveragePower", String.class, int.class);
            getAveragePowerWithLevel.setAccessible(true);

            getBatteryCapacity = power.getDeclaredMethod("getBatteryCapacity");
            getBatteryCapacity.setAccessible(true);

            // Before API 23 only the cluster-less speed-step count is fetched; later levels use
            // cluster-aware lookups, each group in its own try so one missing method does not
            // block the others.
            if (Build.VERSION.SDK_INT < 23)
            {
                getNumSpeedSteps = power.getDeclaredMethod("getNumSpeedSteps");
                getNumSpeedSteps.setAccessible(true);
            }
            else
            {
                boolean error = false;
                try
                {
                    getNumSpeedStepsInCpuCluster = power.getDeclaredMethod("getNumSpeedStepsInCpuCluster", int.class);
                    getNumSpeedStepsInCpuCluster.setAccessible(true);
                }
                catch (Exception e)
                {
                    Log.w("3c.stats", "No getNumSpeedStepsInCpuCluster method in power profile in API " + Build.VERSION.SDK_INT + "!", e);
                    error = true;
                }
                try
                {
                    getNumCpuClusters = power.getDeclaredMethod("getNumCpuClusters");
                    getNumCpuClusters.setAccessible(true);
                }
                catch (Exception e)
                {
                    Log.w("3c.stats", "No getNumCpuClusters method in power profile in API " + Build.VERSION.SDK_INT + "!", e);
                    error = true;
                }
                try
                {
                    // API 23-26
                    if (Build.VERSION.SDK_INT <= 26)
                    {
                        getAveragePowerForCpu = power.getDeclaredMethod("getAveragePowerForCpu", int.class, int.class);
                        getAveragePowerForCpu.setAccessible(true);
                    }
                    // Only looked up for apps targeting below API 28
                    else if (context.getApplicationInfo().targetSdkVersion < 28)
                    {
                        // Both lookups share the enclosing try, so a missing cluster method also
                        // leaves the core handle null; when neither is fetched,
                        // getAveragePowerForCpu falls through to the "cpu.active" level value.
                        getAveragePowerForCpuCluster = power.getDeclaredMethod("getAveragePowerForCpuCluster", int.class);
                        getAveragePowerForCpuCluster.setAccessible(true);
                        getAveragePowerForCpuCore = power.getDeclaredMethod("getAveragePowerForCpuCore", int.class, int.class);
                        getAveragePowerForCpuCore.setAccessible(true);
                    }
                }
                catch (Exception e)
                {
                    error = true;
                }
                // After any failed lookup, the public method names, inherited ones included, are
                // written to the verbose log.
                if (error)
                {
                    for (Method m : power.getMethods())
                    {
                        Log.v("3c.stats", "Found method: " + m.getName());
                    }
                }
            }
        }
        catch (Exception e)
        {
            // power profile not available
        }
    }

    /**
     * Wrapper for com.android.internal.os.PowerProfile#getAveragePower(String)
     *
     * @param type the internal name of the data type to access
     * @return 0 if the data is not available
     */
    public double getAveragePower(String type)
    {
        try
        {
            if (getAveragePower != null)
            {
                // A null or non-Double result makes the unboxing cast throw, which lands in the
                // catch and yields 0.
                double power = (Double) getAveragePower.invoke(powerProfile, type);
                // Wi-Fi idle power is capped at a tenth of the active value: with wifi.on 50 and
                // wifi.active 300 the cap is 30, so 30 is returned.
                if (type.equals("wifi.on"))
                {
                    double active = (Double) getAveragePower.invoke(powerProfile, "wifi.active");
                    if (power > active / 10.0)
                    {
                        return active / 10.0;
                    }
                }
                else if (type.equals("cpu.awake"))
                {
                    // A zero awake value is replaced by the idle value through a recursive call;
                    // "cpu.idle" matches neither special case, so the recursion stops there.
                    if (power == 0)
                    {
                        power = getAveragePower("cpu.idle");
                    }
                }
                return power;
            }
        }
        catch (Exception e)
        {
        }
        return 0;
    }

    /**
     * Wrapper for com.android.internal.os.PowerProfile#getAveragePower(String, int)
     *
     * @param type  the internal name of the data type to access
     * @param level level index for this item
     * @return 0 if the data is not available
     */
    public double getAveragePowerWithLevel(String type, int level)
    {
        try
        {
            // There is no null check: if the two-argument lookup failed, invoke throws and the
            // catch returns 0.
            return (Double) getAveragePowerWithLevel.invoke(powerProfile, type, level);
        }
        catch (Exception e)
        {
        }
        return 0;
    }

    /**
     * Average CPU power for a cluster and speed step, falling back to the "cpu.active" level value
     *
     * @param cluster CPU cluster index
     * @param speed   CPU speed index
     * @return 0 if the data is not available
     */
    public double getAveragePowerForCpu(int cluster, int speed)
    {
        try
        {
            // Handles are tried in order: the API 23-26 method, then the per-core method, and
            // otherwise the "cpu.active" entry indexed by speed, which ignores cluster.
            if (getAveragePowerForCpu != null)
            {
                return (Double) getAveragePowerForCpu.invoke(powerProfile, cluster, speed);
            }
            if (getAveragePowerForCpuCore != null)
            {
                return (Double) getAveragePowerForCpuCore.invoke(powerProfile, cluster, speed);
            }
            return getAveragePowerWithLevel("cpu.active", speed);
        }
        catch (Exception e)
        {
        }
        return 0;
    }

    /**
     * Wrapper for com.android.internal.os.PowerProfile#getNumSpeedSteps() or getNumSpeedStepsInCpuCluster(int)
     *
     * @param cluster CPU cluster index
     * @return 0 if the data is not available
     */
    public int getNumSpeedSteps(int cluster)
    {
        try
        {
            // The constructor sets at most one of these two handles, chosen by SDK_INT; before API
            // 23 the cluster argument is ignored.
            if (getNumSpeedSteps != null)
            {
                return (Integer) getNumSpeedSteps.invoke(powerProfile);
            }
            if (getNumSpeedStepsInCpuCluster != null)
            {
                return (Integer) getNumSpeedStepsInCpuCluster.invoke(powerProfile, cluster);
            }
        }
        catch (Exception e)
        {
        }
        return 0;
    }
}
