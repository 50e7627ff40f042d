/*
 * Robolectric tests for sharing a saved configuration as a file and loading a shared file back.
 * setUp prepares the phone, clears the FileProvider root cache and the progress singleton, signs
 * in, and stores a configuration "Porta" in Firestore under configuracions/<email>/equips.
 * tapShare opens the Import list in a fresh ActivityMain and presses share on a row, which starts
 * a chooser holding a send intent with the file's URI. open hands a URI to ActivityLoad as an
 * ACTION_VIEW intent. The tests check the network gate, that the file holds no plain field names,
 * the round trip back to Firestore, and the signed-out and empty-file paths.
 */
package ixdatix.aerf.eu.aerfsetapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Share a saved configuration from the Import list, and open a shared file with ActivityLoad. */
@RunWith(RobolectricTestRunner.class)
public class ShareConfigurationTest {
    private static final String EMAIL = "sharer@example.com";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppHost.setUpPhone();
        // FileProvider keeps each authority's roots in a static cache; every test has a new cache dir
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The progress singleton would otherwise keep a dialog of the previous test's window
        CShowProgress.s_m_oCShowProgress = null;
        AppHost.signIn(EMAIL, "nfc");
        // A saved configuration "Porta": block i holds i, -i, 127, -128
        Map<String, List<Integer>> data = new HashMap<>();
        // The fields are named Block0 to Block127, 128 in all; for example Block5 holds 5, -5,
        // 127, -128.
        for (int i = 0; i < 128; i++) data.put("Block" + i, Arrays.asList(i, -i, 127, -128));
        equips().document("Porta").set(data);
    }

    private static com.google.firebase.firestore.CollectionReference equips() {
        // The path under which the tests write and read the signed-in user's saved configurations.
        return FirebaseFirestore.getInstance().collection("configuracions").document(EMAIL).collection("equips");
    }

    private static Map<String, Object> saved(String name) {
        // getResult is read without waiting, so this needs the query task to be complete already.
        for (QueryDocumentSnapshot document : equips().get().getResult()) {
            if (document.getId().equals(name)) return document.getData();
        }
        // Null when no document has that id, which the empty-file test uses to show nothing was
        // saved.
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settings > Import, then the share button of the saved configuration (third row). */
    private ActivityMain tapShare() {
        // Each call builds a new ActivityMain, so the second call in a test starts from a fresh
        // activity.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        main.openFragment(new FragmentImportar());
        idle();
        RecyclerView list = main.findViewById(R.id.recyclerViewImportar);
        // Position 2 is the third row, which holds the saved configuration; the view holder exists
        // only once the list is laid out, hence the idle before.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.imageButtonShare).performClick();
        idle();
        return main;
    }

    /** The file with the app as the phone's file manager opens it. */
    private ActivityLoad open(Uri uri) {
        // setClass sends the intent straight to ActivityLoad instead of resolving it through
        // intent filters.
        Intent view = new Intent(Intent.ACTION_VIEW, uri).setClass(app, ActivityLoad.class);
        ActivityLoad load = Robolectric.buildActivity(ActivityLoad.class, view).setup().get();
        idle();
        return load;
    }

    @Test
    public void shareOffersTheConfigurationAsAnEncryptedFileOnlyWithNetwork() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline case.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityMain main = tapShare();
        // Offline, sharing shows the no_internet dialog and starts no activity.
        assertEquals(app.getString(R.string.no_internet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        main = tapShare();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The share goes through a chooser that wraps the ACTION_SEND intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is served by the app's own FileProvider authority.
        assertEquals("ixdatix.aerf.eu.aerfsetapp.fileprovider", uri.getAuthority());
        try (Scanner text = new Scanner(app.getContentResolver().openInputStream(uri))) {
            // The \A delimiter makes the whole stream one token, so the check covers the entire
            // file: no field name appears as plain text.
            assertFalse(text.useDelimiter("\\A").next().contains("Block"));
        }
    }

    /** A file manager whose provider gives no display name for its files. */
    public static class NamelessProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return new MatrixCursor(new String[] {OpenableColumns.SIZE});
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    // A file made by sendCryptedText decrypts to the same 128 blocks
    @Test
    public void openingASharedFileSavesTheSameBlocksAndOpensTheMainScreen() throws Exception {
        Map<String, Object> blocks = saved("Porta");
        // The original fields are read before sharing, to compare with what loading writes back.
        Intent chooser = shadowOf(tapShare()).getNextStartedActivity();
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The document is deleted so that finding it again proves loading recreated it.
        equips().document("Porta").delete();

        ActivityLoad load = open(uri);
        // After a successful load ActivityLoad goes on to ActivityMain.
        assertEquals(ActivityMain.class.getName(), shadowOf(load).getNextStartedActivity().getComponent().getClassName());
        assertEquals(128, saved("Porta").size());
        // Equal maps mean every block came back with the same values, not just the same count.
        assertEquals(blocks, saved("Porta"));

        // with no display name the file is named by the end of its address
        equips().document("Porta").delete();
        Robolectric.setupContentProvider(NamelessProvider.class, "files.example");
        Uri nameless = Uri.parse("content://files.example/Porta.txt");
        // The nameless URI serves the bytes of the file that was shared, so only the way its name
        // is found differs from the first load.
        shadowOf(app.getContentResolver()).registerInputStream(nameless, app.getContentResolver().openInputStream(uri));
        load = open(nameless);
        assertEquals(ActivityMain.class.getName(), shadowOf(load).getNextStartedActivity().getComponent().getClassName());
        assertEquals(blocks, saved("Porta"));
    }

    @Test
    public void openingAFileSignedOutSendsToSignIn() {
        FirebaseAuth.getInstance().signOut();
        // Signed out, the load stops at a dialog before the file is read, so this address needs no
        // file behind it.
        ActivityLoad load = open(Uri.parse("content://ixdatix.aerf.eu.aerfsetapp.fileprovider/cache/Porta.txt"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_es_possible_importar_configuracio), shadowOf(dialog).getMessage().toString());
        // The neutral button of that dialog leads to ActivityAuth.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(ActivityAuth.class.getName(), shadowOf(load).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openingAnEmptyFileSaysItDoesNotExist() throws Exception {
        File empty = new File(app.getCacheDir(), "Buit.txt");
        // A zero-length file in the cache directory, served through the app's authority.
        empty.createNewFile();
        ActivityLoad load = open(FileProvider.getUriForFile(app, "ixdatix.aerf.eu.aerfsetapp.fileprovider", empty));
        assertEquals("File doesn't exist", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(saved("Buit"));
        // An empty file saves nothing under its name and starts no screen.
        assertNull(shadowOf(load).getNextStartedActivity());
    }
}
