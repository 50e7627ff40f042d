/*
 * Covers start-up and the main screen. ActivityLoad chooses between the sign-in activity and
 * ActivityMain, and launch() builds whichever activity it starts. The tests also check that the
 * stored ID picks the toolbar colour and the technology the first screen, the drawer items,
 * copying the ID, and the help page. setUp signs out, clears the static tag and equipment holders
 * and resets the default locale, because each of these persists across tests. signedIn() stores
 * the ID preference, signs in a fresh account and launches, so every call gets a new user.
 */
package ixdatix.aerf.eu.aerfsetapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start, sign out and back, client and technology, drawer, copy the id, help. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Static so that every signedIn() call across the whole test class uses a distinct email.
     */
    private static int accounts;

    @Before
    public void setUp() {
        AppHost.setUpPhone();
        FirebaseAuth.getInstance().signOut();
        UtilsNfcDataHolder.setTag(null);
        UtilsNfcDataHolder.setEquip("");
        UtilsBleDataHolder.setIsConnected(false);
        Locale.setDefault(Locale.ENGLISH);
    }

    private Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(app, ActivityLoad.class);
        Activity load = Robolectric.buildActivity(ActivityLoad.class, intent).setup().get();
        // ActivityLoad does not show the next screen itself; the test reads the intent it started
        // and builds that activity from it.
        Intent next = shadowOf(load).getNextStartedActivity();
        return Robolectric.buildActivity(classOf(next), next).setup().get();
    }

    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            // An unknown class in the started intent fails the test rather than being ignored.
            throw new AssertionError(e);
        }
    }

    private ActivityMain signedIn(String id, String technology) {
        // commit() writes the preference synchronously, so it is in place before ActivityLoad
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("id", id).commit();
        AppHost.signIn("main" + (++accounts) + "@example.com", technology);
        return (ActivityMain) launch();
    }

    private void drawer(ActivityMain main, int item) {
        main.onNavigationItemSelected(((com.google.android.material.navigation.NavigationView)
                main.findViewById(R.id.navview)).getMenu().findItem(item));
        // Calls the activity's drawer handler directly with the menu item, then runs the main
        // looper so the fragment change commits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Object shown(ActivityMain main) {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void start_signedOutShowsSignIn_signedInWritesDeviceAndOpensMain() {
        // Signed out, the load screen is expected to apply the stored language preference, here
        // "ca", and then open sign-in.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("idioma_preference", "ca").commit();
        assertTrue(launch() instanceof ActivityAuth);
        assertEquals("ca", Locale.getDefault().getLanguage());

        ActivityMain main = signedIn("gt014std", "nfc");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        String[] email = new String[1];
        FirebaseDatabase.getInstance().getReference("Verified").child(uid).child("Email")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override public void onDataChange(DataSnapshot snapshot) { email[0] = (String) snapshot.getValue(); }
                    @Override public void onCancelled(DatabaseError error) { }
                });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getEmail(), email[0]);
        assertTrue(shown(main) instanceof FragmentReadWriteMode);
    }

    @Test
    public void signOutFromDrawer_opensSignIn_andBackAsksToClose() {
        ActivityMain main = signedIn("gt014std", "nfc");
        main.onBackPressed();
        assertEquals(main.getString(R.string.close_the_app),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Signing out from the drawer is expected to clear the Firebase user, start the sign-in
        // activity and finish the main one.
        drawer(main, R.id.menu_sign_out);
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(ActivityAuth.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void clientAndTechnology_chooseThemeAndScreen() {
        ActivityMain frx = signedIn("gt074frx", "ble");
        // The ID stored before launch selects the toolbar colour, and technology "ble" opens the
        // scan screen.
        assertEquals(frx.getColor(R.color.primary_frx),
                ((ColorDrawable) ((Toolbar) frx.findViewById(R.id.toolbar)).getBackground()).getColor());
        assertTrue(shown(frx) instanceof FragmentScan);

        // With NFC off, the NFC screen shows an enable button that opens the system NFC settings.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        ActivityMain std = signedIn("gt014std", "nfc");
        assertTrue(shown(std) instanceof FragmentReadWriteMode);
        assertEquals(View.VISIBLE, std.findViewById(R.id.buttonEnableNFC).getVisibility());
        std.findViewById(R.id.buttonEnableNFC).performClick();
        assertEquals(android.provider.Settings.ACTION_NFC_SETTINGS, shadowOf(std).getNextStartedActivity().getAction());
    }

    @Test
    public void drawer_opensScreensWithTitles_andSharesTheLinks() {
        ActivityMain main = signedIn("gt014std", "nfc");
        drawer(main, R.id.menu_settings);
        assertTrue(shown(main) instanceof FragmentSettingsMenu);
        assertEquals(main.getString(R.string.navview_settings), main.getSupportActionBar().getTitle());

        drawer(main, R.id.menu_read_write_nfc);
        assertTrue(shown(main) instanceof FragmentReadWriteMode);
        assertEquals(main.getString(R.string.read), main.getSupportActionBar().getTitle());

        drawer(main, R.id.menu_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Sharing opens a chooser; the plain-text send intent sits inside it as EXTRA_INTENT, and
        // its text contains the app's package name.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("ixdatix.aerf.eu.aerfsetapp"));
    }

    @Test
    public void longPressOnTheId_copiesItToTheClipboard() {
        ActivityMain main = signedIn("gt014std", "nfc");
        TextView id = main.findViewById(R.id.textViewID);
        id.setText("E0:02:58:01");
        // A long press on the ID view is expected to place its current text on the clipboard.
        id.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("E0:02:58:01", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void help_loadsThePageForTheLocaleAndEquipment() {
        ActivityMain main = signedIn("gt014std", "nfc");
        UtilsNfcDataHolder.setEquip("POWER VAR");
        // The help URL is expected to reflect both the default locale's language and the held
        // equipment name.
        Locale.setDefault(new Locale("es"));
        drawer(main, R.id.menu_help);
        WebView web = main.findViewById(R.id.webViewHelp);
        assertNotNull(web);
        assertEquals("http://es.vendor.example/catalogo&cat=63&prod=89&p=power-var-gt", shadowOf(web).getLastLoadedUrl());
    }
}
