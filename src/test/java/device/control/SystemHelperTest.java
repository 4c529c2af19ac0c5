/*
 * Drives helper_service through its binder, one transaction per switch, and checks the effect the
 * host can observe. That covers settings written to the content resolver, location, Wi-Fi and NFC
 * state, and the airplane broadcast. It also covers the tethering standin's request log, the
 * reported SSID and the refusal of a foreign interface token. Before each test a tethering standin
 * is registered and a fresh helper is bound. Calls go through Start.transact, which idles the main
 * looper, so each effect is visible when the call returns.
 */
package device.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;

import ccc71.at.system.Start;
import ccc71.at.system.helper_service;

import java.util.Arrays;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TetheringService;

@RunWith(RobolectricTestRunner.class)
public class SystemHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private TetheringService tethering;
    private IBinder helper;

    /**
     * Registering before binding puts the standin in place for the helper's tethering calls. The
     * returned instance is kept so the test can read its request log.
     */
    @Before
    public void bindHelper() {
        tethering = TetheringService.register();
        helper = Start.bind(helper_service.class);
    }

    /**
     * Reads the int result; every switch asserted here answers 1.
     */
    private int call(int code, Integer arg) throws Exception {
        return Start.transact(helper, code, arg).readInt();
    }

    @Test
    public void settingsSwitchesWriteTheirSettings() throws Exception {
        ContentResolver cr = context.getContentResolver();
        // All eight switches are sent before any setting is read, so a switch that wrote another
        // switch's key would show up in the checks below.
        assertEquals(1, call(SystemHelperStub.TRANSACTION_setBackgroundData, 1));
        assertEquals(1, call(SystemHelperStub.TRANSACTION_setADBEnabled, 1));
        assertEquals(1, call(SystemHelperStub.TRANSACTION_setAutoOrientation, 0));
        assertEquals(1, call(SystemHelperStub.TRANSACTION_setMassStorageEnabled, 1));
        assertEquals(1, call(SystemHelperStub.TRANSACTION_setAllowInstallNonMarket, 1));
        assertEquals(1, call(SystemHelperStub.TRANSACTION_setWifiSleepPolicy, 2));
        assertEquals(1, call(SystemHelperStub.TRANSACTION_setStayAwake, 3));
        assertEquals(1, call(SystemHelperStub.TRANSACTION_setAirplaneMode, 1));

        // Each key is read from the table the helper writes it to: background data, ADB and mass
        // storage in Secure, rotation in System, and the rest in Global.
        assertEquals(1, Settings.Secure.getInt(cr, "background_data"));
        assertEquals(1, Settings.Secure.getInt(cr, Settings.Secure.ADB_ENABLED));
        assertEquals(0, Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(1, Settings.Secure.getInt(cr, "usb_mass_storage_enabled"));
        assertEquals(1, Settings.Global.getInt(cr, Settings.Global.INSTALL_NON_MARKET_APPS));
        assertEquals(2, Settings.Global.getInt(cr, Settings.Global.WIFI_SLEEP_POLICY));
        assertEquals(3, Settings.Global.getInt(cr, Settings.Global.STAY_ON_WHILE_PLUGGED_IN));
        assertEquals(1, Settings.Global.getInt(cr, Settings.Global.AIRPLANE_MODE_ON));
        // get(0) relies on the airplane switch being the only call in this test that sends a
        // broadcast. Its state extra is true, matching argument 1.
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, broadcast.getAction());
        assertTrue(broadcast.getBooleanExtra("state", false));
    }

    @Test
    public void locationSwitchesTurnLocationOnAndReplyWhenOff() throws Exception {
        LocationManager locations = context.getSystemService(LocationManager.class);
        for (int code : new int[] {SystemHelperStub.TRANSACTION_setGPSEnabled, SystemHelperStub.TRANSACTION_setLocationEnabled}) {
            // Location is forced off on each round for both transaction codes, so turning it on is
            // the call's own doing.
            shadowOf(locations).setLocationEnabled(false);
            assertEquals(1, call(code, 1));
            assertTrue(locations.isLocationEnabled());
            // from API 29 a single provider can no longer be switched, so off only replies
            assertEquals(1, call(code, 0));
        }
    }

    @Test
    public void radioSwitchesSetWifiNfcAndNetworkType() throws Exception {
        WifiManager wifi = context.getSystemService(WifiManager.class);
        // Wi-Fi is switched off first and then on, so each assertion follows a call that changed
        // the state.
        call(SystemHelperStub.TRANSACTION_setWifiEnabled, 0);
        assertFalse(wifi.isWifiEnabled());
        call(SystemHelperStub.TRANSACTION_setWifiEnabled, 1);
        assertTrue(wifi.isWifiEnabled());

        // Without the NFC feature the platform hands out no adapter, so the feature is declared
        // before the switch.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        call(SystemHelperStub.TRANSACTION_setNFCEnabled, 1);
        assertTrue(NfcAdapter.getDefaultAdapter(context).isEnabled());
        call(SystemHelperStub.TRANSACTION_setNFCEnabled, 0);
        assertFalse(NfcAdapter.getDefaultAdapter(context).isEnabled());

        // a remote call arrives on a binder thread, which has no looper of its own
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(SystemHelperStub.DESCRIPTOR);
        data.writeInt(9);
        // The FutureTask yields transact's boolean, which is true when the call was handled.
        FutureTask<Boolean> remote = new FutureTask<>(() -> helper.transact(SystemHelperStub.TRANSACTION_setPreferredNetworkType, data, reply, 0));
        new Thread(remote).start();
        // get blocks until transact returns on the other thread.
        assertTrue(remote.get());
        // This runs whatever the call handed to the main looper before the reply and the setting
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        reply.readException();
        assertEquals(1, reply.readInt());
        // The value 9 is written straight through to the preferred_network_mode setting.
        assertEquals(9, Settings.Secure.getInt(context.getContentResolver(), "preferred_network_mode"));
    }

    @Test
    public void tetheringRequestsReachTheTetheringService() throws Exception {
        // Only some of these results are asserted; the log below checks every call, in order.
        assertEquals(1, call(SystemHelperStub.TRANSACTION_setWifiTetherEnabled, 1));
        call(SystemHelperStub.TRANSACTION_setWifiTetherEnabled, 0);
        assertEquals(1, call(SystemHelperStub.TRANSACTION_toggleUsbTethering, 1));
        // USB is tethered now, so the toggle turns it off, and then on again
        assertEquals(1, call(SystemHelperStub.TRANSACTION_toggleUsb, null));
        assertEquals(1, call(SystemHelperStub.TRANSACTION_toggleUsb, null));
        call(SystemHelperStub.TRANSACTION_toggleBluetoothTethering, 1);

        // The log holds one entry per call. Wifi tethering start and stop carry 0, the USB entries
        // track on, off and on again, and the Bluetooth call names bt-pan.
        assertEquals(Arrays.asList("start 0", "stop 0", "usb true", "usb false", "usb true", "tether bt-pan"), tethering.requests);
    }

    @Test
    public void currentWifiSsidIsTheConnectedOne() throws Exception {
        WifiInfo info = new WifiInfo.Builder().setSsid("home".getBytes()).build();
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(info);

        // The SSID comes back as WifiInfo reports a UTF-8 name, wrapped in double quotes.
        assertEquals("\"home\"", Start.transact(helper, SystemHelperStub.TRANSACTION_getCurrentWifiSsid, null).readString());
    }

    @Test
    public void wrongInterfaceTokenIsRefused() throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // A token other than SystemHelperStub.DESCRIPTOR is refused through the reply; transact
        // itself returns normally.
        data.writeInterfaceToken("other.interface");
        data.writeInt(1);
        helper.transact(SystemHelperStub.TRANSACTION_setADBEnabled, data, reply, 0);

        assertThrows(SecurityException.class, reply::readException);
        // The default of 0 covers an unset key, so this shows that the refused call wrote nothing.
        assertEquals(0, Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0));
    }
}
