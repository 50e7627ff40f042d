/*
 * Drives ActivityMain through its Bluetooth LE flows under Robolectric: scanning, bonding,
 * connecting, reading and writing a controller's 128-byte memory, changing its password and
 * disconnecting. Each test builds BleController objects around a memory from eeprom(), launches
 * the activity, and moves the main looper's clock by hand with idle(), so that timed work such as
 * the scan window or the bond delay has finished before anything is asserted. The helpers chain as
 * launch, then scan, then row, then a click, and connect() bundles that sequence. Connection state
 * sits in the static UtilsBleDataHolder, so setUp clears it before every test.
 */
package ixdatix.aerf.eu.aerfsetapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ixdatix.aerf.eu.aerfsetapp.ble.BleController;

/** Bluetooth LE, from ActivityMain with technology "ble", against the controller stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * The MAC address shared by connect() and by the Firestore document that the password test
     * reads back; tests with several controllers give each one its own address instead.
     */
    private static final String ADDRESS = "C0:FF:EE:00:00:01";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityMain activity;

    @Before
    public void setUp() {
        // Location permissions are granted up front so that the scan button starts a scan straight
        // away; scanWaitsForBluetoothAndTheLocationPermission withdraws one of them on purpose.
        AppHost.setUpPhone();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        AppHost.signIn("ble.installer@example.com", "ble");
        // The connected flag is static and outlives a test, so a test that ends connected would
        // otherwise leak that state into the next one.
        UtilsBleDataHolder.setIsConnected(false);
    }

    /** A controller's memory: block 0 byte 0 names the equipment, the rest a plain configuration. */
    private static byte[] eeprom(int equipment) {
        byte[] eeprom = new byte[128];
        // Byte 0 is the equipment code; equipmentByteNamesTheEquipment lists the codes it expects,
        // for example 0x01 for "POWER VAR".
        eeprom[0] = (byte) equipment;
        byte[] timers = {0, 30, 0, 30, 0, 30, 1, 8, 8, 0, 0, 0};
        // Offset 32 is block 8 at four bytes per block, so the twelve timer bytes fill blocks 8 to
        // 10, and byte 33 starts out as 30.
        System.arraycopy(timers, 0, eeprom, 32, timers.length);
        return eeprom;
    }

    private void idle(long millis) {
        // Advances the paused main looper's clock by the given time and runs every task that falls
        // due, including delayed posts. Idling for 0 runs only what is already pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void launch() {
        // setup() takes the activity through create, start and resume, and the idle that follows
        // lets its first fragment transaction commit.
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle(0);
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Scan button pressed; the given controllers advertise during the 3 s scan. */
    private RecyclerView scan(BleController... controllers) {
        // The controllers begin advertising only after the click, so they appear while the scan
        // that the click started is running. Idling for 3000 ms then lets that scan finish and its
        // results reach the list.
        activity.findViewById(R.id.floatingActionButtonScan).performClick();
        for (BleController controller : controllers) controller.advertise();
        idle(3000);
        return activity.findViewById(R.id.recyclerViewScan);
    }

    private View row(RecyclerView list, int position) {
        // A RecyclerView only creates holders for rows that have been laid out. Scrolling first
        // and idling for the layout pass keeps findViewHolderForAdapterPosition from returning
        // null for rows further down.
        list.scrollToPosition(position);
        idle(20);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Launch, scan, tap the controller, let it bond (1 s), connect and be read. */
    private BleController connect(String name, byte[] eeprom) {
        // An RSSI of -60 dBm matches what the scan row is expected to show as "-60 dBm".
        BleController controller = new BleController(name, ADDRESS, -60, eeprom);
        launch();
        // Returns the controller so that a test can inspect or change its memory and password
        // after the app has connected.
        row(scan(controller), 0).performClick();
        idle(1000);
        return controller;
    }

    private String snackbar() {
        // Reads the text of whichever snackbar is currently attached, so it reflects only the most
        // recent message.
        return ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString();
    }

    private String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    private void clickPager(int id) {
        // Looks the view up inside the current content fragment rather than the activity. The
        // button IDs belong to the pager screen that a successful connection shows.
        screen().getView().findViewById(id).performClick();
        idle(0);
    }

    @Test
    public void scanListsControllersWithAddressRssiAndPairing() {
        launch();
        assertTrue(screen() instanceof FragmentScan);
        RecyclerView list = scan(new BleController("Green-Touch 0001", ADDRESS, -60, eeprom(0)));

        View row = row(list, 0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Green-Touch 0001", ((TextView) row.findViewById(R.id.device_name)).getText().toString());
        assertEquals(ADDRESS, ((TextView) row.findViewById(R.id.device_address)).getText().toString());
        assertEquals("-60 dBm", ((TextView) row.findViewById(R.id.device_RSSI)).getText().toString());
        assertEquals(app.getString(R.string.not_paired),
                ((TextView) row.findViewById(R.id.button_clear_bonded_device)).getText().toString());
    }

    @Test
    public void scanWaitsForBluetoothAndTheLocationPermission() {
        // With the adapter off, pressing scan is expected to animate the enable button instead of
        // starting a scan. Pressing that button then hides it, and a scan afterwards finds the
        // controller.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        launch();
        activity.findViewById(R.id.floatingActionButtonScan).performClick();
        assertNotNull(activity.findViewById(R.id.buttonEnableBluetooth).getAnimation());

        activity.findViewById(R.id.buttonEnableBluetooth).performClick();
        idle(0);
        assertEquals(View.GONE, activity.findViewById(R.id.buttonEnableBluetooth).getVisibility());
        assertEquals(1, scan(new BleController("Green-Touch 0001", ADDRESS, -60, eeprom(0))).getAdapter().getItemCount());

        // Withdrawing fine location makes the next scan press show an explanation dialog first,
        // and only its positive button leads to a runtime permission request.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.findViewById(R.id.floatingActionButtonScan).performClick();
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.location_permission_message), shadowOf(explanation).getMessage().toString());
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void leavingWhileScanningEndsTheScan() {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        idle(0);
        controller.get().findViewById(R.id.floatingActionButtonScan).performClick();
        // The activity is destroyed before the 3 s scan window closes. Idling past that window
        // then checks that no scan callback is still registered with the LE scanner.
        controller.pause().stop().destroy();
        idle(3000);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void tappingAnUnpairedControllerBondsConnectsAndReadsIt() {
        BleController controller = new BleController("Green Touch_0001", ADDRESS, -60, eeprom(0x01));
        launch();
        row(scan(controller), 0).performClick();
        // Idling for 0 shows the bonding progress dialog before the 1 s bond completes; the later
        // idle(1000) completes the bond, the connection and the first read.
        idle(0);
        assertEquals(app.getString(R.string.bonding),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.progressBarText)).getText().toString());

        idle(1000);
        assertEquals(app.getString(R.string.bonded), ShadowToast.getTextOfLatestToast());
        assertEquals(ADDRESS, ((TextView) activity.findViewById(R.id.textViewID)).getText().toString());
        assertTrue(screen() instanceof FragmentAdminViewPager);
        // Equipment byte 0x01 is expected to be named "POWER VAR" in the toolbar title.
        assertEquals("POWER VAR", title());
        assertEquals(app.getString(R.string.read_successful), snackbar());
    }

    @Test
    public void writeAndInitialiseSendTheConfigurationToTheController() {
        BleController controller = connect("Green-Touch 0001", eeprom(0x00));
        // Sets block 8, byte 1 in the held configuration. Once written, it lands at memory offset
        // 8 * 4 + 1 = 33, replacing the 30 that eeprom() put there.
        UtilsNfcDataHolder.setByteToBlock((byte) 45, 8, 1);

        clickPager(R.id.buttonWrite);
        assertEquals(45, controller.getEeprom()[8 * 4 + 1]);
        assertEquals(app.getString(R.string.write_successful), snackbar());

        clickPager(R.id.buttonInicialitzar);
        // Initialising asks for confirmation first; only the positive answer writes it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // After initialising, offset 24 * 4 + 1 = 97 holds 0xAA. The 4 s idle that follows covers
        // the read-back, which is expected to report a successful read.
        assertEquals((byte) 0xAA, controller.getEeprom()[24 * 4 + 1]);
        idle(4000);
        assertEquals(app.getString(R.string.read_successful), snackbar());
    }

    @Test
    public void settingsWriteTheControllerPassword() {
        // Puts a document for this controller's address in the targetes_ble collection before
        // connecting; the test later expects the new password to appear in that document.
        FirebaseFirestore.getInstance().collection("targetes_ble").document(ADDRESS)
                .set(Collections.singletonMap("equip", "POWER"));
        BleController controller = connect("Green-Touch 0001", eeprom(0x00));

        NavigationView navView = activity.findViewById(R.id.navview);
        navView.getMenu().performIdentifierAction(R.id.menu_settings, 0);
        idle(0);
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        // What the preference's dialog does on OK
        Preference password = settings.findPreference("ble_password_preference");
        // Calls the change listener directly with the value the dialog would pass. Each digit of
        // "12-34-56" is expected to become one byte in order, giving {1, 2, 3, 4, 5, 6}, and the
        // dashes are dropped.
        password.getOnPreferenceChangeListener().onPreferenceChange(password, "12-34-56");
        idle(0);

        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, controller.getPassword());
        assertEquals(app.getString(R.string.write_password_succesful), snackbar());
        Object stored = null;
        // Scans the whole collection and keeps the password field of the document whose ID is the
        // controller's address; stored stays null if no such document exists.
        for (QueryDocumentSnapshot document : FirebaseFirestore.getInstance().collection("targetes_ble").get().getResult()) {
            if (document.getId().equals(ADDRESS)) stored = document.getData().get("password");
        }
        assertEquals("12-34-56", stored);
    }

    @Test
    public void disconnectingOrLosingTheControllerReturnsToTheScanScreen() {
        BleController controller = connect("Green-Touch 0001", eeprom(0x00));

        // The pager's connect button disconnects when a controller is connected, which returns the
        // app to the scan screen and clears the static flag.
        clickPager(R.id.buttonConnect);
        assertTrue(screen() instanceof FragmentScan);
        assertEquals("Dispositiu desconnectat", snackbar());
        assertFalse(UtilsBleDataHolder.getIsConnected());

        // Paired now: a tap connects at once; then the controller goes away
        row(scan(controller), 0).performClick();
        // Idling for 0 is enough here, unlike the 1 s that connect() waits for bonding.
        idle(0);
        assertTrue(screen() instanceof FragmentAdminViewPager);
        // Losing the controller without a button press is expected to end in the same scan screen
        // and snackbar as a manual disconnect.
        controller.goAway();
        idle(0);
        assertTrue(screen() instanceof FragmentScan);
        assertEquals("Dispositiu desconnectat", snackbar());
    }

    @Test
    public void rssiGivesFiveSignalLevels() {
        // Each RSSI is expected to give the icon at the same index; for example -86 dBm shows the
        // low icon and -85 dBm the medium one.
        int[] rssis = {-86, -85, -78, -70, -63};
        int[] icons = {R.drawable.ic_action_signal_low, R.drawable.ic_action_signal_medium,
                R.drawable.ic_action_signal_medium2, R.drawable.ic_action_signal_high, R.drawable.ic_action_signal_full};
        BleController[] controllers = new BleController[rssis.length];
        for (int i = 0; i < rssis.length; i++) {
            // Appending the index gives each controller its own address, so the five rows stay
            // separate entries.
            controllers[i] = new BleController("Green-Touch " + i, "C0:FF:EE:00:00:1" + i, rssis[i], eeprom(0));
        }
        launch();
        RecyclerView list = scan(controllers);
        for (int i = 0; i < rssis.length; i++) {
            ImageView level = row(list, i).findViewById(R.id.imageViewSignalLevel);
            assertEquals(icons[i], shadowOf(level.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void bothNameFamiliesAreListedAndServedOnTheirOwnUuids() {
        BleController underscore = new BleController("Green Touch_0001", "C0:FF:EE:00:00:10", -60, eeprom(0x00));
        BleController dash = new BleController("Green-Touch 0002", "C0:FF:EE:00:00:11", -60, eeprom(0x02));
        launch();
        // The "Printer" controller advertises as well but is expected to be left out, leaving two
        // rows: the underscore name at position 0 and the dash name at position 1.
        RecyclerView list = scan(new BleController("Printer", "C0:FF:EE:00:00:09", -50, eeprom(0)), underscore, dash);
        assertEquals(2, list.getAdapter().getItemCount());

        // The underscore controller's equipment byte 0x00 names "POWER", and the dash controller's
        // 0x02 names "DUAL2H".
        String[] equipment = {"POWER", "DUAL2H"};
        for (int i = 0; i < 2; i++) {
            row(list, i).performClick();
            idle(1000);
            assertEquals(equipment[i], title());
            clickPager(R.id.buttonWrite);
            assertEquals(app.getString(R.string.write_successful), snackbar());
            // Writes a password with no dashes straight through the activity rather than through
            // the settings screen.
            activity.changeBlePassword("123456");
            idle(0);
            assertEquals(app.getString(R.string.write_password_succesful), snackbar());
            clickPager(R.id.buttonConnect);
            // Disconnecting returns to the scan screen, so the list is rebuilt from a fresh scan
            // before the next controller is tapped.
            list = scan(underscore, dash);
        }
    }

    @Test
    public void equipmentByteNamesTheEquipment() {
        BleController controller = connect("Green-Touch 0001", eeprom(0x00));
        int[] bytes = {0x00, 0x01, 0x80, 0x81, 0x02};
        String[] names = {"POWER", "POWER VAR", "POWER FRX", "POWER VAR FRX", "DUAL2H"};
        for (int i = 0; i < bytes.length; i++) {
            // Changes the controller's memory under the connected app; the read button then
            // fetches it again and the title follows the new byte.
            controller.getEeprom()[0] = (byte) bytes[i];
            clickPager(R.id.buttonRead);
            assertEquals(names[i], title());
        }
    }

    @Test
    public void blankControllerIsLeftAndUnknownOneIsOfferedTheConfiguration() {
        byte[] blank = eeprom(0x00);
        // Byte 3 set to 0xAA is expected to make the app drop the connection and return to the
        // scan screen.
        blank[3] = (byte) 0xAA;
        connect("Green-Touch 0001", blank);
        assertTrue(screen() instanceof FragmentScan);
        assertFalse(UtilsBleDataHolder.getIsConnected());

        // Equipment byte 0x7F is not among the codes named above, and the app is expected to offer
        // to copy the configuration; accepting sets offset 97 to 0xAA, the same marker that
        // initialising writes.
        BleController unknown = connect("Green-Touch 0002", eeprom(0x7F));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.want_to_copy_to_card), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals((byte) 0xAA, unknown.getEeprom()[24 * 4 + 1]);
    }
}
