/*
 * Wraps a platform timer object and calls its total-time method through reflection, returning 0
 * when the call fails.
 */
package app.battery.reflect;

import java.lang.reflect.Method;

public class TimerAccess
{
    public Object timer;
    public Method getCountLocked;
    public Method getTotalTimeLocked;

    public TimerAccess()
    {
    }

    public void bind(Object timer)
    {
        this.timer = timer;
        // Methods are looked up only on the first non-null timer and then reused, so every later
        // bound timer is assumed to share that class.
        if (timer != null && getCountLocked == null)
        {
            Class<?> kls = timer.getClass();
            try
            {
                getCountLocked = kls.getMethod("getCountLocked", int.class);
                getTotalTimeLocked = kls.getMethod("getTotalTimeLocked", long.class, int.class);
            }
            catch (NoSuchMethodException e)
            {
            }
        }
    }

    public long getTotalTime(long batteryRealtime, int which)
    {
        try
        {
            return (Long) getTotalTimeLocked.invoke(timer, batteryRealtime, which);
        }
        catch (Exception ignored)
        {
        }
        return 0;
    }
}
