/*
 * Receives Binder transactions from other processes and turns each into a change of a device
 * setting or radio, replying with a success flag or, for one code, the connected Wi-Fi SSID.
 * onTransact checks the interface token, unpacks at most one int argument and dispatches to a
 * private method. Each method reaches the Context held by the SystemHelperImpl subclass. Settings
 * are written to the Settings provider tables, with the table chosen by API level, while mobile
 * data, tethering, Bluetooth, NFC and network type use reflection on hidden platform methods. The
 * preferred network type is applied later through NetworkTypeSetter on the main looper.
 */
package device.control;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.UserHandle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public abstract class SystemHelperStub extends Binder implements IInterface {
    /**
     * Interface token that every call must carry, checked by enforceInterface and returned for
     * INTERFACE_TRANSACTION; clients must send the same string.
     */
    public static final String DESCRIPTOR = "ccc71.at.system.system_helper";

    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION and must match the client's numbering exactly,
     * so reordering or renumbering them breaks existing callers.
     */
    static final int TRANSACTION_setBackgroundData = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_setMobileDataEnabled = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_setADBEnabled = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_setAutoOrientation = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_setMassStorageEnabled = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_setAllowInstallNonMarket = IBinder.FIRST_CALL_TRANSACTION + 5;
    static final int TRANSACTION_setGPSEnabled = IBinder.FIRST_CALL_TRANSACTION + 6;
    static final int TRANSACTION_setLocationEnabled = IBinder.FIRST_CALL_TRANSACTION + 7;
    static final int TRANSACTION_setWifiTetherEnabled = IBinder.FIRST_CALL_TRANSACTION + 8;
    static final int TRANSACTION_setWifiSleepPolicy = IBinder.FIRST_CALL_TRANSACTION + 9;
    static final int TRANSACTION_setWifiEnabled = IBinder.FIRST_CALL_TRANSACTION + 10;
    static final int TRANSACTION_toggleUsbTethering = IBinder.FIRST_CALL_TRANSACTION + 11;
    static final int TRANSACTION_toggleBluetoothTethering = IBinder.FIRST_CALL_TRANSACTION + 12;
    static final int TRANSACTION_setAirplaneMode = IBinder.FIRST_CALL_TRANSACTION + 13;
    static final int TRANSACTION_setNFCEnabled = IBinder.FIRST_CALL_TRANSACTION + 14;
    static final int TRANSACTION_setPreferredNetworkType = IBinder.FIRST_CALL_TRANSACTION + 15;
    static final int TRANSACTION_setStayAwake = IBinder.FIRST_CALL_TRANSACTION + 16;
    static final int TRANSACTION_toggleUsb = IBinder.FIRST_CALL_TRANSACTION + 17;
    static final int TRANSACTION_getCurrentWifiSsid = IBinder.FIRST_CALL_TRANSACTION + 18;

    public SystemHelperStub() {
        // Registering this object under DESCRIPTOR lets queryLocalInterface return it directly to
        // callers in the same process.
        this.attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        // Every handled case follows the same order: enforce the token, read the argument, call
        // the method, write the no-exception header, then the result; booleans travel as int, 1 or
        // 0 on the way out and any nonzero value read as true.
        switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }

            case TRANSACTION_setBackgroundData: {
                data.enforceInterface(DESCRIPTOR);
                final boolean _arg0 = data.readInt() != 0;
                final boolean _result = this.setBackgroundData(_arg0);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            case TRANSACTION_setMobileDataEnabled: {
                data.enforceInterface(DESCRIPTOR);
                final boolean _arg0 = data.readInt() != 0;
                final boolean _result = this.setMobileDataEnabled(_arg0);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            case TRANSACTION_setADBEnabled: {
                data.enforceInterface(DESCRIPTOR);
                final boolean _arg0 = data.readInt() != 0;
                final boolean _result = this.setADBEnabled(_arg0);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            case TRANSACTION_setAutoOrientation: {
                data.enforceInterface(DESCRIPTOR);
                final boolean _arg0 = data.readInt() != 0;
                final boolean _result = this.setAutoOrientation(_arg0);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            case TRANSACTION_setMassStorageEnabled: {
                data.enforceInterface(DESCRIPTOR);
                final boolean _arg0 = data.readInt() != 0;
                final boolean _result = this.setMassStorageEnabled(_arg0);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            case TRANSACTION_setAllowInstallNonMarket: {
                data.enforceInterface(DESCRIPTOR);
                final boolean _arg0 = data.readInt() != 0;
                final boolean _result = this.setAllowInstallNonMarket(_arg0);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            case TRANSACTION_setGPSEnabled: {
                data.enforceInterface(DESCRIPTOR);
                final boolean _arg0 = data.readInt() != 0;
                final boolean _result = this.setGPSEnabled(_arg0);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            case TRANSACTION_setLocationEnabled: {
                data.enforceInterface(DESCRIPTOR);
                final boolean _arg0 = data.readInt() != 0;
                final boolean _result = this.setLocationEnabled(_arg0);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            case TRANSACTION_setWifiTetherEnabled: {
                data.enforceInterface(DESCRIPTOR);
                final boolean _arg0 = data.readInt() != 0;
                final boolean _result = this.setWifiTetherEnabled(_arg0);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            // The policy int is forwarded unchanged with no range check.
            case TRANSACTION_setWifiSleepPolicy: {
                data.enforceInterface(DESCRIPTOR);
                final int _arg0 = data.readInt();
                final boolean _result = this.setWifiSleepPolicy(_arg0);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            case TRANSACTION_setWifiEnabled: {
                data.enforceInterface(DESCRIPTOR);
                final boolean _arg0 = data.readInt() != 0;
                final boolean _result = this.setWifiEnabled(_arg0);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            case TRANSACTION_toggleUsbTethering: {
                data.enforceInterface(DESCRIPTOR);
                final boolean _arg0 = data.readInt() != 0;
                final boolean _result = this.toggleUsbTethering(_arg0);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            case TRANSACTION_toggleBluetoothTethering: {
                data.enforceInterface(DESCRIPTOR);
                final boolean _arg0 = data.readInt() != 0;
                final boolean _result = this.toggleBluetoothTethering(_arg0);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            case TRANSACTION_setAirplaneMode: {
                data.enforceInterface(DESCRIPTOR);
                final boolean _arg0 = data.readInt() != 0;
                final boolean _result = this.setAirplaneMode(_arg0);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            case TRANSACTION_setNFCEnabled: {
                data.enforceInterface(DESCRIPTOR);
                final boolean _arg0 = data.readInt() != 0;
                final boolean _result = this.setNFCEnabled(_arg0);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            case TRANSACTION_setPreferredNetworkType: {
                data.enforceInterface(DESCRIPTOR);
                final int _arg0 = data.readInt();
                final boolean _result = this.setPreferredNetworkType(_arg0);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            case TRANSACTION_setStayAwake: {
                data.enforceInterface(DESCRIPTOR);
                final int _arg0 = data.readInt();
                final boolean _result = this.setStayAwake(_arg0);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            // No argument follows the token for this code.
            case TRANSACTION_toggleUsb: {
                data.enforceInterface(DESCRIPTOR);
                final boolean _result = this.toggleUsb();
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            case TRANSACTION_getCurrentWifiSsid: {
                data.enforceInterface(DESCRIPTOR);
                // The string written may be null when no Wi-Fi connection info is available.
                final String _result = this.getCurrentWifiSsid();
                reply.writeNoException();
                reply.writeString(_result);
                return true;
            }
        }
        // Unknown codes fall back to the Binder default, which returns false for codes it does not
        // handle.
        return super.onTransact(code, data, reply, flags);
    }
    
    private boolean setMobileDataEnabled(boolean enable) {
        // Every helper casts this to SystemHelperImpl to get the context, so any other subclass
        // would throw ClassCastException here.
        Context context = ((SystemHelperImpl) this).context;
        TelephonyManager tp = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            
        try {
            // getDeclaredMethod searches only the runtime class itself, not its superclasses.
            Method setDataEnabled = tp.getClass().getDeclaredMethod("setDataEnabled", boolean.class);
            setDataEnabled.setAccessible(true);
            setDataEnabled.invoke(tp, enable);
            // After setDataEnabled it also calls enable or disable data connectivity; if that
            // second lookup fails, the catch returns false even though setDataEnabled may already
            // have taken effect.
            if (enable) {
                Method enableDataConnectivity = tp.getClass().getDeclaredMethod("enableDataConnectivity");
                enableDataConnectivity.setAccessible(true);
                enableDataConnectivity.invoke(tp);
            }
            else {
                Method disableDataConnectivity = tp.getClass().getDeclaredMethod("disableDataConnectivity");
                disableDataConnectivity.setAccessible(true);
                disableDataConnectivity.invoke(tp);
            }
        
            return true;
        }
        catch (Exception e) {}
        
        return false;
    }

    private boolean setADBEnabled(boolean enabled) {
        Context context = ((SystemHelperImpl) this).context;
        int enable = enabled?1:0;
        // putInt reports whether the value was stored; the result is mapped to an int and back to
        // a boolean.
        int state = Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, enable ) ? 1 : 0;
        return state != 0;
    }
    
    private boolean setAutoOrientation(boolean enabled) {
        Context context = ((SystemHelperImpl) this).context;
        int enable = enabled?1:0;
        int state = Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enable) ? 1 : 0;
        // Notifying observers of the rotation URI makes listeners react to the new value right
        // away.
        context.getContentResolver().notifyChange(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), null);

        return state != 0;
    }
    
    private boolean setMassStorageEnabled(boolean enabled) {
        Context context = ((SystemHelperImpl) this).context;
        int enable = enabled?1:0;
        int state = Settings.Secure.putInt(context.getContentResolver(), "usb_mass_storage_enabled", enable) ? 1 : 0;

        return state != 0;
    }

    private boolean setAllowInstallNonMarket(boolean enabled) {
        Context context = ((SystemHelperImpl) this).context;
        int enable = enabled?1:0;
        int state = 0;
        final ContentResolver cr = context.getContentResolver();
        // From API 19 the setting is written to the Global table, below that to the Secure table.
        if (Build.VERSION.SDK_INT >= 19) {
            state = Settings.Global.putInt(cr, Settings.Global.INSTALL_NON_MARKET_APPS, enable) ? 1 : 0;
        }
        else {
            state = Settings.Secure.putInt(cr, Settings.Secure.INSTALL_NON_MARKET_APPS, enable) ? 1 : 0;
        }
        
        return state != 0;
    }
    
    private boolean setGPSEnabled(boolean enabled) {
        Context context = ((SystemHelperImpl) this).context;
        // Up to API 28 the comma-separated list of allowed providers is edited directly and then
        // written back.
        if (Build.VERSION.SDK_INT <= 28) {
            String allowedProviders = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            
            if (allowedProviders==null)
                allowedProviders = "";
    
            if (enabled) {
                // The contains test is a substring match; for example "network" becomes
                // "network,gps", and an empty list becomes "gps".
                if (!allowedProviders.contains("gps")) {
                    if (allowedProviders.length()!=0)
                        allowedProviders = allowedProviders+","+"gps";
                    else
                        allowedProviders = "gps";
                }
            } else {
                // The three replacements cover gps at the start, the end or alone; for example
                // "gps,network" becomes "network", and "network,gps" becomes "network".
                allowedProviders = allowedProviders.replace("gps,", "").replace(",gps", "").replace("gps", "");
            }
            
            // A list left empty is stored as the literal none instead of an empty value.
            if (allowedProviders.length()==0) {
                Settings.Secure.putString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED,
                        "none");
            }
            else {
                Settings.Secure.putString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED,
                        allowedProviders);
            }
            // The provider is also switched through setLocationProviderEnabled, in addition to the
            // list just written.
            Settings.Secure.setLocationProviderEnabled(context.getContentResolver(), "gps", enabled);

        }
        else {
            LocationManager locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // a parcel holding -1 yields the handle for all users
            Parcel pingArgument = Parcel.obtain();
            pingArgument.writeInt(-1);
            // Rewinding to position 0 lets the UserHandle constructor read back the -1 just
            // written.
            pingArgument.setDataPosition(0);
            UserHandle userHandleAllUser = new UserHandle(pingArgument);
            // The parcel is recycled only after the handle has read its value from it.
            pingArgument.recycle();
            // The master location switch is only turned on here, never off; disabling only turns
            // off the gps provider.
            if (enabled)
                locMgr.setLocationEnabledForUser(true, userHandleAllUser);
            locMgr.setProviderEnabledForUser("gps", enabled, userHandleAllUser);
        }
        
        // Reports true on both paths, whether or not the settings calls had any effect.
        return true;
    }
    
    private boolean setLocationEnabled(boolean enabled) {
        Context context = ((SystemHelperImpl) this).context;
        // Same flow as setGPSEnabled, applied to the network provider.
        if (Build.VERSION.SDK_INT <= 28) {
            String allowedProviders = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            
            if (allowedProviders==null)
                allowedProviders = "";
    
            if (enabled) {
                if (!allowedProviders.contains("network")) {
                    if (allowedProviders.length()!=0)
                        allowedProviders = allowedProviders+","+"network";
                    else
                        allowedProviders = "network";
                }
            } else {
                // For example "network,gps" becomes "gps", and "network" alone becomes empty and
                // is then stored as none.
                allowedProviders = allowedProviders.replace("network,", "").replace(",network", "").replace("network", "");
            }
            
            if (allowedProviders.length()==0) {
                Settings.Secure.putString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED,
                        "none");
            }
            else {
                Settings.Secure.putString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED,
                        allowedProviders);
            }
            Settings.Secure.setLocationProviderEnabled(context.getContentResolver(), "network", enabled);
        }
        else {
            LocationManager locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Same parcel step as in setGPSEnabled, producing the all-users handle from -1.
            Parcel pingArgument = Parcel.obtain();
            pingArgument.writeInt(-1);
            pingArgument.setDataPosition(0);
            UserHandle userHandleAllUser = new UserHandle(pingArgument);
            pingArgument.recycle();
            // As with gps, the master switch is only ever turned on here.
            if (enabled)
                locMgr.setLocationEnabledForUser(true, userHandleAllUser);
            locMgr.setProviderEnabledForUser("network", enabled, userHandleAllUser);
        }

        return true;
    }

    private boolean setWifiTetherEnabled(boolean enabled) {
        Context context = ((SystemHelperImpl) this).context;
        boolean state = false;
        try {
            // True means only that start or stop was requested without throwing; the outcome of
            // starting arrives later through the callback.
            ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conman != null) {
                if (enabled) {
                    // false is the showProvisioningUi argument, so tethering starts without any
                    // provisioning UI.
                    conman.startTethering(ConnectivityManager.TETHERING_WIFI, false, new TetheringCallback((SystemHelperImpl) this));
                }
                else {
                    conman.stopTethering(ConnectivityManager.TETHERING_WIFI);
                }
                state = true;
            }
        }
        catch (Exception e) {
        }
        return state;
    }    
    
    private boolean setWifiSleepPolicy(int policy) {
        Context context = ((SystemHelperImpl) this).context;
        final ContentResolver cr = context.getContentResolver();
        int state;
        // From API 17 the Global table is used, below that the System table.
        if (Build.VERSION.SDK_INT >= 17) {
            state = Settings.Global.putInt(cr, Settings.Global.WIFI_SLEEP_POLICY, policy) ? 1 : 0;
        }
        else
            state = Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY, policy) ? 1 : 0;
        
        return state != 0;
    }

    private boolean setWifiEnabled(boolean enabled) {
        Context context = ((SystemHelperImpl) this).context;
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean state = true;
        // The platform is called only when the current state differs; if Wi-Fi is already in the
        // requested state the method returns true without a call.
        if (wifi.isWifiEnabled() != enabled) {
            // The result is the return value of setWifiEnabled, not a later check of the radio
            // state.
            state = wifi.setWifiEnabled(enabled);
            enabled = wifi.isWifiEnabled();
        }

        return state;
    }

    private boolean toggleUsbTethering(boolean enabled) {
        // Shares the reflective tethering call with toggleUsb.
        return ((SystemHelperImpl) this).setUsbTethering(enabled);
    }

    private boolean toggleBluetoothTethering(boolean enabled) {
        Context context = ((SystemHelperImpl) this).context;
        final Object conman = context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean state = false;
        // bt0 is the interface name used when the regex lookup fails.
        String [] tethered = { "bt0" };
        try {
            Method getTetherableBluetoothRegexs = conman.getClass().getMethod("getTetherableBluetoothRegexs");
            tethered = (String []) getTetherableBluetoothRegexs.invoke(conman);
            // A pattern ending in the two characters backslash and d has them replaced by 0; for
            // example abc\d becomes abc0.
            for (int i = 0; i < tethered.length; ++i) {
                if (tethered[i].endsWith("\\d"))
                    tethered[i] = tethered[i].substring(0, tethered[i].length()-2) + "0";
            }
        }
        catch (Exception ex) {
        }
                   
        try {
            // tether or untether is picked by name; a missing method is skipped and leaves state
            // unchanged.
            Method tether = conman.getClass().getMethod(enabled ? "tether" : "untether", String.class);
            try {
                // Only the first name is used; an empty array throws here and is caught, leaving
                // state false.
                tether.invoke(conman, tethered[0]);
                state = true;
            }
            catch (Exception ex) {
            }
        }
        catch (NoSuchMethodException e) {
        }

        Object iBluetooth = null;
        try {
            // Second route: fetch the bluetooth binder from ServiceManager and wrap it with
            // asInterface on a nested class of IBluetooth.
            Class<?> sm = Class.forName("android.os.ServiceManager");
            Method getService = sm.getDeclaredMethod("getService", String.class); 

            IBinder binder = (IBinder) getService.invoke(null, new Object[] { "bluetooth" });
            Class<?> iBluetoothClass = Class.forName("android.bluetooth.IBluetooth");
            Class<?>[] nestedClasses = iBluetoothClass.getDeclaredClasses();
            
            // Only the first nested class is tried; if it has no asInterface, the exception leaves
            // iBluetooth null and this route is skipped.
            Method asInterface = nestedClasses[0].getDeclaredMethod("asInterface", IBinder.class);
            asInterface.setAccessible(true);
            iBluetooth = asInterface.invoke(null, binder);
        }
        catch (Exception e) {
        }
                        
        // state ends true if either the tether call or setBluetoothTethering succeeded.
        if (iBluetooth != null) {
            try {
                Method setBluetoothTethering = iBluetooth.getClass().getMethod("setBluetoothTethering", boolean.class);
                setBluetoothTethering.invoke(iBluetooth, enabled);
                state = true;
            }
            catch (Exception e) {
            }            
        }

        return state;
    }    
    
    
    @SuppressWarnings("deprecation")
    private boolean setAirplaneMode(boolean enabled) {
        Context context = ((SystemHelperImpl) this).context;
        // If writing the setting throws, false is returned and no broadcast is sent.
        try {
            Settings.Global.putInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, enabled ? 1 : 0);
        }
        catch (Exception e) {
            return false;
        }
        
        // The broadcast carries the new value in the state extra; FLAG_RECEIVER_REPLACE_PENDING
        // lets it replace an undelivered copy of the same intent.
        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("state",enabled);
        intent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
        try {
            // A failed broadcast is ignored, and the method still returns true once the setting
            // was written.
            context.sendBroadcast(intent);
        }
        catch (Exception e) {
        }


        return true;
    }

    private boolean setNFCEnabled(boolean enable) {
        Context context = ((SystemHelperImpl) this).context;
        Object nfcSvc = null;
        try {
            // The NFC adapter is looked up reflectively; when none is found, the method skips the
            // toggle and still returns true.
            Method getDefaultAdapter = Class.forName("android.nfc.NfcAdapter").getMethod("getDefaultAdapter", Context.class);
            nfcSvc = getDefaultAdapter.invoke(null, context);
        } catch (Exception ex) {
            
        }
        
        if (nfcSvc != null) {
            try {
                // enable or disable is picked by name, and any failure of the lookup or the call
                // returns false.
                Method method = nfcSvc.getClass().getMethod(enable ? "enable" : "disable");
                method.invoke(nfcSvc);
            }
            catch (Exception ex) {
                return false;
            }
        }
        
        return true;
    }
    
    private boolean setPreferredNetworkType(int networkType) {
        Context context = ((SystemHelperImpl) this).context;
        // The setting is written first and its result is ignored; then the radio change is posted
        // to the main looper.
        Settings.Secure.putInt(context.getContentResolver(), "preferred_network_mode", networkType);
        
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new NetworkTypeSetter((SystemHelperImpl)this, networkType));
        
        // Returns true as soon as the task is posted, before NetworkTypeSetter runs, so the caller
        // never learns whether the change applied.
        return true;
    }

    private boolean setStayAwake(int value) {
        Context context = ((SystemHelperImpl) this).context;
        boolean state;
        final ContentResolver cr = context.getContentResolver();
        // The value is stored unchanged; from API 17 it goes to the Global table, below that to
        // the System table.
        if (Build.VERSION.SDK_INT >= 17) {
            state = Settings.Global.putInt(cr, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, value) ? true : false;
        }
        else {
            state = Settings.System.putInt(cr, Settings.System.STAY_ON_WHILE_PLUGGED_IN, value) ? true : false;
        }
        
        return state;
    }
    
    private boolean setBackgroundData(boolean enable) {
        Context context = ((SystemHelperImpl) this).context;
        // The key is given as a literal string in the Secure table.
        int state = Settings.Secure.putInt(context.getContentResolver(), 
        		"background_data", enable ? 1 : 0) ? 1 : 0;
        return (state != 0);
    }

    private boolean toggleUsb() {
        Context context = ((SystemHelperImpl) this).context;
        boolean state = false;
        
        try {
            final Object conman = context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            Method getTetheredIfaces = conman.getClass().getMethod("getTetheredIfaces");
            getTetheredIfaces.setAccessible(true);
            Object tethered = getTetheredIfaces.invoke(conman);
            // The new state is inferred from the tethered list: an empty list means enable, and a
            // list with one or more interfaces means disable.
            state = ((String[]) tethered).length == 0;
            
            // The returned value becomes whether setUsbTethering succeeded, not the resulting
            // tether state; any exception earlier leaves it false.
            state = ((SystemHelperImpl) this).setUsbTethering(state);
            
        }
        catch (Exception e) {
        }
        
        return state;
    }

    private String getCurrentWifiSsid() {
        Context context = ((SystemHelperImpl) this).context;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = null;

        // Null is returned when there is no WifiManager or no connection info.
        if (wifiManager != null) {
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null) {
                ssid = connectionInfo.getSSID();
            }
        }

        return ssid;
    }
}
