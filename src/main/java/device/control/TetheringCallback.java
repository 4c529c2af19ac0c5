package device.control;

import android.net.ConnectivityManager;

/**
 * Handed to ConnectivityManager.startTethering when Wi-Fi tethering is switched on; the outcome
 * is not reported back, so both callbacks keep the platform's empty bodies.
 */
public class TetheringCallback extends ConnectivityManager.OnStartTetheringCallback {
    public final SystemHelperImpl helper;

    /**
     * The helper is stored on the callback; neither callback body reads it.
     */
    public TetheringCallback(SystemHelperImpl helper) {
        this.helper = helper;
    }
}
