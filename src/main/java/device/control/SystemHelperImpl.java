/*
 * Concrete Binder service that holds the Context every helper in SystemHelperStub reaches by
 * casting, and adds reflective USB tethering.
 */
package device.control;

import android.content.Context;

import java.lang.reflect.Method;

public class SystemHelperImpl extends SystemHelperStub {
    public Context context;
    
    public SystemHelperImpl(Context c) {
        context = c;
    }
    
    public boolean setUsbTethering(boolean enable) {
        Object connect = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        try {
            Method setUsbTethering = connect.getClass().getMethod("setUsbTethering", boolean.class);
            // Returns true only if the reflective call did not throw; a missing method or any
            // invocation failure gives false.
            setUsbTethering.setAccessible(true);
            setUsbTethering.invoke(connect, enable);
            return true;
        }
        catch (Exception e) {}
        
        return false;
    }
}
