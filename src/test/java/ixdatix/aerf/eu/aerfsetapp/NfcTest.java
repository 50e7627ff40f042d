/*
 * Drives the app's NFC paths end to end under Robolectric, with no real tag. Each test builds a
 * simulated tag through ShadowNfcV and NfcCommands and seeds its Firestore document. It then
 * launches ActivityMain or ActivityChangePassword and hands the tag over as a TAG_DISCOVERED
 * intent. Finally it checks the snackbar or toast, the visible fragment, the static
 * UtilsNfcDataHolder state and the fields written to the tag's document. Because the holder is
 * static, setUp resets it before every test so that one test's tag or flags cannot carry into the
 * next. The last two tests call NfcCommands' value helpers directly, without an activity.
 */
package ixdatix.aerf.eu.aerfsetapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * NFC: read a tag, write a tag and change a tag's password, from ActivityMain (technology
 * "nfc") or ActivityChangePassword, a tag with a given UID handed over as Android does, through
 * NfcCommands and the tag, to the snackbar or toast and the tag's Firestore document.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcTest {
    /**
     * Application context, used to look up string resources and the location service.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A separate NfcCommands used by the tests themselves to write blocks onto simulated tags and
     * to read or present passwords afterwards, so each check inspects the tag rather than the
     * app's view of it.
     */
    private final NfcCommands nfcCommands = new NfcCommands();

    @Before
    public void setUp() {
        AppHost.setUpPhone();
        // The second argument "nfc" selects the NFC technology, which is why ActivityMain first
        // shows FragmentReadWriteMode in these tests.
        AppHost.signIn("installer@example.com", "nfc");
        // A last known GPS fix at 41.39, 2.17: the write test grants fine location and expects
        // latitud 41.39 in the document, while the read test grants nothing and expects no
        // latitud.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.39);
        here.setLongitude(2.17);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // the tasks' background work runs at once; their results arrive when the main looper idles
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // as the app starts: no tag held, reading armed
        UtilsNfcDataHolder.setTag(null);
        // Reading armed means the next discovered tag is read rather than written.
        UtilsNfcDataHolder.setIsReading(true);
        UtilsNfcDataHolder.setIsWriting(false);
        // An empty equipment name, so a name decoded in an earlier test cannot satisfy a later
        // assertion.
        UtilsNfcDataHolder.setEquip("");
    }

    /** UID as Android gives it: byte 7 = 0xE0, byte 6 = 0x02 (ST), byte 5 the product. */
    private static byte[] uid(int serial, int product) {
        // Bytes follow Android's order, with the serial first and the fixed 0xE0 last; 0x22..0x55
        // are fill. Varying the serial per test gives each test its own UID and Firestore id:
        // uid(0x01, 0x58) is 01 22 33 44 55 58 02 E0.
        return new byte[] {(byte) serial, 0x22, 0x33, 0x44, 0x55, (byte) product, 0x02, (byte) 0xE0};
    }

    /** A tag holding block 0 (equipment) and block 8, with its Firestore document. */
    private Tag tag(byte[] uid, int equipment, byte[] block8) {
        // Later discoverTag calls with the same UID see these writes, which lets approach() hand
        // the app a fresh Tag object for a tag set up here.
        Tag tag = ShadowNfcV.discoverTag(uid);
        // Byte 0 of block 0 carries the equipment code; the other three bytes stay zero.
        nfcCommands.nfcWriteSingleBlock(tag, false, new byte[] {0, 0}, new byte[] {(byte) equipment, 0, 0, 0});
        nfcCommands.nfcWriteSingleBlock(tag, false, new byte[] {8, 0}, block8);
        // The document starts with only an empty equip, so the fields the tests assert afterwards
        // must come from the app's own read or write.
        Map<String, Object> doc = new HashMap<>();
        doc.put("equip", "");
        FirebaseFirestore.getInstance().collection("targetes_nfc").document(id(uid)).set(doc);
        return tag;
    }

    /**
     * Builds the Firestore document id: the UID bytes in the given order as two-digit upper-case
     * hex, joined by colons, e.g. 01:22:33:44:55:58:02:E0; %02X on a negative byte prints its
     * unsigned value, so (byte) 0xE0 gives E0.
     */
    private static String id(byte[] uid) {
        StringBuilder id = new StringBuilder();
        for (byte b : uid) id.append(id.length() > 0 ? ":" : "").append(String.format("%02X", b));
        return id.toString();
    }

    private static Map<String, Object> doc(byte[] uid) {
        // Scans the whole collection and returns the matching document's fields, or null when none
        // matches; getResult is read at once without waiting on the task.
        for (QueryDocumentSnapshot doc : FirebaseFirestore.getInstance().collection("targetes_nfc").get().getResult()) {
            if (doc.getId().equals(id(uid))) return doc.getData();
        }
        return null;
    }

    /**
     * Runs every message queued on the main looper, which delivers the tasks' results and pending
     * fragment transactions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tag enters the field while the activity is in front. */
    private static void approach(ActivityController<?> controller, byte[] uid) {
        // A new Tag for the UID arrives through onNewIntent, as when a tag enters the field over a
        // foreground activity; idling afterwards lets the resulting read or write finish.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcV.discoverTag(uid)));
        idle();
    }

    private static String snackbar(ActivityMain activity) {
        return ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString();
    }

    /**
     * The fragment in content_frame shows the current screen: FragmentReadWriteMode while waiting
     * for a tag, FragmentAdminViewPager once a configuration is held.
     */
    private static Fragment screen(ActivityMain activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private ActivityController<ActivityMain> launchMain() {
        // setup() takes the activity through create, start and resume; idling then settles the
        // first fragment.
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        idle();
        return controller;
    }

    @Test
    public void readingATagOpensItsConfiguration() {
        byte[] uid = uid(0x01, 0x58); // M24LR04
        // Equipment 0x01 in block 0 and block 8 = 0x20, 30, 0, 45.
        tag(uid, 0x01, new byte[] {0x20, 30, 0, 45}); // POWER VAR; protocol 0x20 is out of range
        ActivityController<ActivityMain> controller = launchMain();
        ActivityMain activity = controller.get();
        assertTrue(screen(activity) instanceof FragmentReadWriteMode);

        approach(controller, uid);

        assertEquals(app.getString(R.string.read_successful), snackbar(activity));
        assertTrue(screen(activity) instanceof FragmentAdminViewPager);
        assertEquals("POWER VAR", activity.getSupportActionBar().getTitle().toString());
        assertEquals(id(uid), ((TextView) activity.findViewById(R.id.textViewID)).getText().toString());
        // Byte 0 comes back as 0x00 while 30, 0 and 45 are kept, so the out-of-range 0x20 is
        // replaced by its default during the read.
        assertArrayEquals(new byte[] {0x00, 30, 0, 45}, UtilsNfcDataHolder.getBlock(8));
        assertTrue(UtilsNfcDataHolder.getIsTag());
        // recorded without the location permission, which NFC never asks for
        assertEquals("POWER VAR", doc(uid).get("equip"));
        // The installer recorded is the email the test signed in with.
        assertEquals("installer@example.com", doc(uid).get("instalador"));
        assertNull(doc(uid).get("latitud"));
    }

    @Test
    public void writingATagStoresTheHeldConfiguration() {
        // With fine location granted, the write should record the fix set up in setUp.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        byte[] uid = uid(0x02, 0x24); // ST25DV04
        tag(uid, 0x00, new byte[] {1, 10, 0, 20});
        ActivityController<ActivityMain> controller = launchMain();
        ActivityMain activity = controller.get();
        approach(controller, uid);
        // Changes block 8 byte 1 from 10 to 40 in the held configuration, so the tag must end up
        // holding something that differs from what was read.
        UtilsNfcDataHolder.setByteToBlock((byte) 40, 8, 1);

        // The button only arms writing and returns to the read/write screen; the tag is written on
        // the next approach.
        activity.findViewById(R.id.buttonWrite).performClick();
        idle();
        assertTrue(screen(activity) instanceof FragmentReadWriteMode);
        // Clears the document, so the installer, equipment and latitude checked below can only
        // come from the write.
        FirebaseFirestore.getInstance().collection("targetes_nfc").document(id(uid)).set(new HashMap<>());

        approach(controller, uid);
        Map<String, Object> doc = doc(uid);
        assertEquals("installer@example.com", doc.get("instalador"));
        // Equipment code 0x00 in block 0 decodes to POWER.
        assertEquals("POWER", doc.get("equip"));
        assertEquals(41.39, (double) doc.get("latitud"), 1e-9);

        assertEquals(app.getString(R.string.write_successful), snackbar(activity));
        assertTrue(screen(activity) instanceof FragmentAdminViewPager);
        byte[] answer = nfcCommands.nfcReadSingleBlock(ShadowNfcV.discoverTag(uid), (byte) 8);
        // The read answer starts with a 0x00 status byte, followed by the four data bytes 1, 40,
        // 0, 20: the edited byte is on the tag and the others are unchanged.
        assertArrayEquals(new byte[] {0x00, 1, 40, 0, 20}, answer);
        // Writing is disarmed once the write finishes.
        assertFalse(UtilsNfcDataHolder.getIsWriting());
    }

    @Test
    public void changingATagsPasswordPresentsTheOldOneAndWritesTheNewOne() {
        byte[] uid = uid(0x03, 0x59); // M24LR04
        tag(uid, 0x02, new byte[4]);
        ActivityController<ActivityChangePassword> controller =
                Robolectric.buildActivity(ActivityChangePassword.class).setup();
        ActivityChangePassword activity = controller.get();
        EditText newPassword = activity.findViewById(R.id.editTextNewPassword);

        // A two-digit password is rejected with an error on the field, before any tag is involved.
        newPassword.setText("12");
        activity.findViewById(R.id.floatingActionButtonUpdatePassword).performClick();
        assertEquals(app.getString(R.string.digit_password_requiered), newPassword.getError().toString());

        newPassword.setText("4321");
        // A valid four-digit password arms the change; it happens when the tag is approached.
        activity.findViewById(R.id.floatingActionButtonUpdatePassword).performClick();
        approach(controller, uid);

        assertEquals(app.getString(R.string.write_password_succesful), ShadowToast.getTextOfLatestToast());
        assertEquals("4321", doc(uid).get("password"));
        Tag tag = ShadowNfcV.discoverTag(uid);
        // The old password is refused with an ISO 15693 error response (flag 0x01), while "4321"
        // presented as the bytes 4, 3, 2, 1 is accepted with 0x00, so the digits are written one
        // per byte.
        assertArrayEquals(new byte[] {0x01, 0x0F}, nfcCommands.nfcSendPresentPasswordCommand(tag, (byte) 1, new byte[4]));
        assertArrayEquals(new byte[] {0x00}, nfcCommands.nfcSendPresentPasswordCommand(tag, (byte) 1, new byte[] {4, 3, 2, 1}));
    }

    @Test
    public void aWrongStoredPasswordLeavesTheTagsPasswordAsItWas() {
        byte[] uid = uid(0x04, 0x5A); // M24LR04
        tag(uid, 0x02, new byte[4]);
        // Stores an old password that this tag does not hold, so presenting it fails and the
        // change is abandoned.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("password_preference", "1111").commit();
        ActivityController<ActivityChangePassword> controller =
                Robolectric.buildActivity(ActivityChangePassword.class).setup();
        ((EditText) controller.get().findViewById(R.id.editTextNewPassword)).setText("4321");
        controller.get().findViewById(R.id.floatingActionButtonUpdatePassword).performClick();

        approach(controller, uid);

        assertEquals(app.getString(R.string.old_password_incorrect), ShadowToast.getTextOfLatestToast());
        // No password field is written to the document on failure.
        assertNull(doc(uid).get("password"));
        // The tag still accepts the password it had before, so nothing was written to it.
        assertArrayEquals(new byte[] {0x00}, nfcCommands.nfcSendPresentPasswordCommand(
                ShadowNfcV.discoverTag(uid), (byte) 1, new byte[4]));
    }

    @Test
    public void productAndEquipmentAreDecodedFromTheUidAndBlock0() {
        ActivityController<ActivityMain> controller = launchMain();
        ActivityMain activity = controller.get();

        // an ST UID of another product (M24LR64) is an unknown tag
        byte[] m24lr64 = uid(0x05, 0x2C);
        // Product byte 0x2C is refused even though the UID carries the ST bytes.
        tag(m24lr64, 0x00, new byte[4]);
        approach(controller, m24lr64);
        assertEquals(app.getString(R.string.uknown_tag), ShadowToast.getTextOfLatestToast());
        // The holder does not keep an unknown tag.
        assertFalse(UtilsNfcDataHolder.getIsTag());

        // an unknown equipment in block 0 is an unknown tag too
        byte[] unknown = uid(0x06, 0x25);
        tag(unknown, 0x7F, new byte[4]);
        // The previous approach already left the same toast text, so the toast is reset to make
        // sure this approach shows it again.
        ShadowToast.reset();
        approach(controller, unknown);
        assertEquals(app.getString(R.string.uknown_tag), ShadowToast.getTextOfLatestToast());
        // The holder keeps the name spelled exactly "UKNOWN", and the screen stays on read/write.
        assertEquals("UKNOWN", UtilsNfcDataHolder.getEquip());
        assertTrue(screen(activity) instanceof FragmentReadWriteMode);

        // 0x81 (a negative byte) names the POWER VAR FRX
        byte[] frx = uid(0x07, 0x24);
        tag(frx, 0x81, new byte[4]);
        // No toast reset is needed here, because success is reported in the snackbar.
        approach(controller, frx);
        assertEquals("POWER VAR FRX", activity.getSupportActionBar().getTitle().toString());
        assertEquals(app.getString(R.string.read_successful), snackbar(activity));
    }

    @Test
    public void possibleDataKeepsUnsignedValuesWithinBoundsElseTheDefault() {
        // Arguments are value, minimum, maximum and default. 0x0F sits on the upper bound and is
        // kept, so both bounds are inclusive.
        assertEquals(0x0F, nfcCommands.getPossibleData((byte) 0x0F, (byte) 0x00, (byte) 0x0F, (byte) 0x00));
        // 0x10 is one above the maximum, so the default 0x00 is returned.
        assertEquals(0x00, nfcCommands.getPossibleData((byte) 0x10, (byte) 0x00, (byte) 0x0F, (byte) 0x00));
        // 0x00 is below the minimum 0x01, so the default 0x08 is returned.
        assertEquals(0x08, nfcCommands.getPossibleData((byte) 0x00, (byte) 0x01, (byte) 0x1C, (byte) 0x08));
        // 0xC8 is 200, inside 0x01..0xFF
        assertEquals((byte) 0xC8, nfcCommands.getPossibleData((byte) 0xC8, (byte) 0x01, (byte) 0xFF, (byte) 0x08));
        // 99901 exceeds the maximum 99900, so the default is returned; 99900 is also the limit
        // seek bar's maximum in the settings pager.
        assertEquals(99900, nfcCommands.getPossibleDataInt(99901, 100, 99900, 99900));
        // 100 is the inclusive minimum, and the maintenance limit stops at that same value in the
        // settings pager.
        assertEquals(100, nfcCommands.getPossibleDataInt(100, 100, 99900, 99900));
    }

    @Test
    public void nibbleUpdatesKeepTheOtherNibbleAndPercentagesMapTo0To31() {
        // Block 22 byte 2 starts as 0xA5, with distinct nibbles so that each update can be seen to
        // keep the other one.
        UtilsNfcDataHolder.setByteToBlock((byte) 0xA5, 22, 2);
        // High nibble set to 3: 0xA5 becomes 0x35, keeping the low 5.
        nfcCommands.updateHighNibbleBlocks(3, 22, 2);
        assertEquals((byte) 0x35, UtilsNfcDataHolder.getBlock(22)[2]);
        // Low nibble set to 1: 0x35 becomes 0x31, keeping the high 3.
        nfcCommands.updateLowNibbleBlocks(1, 22, 2);
        assertEquals((byte) 0x31, UtilsNfcDataHolder.getBlock(22)[2]);
        // Nibble updates also mark the block as modified.
        assertTrue(UtilsNfcDataHolder.getArrayBlocksModificats(22));

        assertEquals(0, nfcCommands.convertValue20To31(0));
        // A 0..20 value is scaled onto 0..31 and rounded: 10 × 31 / 20 = 15.5 gives 16.
        assertEquals(16, nfcCommands.convertValue20To31(10));
        assertEquals(31, nfcCommands.convertValue20To31(20));
        assertEquals(20, nfcCommands.convertValue31To20((byte) 31));
        // The inverse maps every one of the 21 values back to where it started, so rounding never
        // lands two inputs on the same code.
        for (int i = 0; i <= 20; i++) {
            assertEquals(i, nfcCommands.convertValue31To20(nfcCommands.convertValue20To31(i)));
        }
    }
}
