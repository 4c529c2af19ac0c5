/*
 * Stand-in for the platform's tethering service ("tethering", ITetheringConnector): keeps the
 * tethered interfaces, one per tethering type, answers each request as done and reports the new
 * states to the registered callbacks. The requests it saw are kept in order. Registered for a run
 * with register().
 */
package standin;

import android.net.IIntResultListener;
import android.net.ITetheringConnector;
import android.net.ITetheringEventCallback;
import android.net.TetherStatesParcel;
import android.net.TetheringCallbackStartedParcel;
import android.net.TetheringConfigurationParcel;
import android.net.TetheringInterface;
import android.net.TetheringManager;
import android.net.TetheringRequestParcel;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Each call is recorded, mapped to a type by its index in IFACES, and applied to the tethered list
 * by set(). The new states then go to every registered callback before the listener gets its
 * result, all on the calling thread.
 */
public class TetheringService extends ITetheringConnector.Default {
    /**
     * Interface names by tethering type: Wi-Fi, USB, Bluetooth.
     */
    public static final String[] IFACES = {"wlan0", "rndis0", "bt-pan"};

    public final List<String> requests = new ArrayList<>();
    public final List<TetheringInterface> tethered = new ArrayList<>();
    public final List<ITetheringEventCallback> callbacks = new ArrayList<>();

    public static TetheringService register() {
        TetheringService service = new TetheringService();
        ShadowServiceManager.addBinderService("tethering", ITetheringConnector.class, service);
        return service;
    }

    @Override
    public void tether(String iface, String callerPkg, String attributionTag, IIntResultListener listener) throws RemoteException {
        requests.add("tether " + iface);
        set(typeOf(iface), true, listener);
    }

    @Override
    public void untether(String iface, String callerPkg, String attributionTag, IIntResultListener listener) throws RemoteException {
        requests.add("untether " + iface);
        set(typeOf(iface), false, listener);
    }

    @Override
    public void setUsbTethering(boolean enable, String callerPkg, String attributionTag, IIntResultListener listener) throws RemoteException {
        requests.add("usb " + enable);
        set(TetheringManager.TETHERING_USB, enable, listener);
    }

    @Override
    public void startTethering(TetheringRequestParcel request, String callerPkg, String attributionTag, IIntResultListener listener) throws RemoteException {
        requests.add("start " + request.tetheringType);
        set(request.tetheringType, true, listener);
    }

    @Override
    public void stopTethering(int type, String callerPkg, String attributionTag, IIntResultListener listener) throws RemoteException {
        requests.add("stop " + type);
        set(type, false, listener);
    }

    @Override
    public void registerTetheringEventCallback(ITetheringEventCallback callback, String callerPkg) throws RemoteException {
        callbacks.add(callback);
        TetheringCallbackStartedParcel started = new TetheringCallbackStartedParcel();
        started.config = new TetheringConfigurationParcel();
        started.config.tetherableWifiRegexs = new String[] {IFACES[0]};
        started.config.tetherableUsbRegexs = new String[] {IFACES[1]};
        started.config.tetherableBluetoothRegexs = new String[] {IFACES[2]};
        started.states = states();
        started.tetheredClients = new ArrayList<>();
        callback.onCallbackStarted(started);
    }

    private static int typeOf(String iface) {
        for (int type = 0; type < IFACES.length; type++) {
            if (IFACES[type].equals(iface))
                return type;
        }
        return TetheringManager.TETHERING_INVALID;
    }

    /**
     * Unlike the platform service, this checks no caller permission or package. It also accepts
     * only types 0 to 2, the Wi-Fi, USB and Bluetooth constants; other types, such as Ethernet,
     * get TETHER_ERROR_UNKNOWN_IFACE.
     */
    private void set(int type, boolean enable, IIntResultListener listener) throws RemoteException {
        if (type < 0 || type >= IFACES.length) {
            listener.onResult(TetheringManager.TETHER_ERROR_UNKNOWN_IFACE);
            return;
        }
        TetheringInterface iface = new TetheringInterface(type, IFACES[type]);
        tethered.remove(iface);
        if (enable)
            tethered.add(iface);
        for (ITetheringEventCallback callback : callbacks) {
            callback.onTetherStatesChanged(states());
        }
        listener.onResult(TetheringManager.TETHER_ERROR_NO_ERROR);
    }

    private TetherStatesParcel states() {
        TetherStatesParcel states = new TetherStatesParcel();
        states.tetheredList = tethered.toArray(new TetheringInterface[0]);
        states.availableList = new TetheringInterface[0];
        states.localOnlyList = new TetheringInterface[0];
        states.erroredIfaceList = new TetheringInterface[0];
        states.lastErrorList = new int[0];
        return states;
    }
}
