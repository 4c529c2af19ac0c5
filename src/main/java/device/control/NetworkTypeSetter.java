/*
 * Applies a preferred mobile network type through hidden telephony classes reached by reflection,
 * as a task posted to the main looper. run tries two routes in turn: it creates and fetches the
 * default phone through PhoneFactory, then fetches the default phone again through CallManager.
 * Each route calls setPreferredNetworkType with a null completion message, and any failure is
 * swallowed so the second route still runs.
 */
package device.control;

import android.content.Context;
import android.os.Message;

public final class NetworkTypeSetter implements Runnable {
    public final SystemHelperImpl helper;
    public final int networkType;

    @Override
    public final void run() {
        try {
            Class<?> PhoneFactory = Class.forName("com.android.internal.telephony.PhoneFactory");
            PhoneFactory.getMethod("makeDefaultPhone", Context.class).invoke(null, helper.context);
            Object phoneBase = PhoneFactory.getMethod("getDefaultPhone").invoke(null);
            phoneBase.getClass().getMethod("setPreferredNetworkType", int.class, Message.class).invoke(phoneBase, networkType, null);
        } catch (Exception ex) {
        }

        try {
            Object cm = Class.forName("com.android.internal.telephony.CallManager").getMethod("getInstance").invoke(null);
            Object phoneBase = cm.getClass().getMethod("getDefaultPhone").invoke(cm);
            phoneBase.getClass().getMethod("setPreferredNetworkType", int.class, Message.class).invoke(phoneBase, networkType, null);
        } catch (Exception ex) {
        }
    }

    public NetworkTypeSetter(SystemHelperImpl helper, int networkType) {
        this.helper = helper;
        this.networkType = networkType;
    }
}
