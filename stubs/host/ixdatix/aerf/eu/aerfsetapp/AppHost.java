package ixdatix.aerf.eu.aerfsetapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;

import java.util.HashSet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * Stand-in for the phone the app runs on, in its host (Robolectric): NFC present and on,
 * Bluetooth LE present and on with no paired devices, GPS on, and the app's BLEService bound when the app binds it.
 * As a phone of SDK 31 or later does for an app that targets SDK 30, it grants BLUETOOTH_SCAN and BLUETOOTH_CONNECT.
 */
public final class AppHost {

    private AppHost() {
    }

    public static void setUpPhone() {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager packageManager = app.getPackageManager();
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        BLEService service = Robolectric.setupService(BLEService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BLEService.class), service.onBind(null));
    }

    /** An installer with an account, signed in, who chose the technology in Settings. */
    public static void signIn(String email, String technology) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("technology_preference", technology).commit();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret");
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret");
    }
}
