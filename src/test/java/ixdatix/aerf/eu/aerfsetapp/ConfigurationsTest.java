/*
 * Tests saving the held configuration to Firestore under a name (export), and listing, loading and
 * deleting saved configurations (import), all reached through the settings menu of ActivityMain.
 * Configurations are stored as documents under configuracions/EMAIL/equips, with one field per
 * block named "Block0" to "Block127", each holding four numbers. setUp deletes every saved
 * document and clears the static tag and connection flags, so each test starts with no saved
 * configurations and nothing held. The helpers open a preference's screen by calling its click
 * listener directly, then drive that screen's views and answer its dialogs.
 */
package ixdatix.aerf.eu.aerfsetapp;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Configurations: export, and import and delete, from Settings on ActivityMain. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationsTest {
    private static final String EMAIL = "installer2@example.com";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ActivityMain> controller;
    private ActivityMain activity;

    @Before
    public void setUp() {
        AppHost.setUpPhone();
        AppHost.signIn(EMAIL, "nfc");
        // Removes any documents left by an earlier test, so that savedNames() and the import list
        // hold only what the current test adds.
        for (String name : savedNames()) equips().document(name).delete();
        UtilsBleDataHolder.setIsConnected(false);
        UtilsNfcDataHolder.setIsTag(false);
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        activity = controller.get();
        // Lets the activity's first fragment transaction commit before a test opens the drawer.
        idle(0);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private CollectionReference equips() {
        return FirebaseFirestore.getInstance().collection("configuracions").document(EMAIL).collection("equips");
    }

    private List<String> savedNames() {
        List<String> names = new ArrayList<>();
        // Collects the IDs of the saved documents in the order the query returns them;
        // aTakenNameIsOverwrittenOrSavedAsTheFirstFreeNameN relies on that order.
        for (QueryDocumentSnapshot document : equips().get().getResult()) names.add(document.getId());
        return names;
    }

    private Map<String, Object> saved(String name) {
        for (QueryDocumentSnapshot document : equips().get().getResult()) {
            // Returns the document's fields, keyed by block name, or null when no document has
            // that name.
            if (document.getId().equals(name)) return document.getData();
        }
        return null;
    }

    private static Map<String, Object> blocks(int equipment) {
        Map<String, Object> blocks = new HashMap<>();
        // Builds a stored configuration: each block i holds {0, i, 0, 200}, except block 0, whose
        // first number is the equipment code. For example, blocks(1).get("Block7") is [0, 7, 0,
        // 200].
        for (int i = 0; i < 128; i++) blocks.put("Block" + i, Arrays.asList(i == 0 ? equipment : 0, i, 0, 200));
        return blocks;
    }

    /** As after a tag read: block i holds {i, 2, 3, 0xFF}. */
    private void holdTag() {
        // Byte 0xFF is stored as the signed byte -1, so after export a block reads back as longs,
        // for example Block127 as [127, 2, 3, -1].
        for (int i = 0; i < 128; i++) UtilsNfcDataHolder.setBlock(new byte[] {(byte) i, 2, 3, (byte) 0xFF}, i);
        // Without this flag, export is expected to stop at the "no tag" dialog instead of showing
        // the name field.
        UtilsNfcDataHolder.setIsTag(true);
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void openFromSettings(String key) {
        ((NavigationView) activity.findViewById(R.id.navview)).getMenu().performIdentifierAction(R.id.menu_settings, 0);
        idle(0);
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        Preference preference = settings.findPreference(key);
        // Calls the listener directly instead of clicking a row. The 500 ms idle then lets the new
        // screen and any Firestore results settle.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        idle(500);
    }

    private void export(String name) {
        openFromSettings("exportar_preference");
        ((EditText) activity.findViewById(R.id.editTextEquip)).setText(name);
        activity.findViewById(R.id.floatingActionButtonGuardar).performClick();
        idle(0);
    }

    private AlertDialog answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks the button first and then returns the dialog, so callers can still read its
        // message after it has been answered.
        dialog.getButton(button).performClick();
        idle(500);
        return dialog;
    }

    private RecyclerView openImport() {
        openFromSettings("importar_preference");
        return activity.findViewById(R.id.recyclerViewImportar);
    }

    private View row(RecyclerView list, int position) {
        // Does no scrolling, so it only works for positions already laid out on screen; the import
        // lists used here are short enough for that.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> rows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.textViewFileName)).getText().toString());
        }
        return names;
    }

    private void pick(RecyclerView list, int position) {
        row(list, position).performClick();
        // Picking a row is expected to ask for confirmation with the "load this installation"
        // message before anything is loaded.
        assertEquals(app.getString(R.string.vols_carregar_aquesta_instalacio),
                shadowOf(answer(BUTTON_POSITIVE)).getMessage().toString());
    }

    @Test
    public void exportSavesTheHeldBlocksUnderTheGivenName() {
        holdTag();
        export("Door 1");
        assertEquals(app.getString(R.string.guardat_ok), ShadowToast.getTextOfLatestToast());
        Map<String, Object> data = saved("Door 1");
        // All 128 held blocks are saved, one field per block, and the app returns to the settings
        // menu.
        assertEquals(128, data.size());
        assertEquals(Arrays.asList(127L, 2L, 3L, -1L), data.get("Block127"));
        assertTrue(screen() instanceof FragmentSettingsMenu);
    }

    @Test
    public void aTakenNameIsOverwrittenOrSavedAsTheFirstFreeNameN() {
        holdTag();
        export("A");
        // The second export under "A" finds the name taken. Answering negative is expected to save
        // as "A(1)", and the next negative as "A(2)", the first free numbered name each time.
        export("A");
        assertEquals(app.getString(R.string.sobreescriure_fitxer),
                shadowOf(answer(BUTTON_NEGATIVE)).getMessage().toString());
        export("A");
        answer(BUTTON_NEGATIVE);
        UtilsNfcDataHolder.setBlock(new byte[] {9, 9, 9, 9}, 5);
        export("A");
        // Answering positive overwrites "A" itself, so "A" gets the changed block 5 [9, 9, 9, 9],
        // while "A(2)" keeps the block 5 it was saved with, [5, 2, 3, -1].
        answer(BUTTON_POSITIVE);
        assertEquals(Arrays.asList("A", "A(1)", "A(2)"), savedNames());
        assertEquals(Arrays.asList(9L, 9L, 9L, 9L), saved("A").get("Block5"));
        assertEquals(Arrays.asList(5L, 2L, 3L, -1L), saved("A(2)").get("Block5"));
    }

    @Test
    public void exportNeedsATagOrDeviceAndAName() {
        openFromSettings("exportar_preference");
        // With nothing held, export is expected to show the "no tag" dialog and stay on the
        // settings menu.
        assertEquals(app.getString(R.string.no_hi_ha_tag), shadowOf(answer(BUTTON_POSITIVE)).getMessage().toString());
        assertTrue(screen() instanceof FragmentSettingsMenu);

        holdTag();
        export("");
        assertEquals(app.getString(R.string.required),
                ((EditText) activity.findViewById(R.id.editTextEquip)).getError().toString());
        // A name containing a slash is rejected with its own error; an empty name gives the
        // "required" error. Neither is saved.
        export("Door/1");
        assertEquals(app.getString(R.string.nom_sense_barra),
                ((EditText) activity.findViewById(R.id.editTextEquip)).getError().toString());
        assertTrue(savedNames().isEmpty());
    }

    @Test
    public void leavingBeforeTheSaveEndsStillSavesAndSaysSo() {
        holdTag();
        openFromSettings("exportar_preference");
        ((EditText) activity.findViewById(R.id.editTextEquip)).setText("Door 2");
        activity.findViewById(R.id.floatingActionButtonGuardar).performClick();
        // Going back right after pressing save, before any idling, is expected to leave the save
        // to complete and still show the "saved" toast.
        activity.onBackPressed();
        idle(0);
        assertEquals(app.getString(R.string.guardat_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(128, saved("Door 2").size());
        assertTrue(screen() instanceof FragmentSettingsMenu);
    }

    @Test
    public void importListsDefaultsAndSavedOnesAndLoadsThePickedOne() {
        equips().document("Shop door").set(blocks(1));
        RecyclerView list = openImport();
        // The two bundled defaults come first, followed by the saved configurations.
        assertEquals(Arrays.asList("POWER DEFAULT", "POWER VAR DEFAULT", "Shop door"), rows(list));

        pick(list, 2);
        // Block 0 of "Shop door" starts with 1, and the loaded equipment is expected to be named
        // "POWER VAR".
        assertEquals("POWER VAR", UtilsNfcDataHolder.getEquip());
        // 200 does not fit in a signed byte, so it is compared as (byte) 200.
        assertArrayEquals(new byte[] {0, 7, 0, (byte) 200}, UtilsNfcDataHolder.getBlock(7));
        assertTrue(screen() instanceof FragmentAdminViewPager);
        assertEquals("POWER VAR", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void importShowsEveryButtonOfScrolledRowsAndResumesSignedOut() {
        // Twenty saved documents plus the two defaults make the list long enough to scroll.
        // Scrolling by one list height brings reused rows on screen, and every child then on
        // screen is expected to show both the delete and share buttons.
        for (int i = 10; i < 30; i++) equips().document("Door " + i).set(blocks(0));
        RecyclerView list = openImport();
        list.scrollBy(0, list.getHeight());
        idle(100);
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(View.VISIBLE, list.getChildAt(i).findViewById(R.id.imageButtonDelete).getVisibility());
            assertEquals(View.VISIBLE, list.getChildAt(i).findViewById(R.id.imageButtonShare).getVisibility());
        }

        FirebaseAuth.getInstance().signOut();
        // Pausing and resuming after sign-out is expected to reload the list for no user and leave
        // it empty.
        controller.pause().resume();
        idle(0);
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recyclerViewImportar)).getAdapter().getItemCount());
    }

    @Test
    public void savedOnesCanBeDeletedAndDefaultsLoadFromTheBundledFiles() {
        equips().document("Old door").set(blocks(0));
        RecyclerView list = openImport();
        // The default at row 0 has no delete button, while the saved configuration at row 2 does.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.imageButtonDelete).getVisibility());
        row(list, 2).findViewById(R.id.imageButtonDelete).performClick();
        assertEquals(app.getString(R.string.vols_esborrar_la_instalacio),
                shadowOf(answer(BUTTON_POSITIVE)).getMessage().toString());
        assertTrue(savedNames().isEmpty());
        assertEquals(2, list.getAdapter().getItemCount());

        // Zeroes block 8 first, so the assertion below proves that picking the "POWER VAR DEFAULT"
        // row loads block 8 from the bundled file.
        UtilsNfcDataHolder.setBlock(new byte[4], 8);
        pick(list, 1);
        assertEquals("POWER VAR", UtilsNfcDataHolder.getEquip());
        assertArrayEquals(new byte[] {0, 30, 0, 30}, UtilsNfcDataHolder.getBlock(8));
        assertTrue(screen() instanceof FragmentAdminViewPager);
    }
}
