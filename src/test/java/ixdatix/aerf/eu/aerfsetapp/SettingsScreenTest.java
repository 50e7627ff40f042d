/*
 * Robolectric tests that drive the settings screen of ActivityMain. setUp prepares the phone
 * through AppHost, signs in with NFC chosen, builds the activity and opens the settings item of
 * the navigation drawer. The helpers tap a preference row by key, pick an item from the list
 * dialog it opens, or type into an edit-text dialog and confirm it. Each helper idles the main
 * looper so posted work and fragment transactions finish before the assertions. receivers and
 * screen then show which technology's listeners are registered and which fragment fills
 * content_frame.
 */
package ixdatix.aerf.eu.aerfsetapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import ixdatix.aerf.eu.aerfsetapp.ble.BleController;

/** Settings: each preference from ActivityMain's drawer, through FragmentSettingsMenu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default store, where AppHost.signIn writes technology_preference and where the
     * assertions read the chosen values back.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityMain activity;

    @Before
    public void setUp() {
        // The phone, the location grant and the sign-in are set before the activity is built, so
        // its startup already sees them.
        AppHost.setUpPhone();
        // AppHost grants only the Bluetooth permissions, so fine location is granted here.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppHost.signIn("settings@example.com", "nfc");
        // Resets the tag through its static setter so no tag is held when the activity starts.
        UtilsNfcDataHolder.setTag(null);
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        NavigationView navView = activity.findViewById(R.id.navview);
        // Fires the drawer item's action as a tap would; the idle that follows commits the
        // fragment change.
        navView.getMenu().performIdentifierAction(R.id.menu_settings, 0);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of the preference with that key in the settings list. */
    private void tap(String key) {
        // The preference list lives in a platform fragment found through getFragmentManager, while
        // screen() reads the support fragment manager for the same container.
        PreferenceFragmentSettings settings =
                (PreferenceFragmentSettings) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        ListView list = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Rows that are not Preferences, or that have another key, are skipped; the first row
            // whose key matches is clicked.
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // The view is null and both the position and the id are i; the list's click
                // listener selects the row by position.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Fails the test with the key when no shown row has it.
        throw new AssertionError("no preference " + key);
    }

    private void chooseFromList(String key, int index) {
        tap(key);
        // The tap has opened a list dialog; the index is zero-based, so 1 picks the second choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    private void type(String key, String text) {
        PreferenceFragmentSettings settings =
                (PreferenceFragmentSettings) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        tap(key);
        ((EditTextPreference) settings.findPreference(key)).getEditText().setText(text);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The receivers the main screen has registered, by the action that tells them apart. */
    private int receivers(String action) {
        int count = 0;
        List<ShadowApplication.Wrapper> wrappers = shadowOf(app).getRegisteredReceivers();
        for (ShadowApplication.Wrapper wrapper : wrappers) {
            // Only receivers whose class is declared inside ActivityMain are counted, so receivers
            // registered elsewhere for the same action are ignored.
            if (wrapper.getBroadcastReceiver().getClass().getEnclosingClass() == ActivityMain.class
                    && wrapper.getIntentFilter().hasAction(action)) count++;
        }
        return count;
    }

    private Object screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void technologySwitchesTheMainScreenBothWays() {
        assertTrue(screen() instanceof FragmentSettingsMenu);

        // Index 1 stores "ble", and the main screen is replaced by the scan screen.
        chooseFromList("technology_preference", 1); // Bluetooth LE
        assertEquals("ble", prefs.getString("technology_preference", null));
        assertTrue(screen() instanceof FragmentScan);
        // Exactly one bond-state receiver is registered and no NFC adapter receiver remains, so
        // switching technology swaps the receivers rather than adding to them.
        assertEquals(1, receivers(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        assertEquals(0, receivers(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));

        NavigationView navView = activity.findViewById(R.id.navview);
        // The switch left settings, so the drawer item is fired again before choosing NFC.
        navView.getMenu().performIdentifierAction(R.id.menu_settings, 0);
        idle();
        chooseFromList("technology_preference", 0); // NFC
        assertEquals("nfc", prefs.getString("technology_preference", null));
        assertTrue(screen() instanceof FragmentReadWriteMode);
        assertEquals(0, receivers(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        assertEquals(1, receivers(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
    }

    @Test
    public void reChosenTechnologyAndAControllerPasswordWithNoDigitChangeNothing() {
        // Choosing the stored value leaves settings open, and the count of one shows the receiver
        // was not registered a second time.
        chooseFromList("technology_preference", 0); // NFC, already chosen
        assertTrue(screen() instanceof FragmentSettingsMenu);
        assertEquals(1, receivers(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));

        // Connected to a controller in Bluetooth LE
        chooseFromList("technology_preference", 1);
        // A controller with a zeroed 128-byte EEPROM and an RSSI of -60.
        BleController controller = new BleController("Green-Touch 0001", "C0:FF:EE:00:00:01", -60, new byte[128]);
        activity.findViewById(R.id.floatingActionButtonScan).performClick();
        controller.advertise();
        // The scan is running before advertise, so its callback hears the result; the three
        // seconds of simulated time let the scan and list update run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        RecyclerView list = activity.findViewById(R.id.recyclerViewScan);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Lets the connection, which the controller posts to the main looper, come up before the
        // connected flag is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(UtilsBleDataHolder.getIsConnected());

        NavigationView navView = activity.findViewById(R.id.navview);
        navView.getMenu().performIdentifierAction(R.id.menu_settings, 0);
        idle();
        // An empty password has no digit, and the null password shows that nothing reached the
        // controller's password characteristic.
        type("ble_password_preference", "");
        assertNull(controller.getPassword());
    }

    @Test
    public void languagePasswordAndRememberMeAreStored() {
        // Index 3 of the language list stores "ca".
        chooseFromList("idioma_preference", 3);
        assertEquals("ca", prefs.getString("idioma_preference", null));

        type("password_preference", "1234");
        assertEquals("1234", prefs.getString("password_preference", null));
        // fewer than four digits are not kept
        type("password_preference", "12");
        assertEquals("1234", prefs.getString("password_preference", null));

        tap("checkbox_preference_recordar_usuari");
        // The checkbox has no stored value before the tap, so true proves the tap checked it.
        assertTrue(prefs.getBoolean("checkbox_preference_recordar_usuari", false));
    }

    @Test
    public void importExportAndTagPasswordOpenTheirScreens() {
        tap("importar_preference");
        assertTrue(screen() instanceof FragmentImportar);
        // Back returns from the import screen to the settings menu.
        activity.onBackPressed();
        idle();
        assertTrue(screen() instanceof FragmentSettingsMenu);

        tap("exportar_preference");
        assertTrue(screen() instanceof FragmentExportar);
        activity.onBackPressed();
        idle();

        tap("change_password_preference");
        // The tag password entry starts ActivityChangePassword instead of replacing the fragment.
        assertEquals(ActivityChangePassword.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
