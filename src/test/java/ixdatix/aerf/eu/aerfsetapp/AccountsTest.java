/*
 * Robolectric tests of the account screens reached from ActivityLoad while signed out: register,
 * sign in and forgotten password. The helpers follow each started activity by building it from the
 * recorded intent, type into fields and click with an idle so callbacks run. stored reads the
 * Realtime Database, Firestore and shared preferences are read directly, and toasts and field
 * errors are checked. Every test starts signed out.
 */
package ixdatix.aerf.eu.aerfsetapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Accounts: register, sign in, forgotten password, from ActivityLoad. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppHost.setUpPhone();
        // Without this, a user left signed in by an earlier test would send ActivityLoad somewhere
        // other than ActivityAuth.
        FirebaseAuth.getInstance().signOut();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Fails unless the next activity started by from is expected, then creates that activity from
     * the same intent, so extras are kept.
     */
    private <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Signed out, the launcher opens the sign-in screen. */
    private ActivityAuth openAuth() {
        // A launcher-style intent, as if the app were opened from the home screen.
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(app, ActivityLoad.class);
        return follow(Robolectric.buildActivity(ActivityLoad.class, intent).setup().get(), ActivityAuth.class);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        // Null when the field shows no error.
        return error == null ? null : error.toString();
    }

    private ActivityRegister openRegister() {
        return follow(click(openAuth(), R.id.buttonCreateAccount), ActivityRegister.class);
    }

    private ActivityRegister fillRegister(String email, String id, String password, String confirm) {
        ActivityRegister register = openRegister();
        type(register, R.id.editTextName, "Anna");
        type(register, R.id.editTextSurname, "Puig");
        type(register, R.id.editTextCompany, "Portes SL");
        type(register, R.id.editTextId, id);
        type(register, R.id.editTextEmailRegister, email);
        type(register, R.id.editTextPasswordRegister, password);
        type(register, R.id.editTextPasswordConfirm, confirm);
        ((RadioButton) register.findViewById(R.id.radio_yes)).setChecked(true);
        return register;
    }

    /**
     * Idles right after the click so any callbacks posted by the click have run before the caller
     * checks.
     */
    private <T extends Activity> T click(T activity, int id) {
        activity.findViewById(id).performClick();
        idle(0);
        return activity;
    }

    private ActivityAuth signIn(String email, String password) {
        ActivityAuth auth = openAuth();
        type(auth, R.id.editTextEmail, email);
        type(auth, R.id.editTextPassword, password);
        return click(auth, R.id.buttonLogIn);
    }

    /** What the Realtime Database store holds at a path. */
    private Object stored(String path) {
        // A one-slot array lets the anonymous listener hand back the value.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // If the listener has not fired by now, the result is null, the same as an empty path.
        idle(0);
        return value[0];
    }

    private String idPreference() {
        // Null when no id has been stored.
        return PreferenceManager.getDefaultSharedPreferences(app).getString("id", null);
    }

    @Test
    public void registerCreatesTheAccountAndWritesItAsNotVerified() {
        ActivityRegister register = click(fillRegister("anna@example.com", "gt014std", "secret1", "secret1"), R.id.buttonRegister);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals("anna@example.com", user.getEmail());
        assertEquals(app.getString(R.string.verification_email_sent_to) + " anna@example.com", ShadowToast.getTextOfLatestToast());
        Map<?, ?> record = (Map<?, ?>) stored("Not Verified/" + user.getUid());
        assertEquals("anna@example.com", record.get("Email"));
        assertEquals("Anna", record.get("Nom"));
        assertEquals("Puig", record.get("Cognom"));
        assertEquals("Portes SL", record.get("Empresa"));
        assertEquals("gt014std", record.get("id"));
        // The record holds nine fields in all, of which five are checked by value.
        assertEquals(9, record.size());
        // After a successful registration the register screen closes itself.
        assertTrue(register.isFinishing());
    }

    @Test
    public void registerFormFlagsEveryFaultAndATakenEmailShowsTheStoreError() {
        // An empty form is submitted, so every required field should show an error.
        ActivityRegister register = click(openRegister(), R.id.buttonRegister);
        String required = app.getString(R.string.required);
        for (int id : new int[] {R.id.editTextName, R.id.editTextSurname, R.id.editTextId, R.id.editTextCompany,
                R.id.editTextEmailRegister, R.id.editTextPasswordRegister, R.id.editTextPasswordConfirm}) {
            assertEquals(required, error(register, id));
        }
        assertEquals(required, ((RadioButton) register.findViewById(R.id.radio_yes)).getError().toString());

        // The id "gt999xxx" is refused as a code and the two passwords differ, so no account may
        // be created.
        register = click(fillRegister("bernat@example.com", "gt999xxx", "secret1", "secret2"), R.id.buttonRegister);
        assertEquals(app.getString(R.string.incorrect_code), error(register, R.id.editTextId));
        assertEquals(app.getString(R.string.password_no_coincideix), error(register, R.id.editTextPasswordConfirm));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // The email is taken in advance, so the registration below fails at account creation.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("taken@example.com", "secret1");
        FirebaseAuth.getInstance().signOut();
        register = click(fillRegister("taken@example.com", "gt074frx", "secret1", "secret1"), R.id.buttonRegister);
        // The text comes from the authentication service, not from the app's strings.
        assertEquals("The email address is already in use by another account.", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    // The first sign-in moves Not Verified/<uid> to Verified/<uid>, later ones refresh it
    @Test
    public void signInMovesTheNewAccountToVerifiedAndOpensTheMainScreen() {
        click(fillRegister("carla@example.com", "gt074frx", "secret1", "secret1"), R.id.buttonRegister);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseAuth.getInstance().signOut();

        ActivityAuth auth = signIn("carla@example.com", "secret1");
        // Gives the chain of asynchronous sign-in steps time to finish.
        idle(2000);
        assertEquals(ActivityMain.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
        assertNull(stored("Not Verified/" + uid));
        Map<?, ?> verified = (Map<?, ?>) stored("Verified/" + uid);
        assertEquals("carla@example.com", verified.get("Email"));
        assertEquals("Anna", verified.get("Nom"));
        assertEquals("gt074frx", verified.get("id"));
        assertEquals(9, verified.size());
        assertEquals("gt074frx", idPreference());
        boolean hasConfigurations = false;
        // Looks for a top-level document named after the email in configuracions, created at the
        // first sign-in.
        for (QueryDocumentSnapshot document : FirebaseFirestore.getInstance().collection("configuracions").get().getResult()) {
            hasConfigurations |= document.getId().equals("carla@example.com");
        }
        assertTrue(hasConfigurations);

        FirebaseAuth.getInstance().signOut();
        // The stored id is removed so the second sign-in is seen to store it again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("id").commit();
        auth = signIn("carla@example.com", "secret1");
        idle(2000);
        assertEquals(ActivityMain.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
        assertEquals("gt074frx", idPreference());
        // Refreshing the record keeps the same nine fields.
        assertEquals(9, ((Map<?, ?>) stored("Verified/" + uid)).size());
    }

    @Test
    public void aVerifiedAccountWithNoRecordSignsInWithNoStoredId() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("fina@example.com", "secret1");
        // Marks the email as verified without writing any database record for the account.
        FirebaseAuth.getInstance().getCurrentUser().sendEmailVerification();
        FirebaseAuth.getInstance().signOut();
        ActivityAuth auth = signIn("fina@example.com", "secret1");
        idle(2000);
        assertEquals(ActivityMain.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
        // With no Verified or Not Verified record, no id is stored, yet sign-in still succeeds.
        assertNull(idPreference());
    }

    @Test
    public void signInRefusesEmptyFieldsAWrongPasswordAndAnUnverifiedEmail() {
        ActivityAuth auth = signIn("", "");
        assertEquals(app.getString(R.string.required), error(auth, R.id.editTextEmail));
        assertEquals(app.getString(R.string.required), error(auth, R.id.editTextPassword));

        FirebaseAuth.getInstance().createUserWithEmailAndPassword("dani@example.com", "secret1");
        FirebaseAuth.getInstance().signOut();
        auth = signIn("dani@example.com", "wrong");
        // A wrong password shows the generic failure toast and, last, the service's own message.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.auth_failed)));
        assertEquals("The password is invalid.", ShadowToast.getTextOfLatestToast());

        auth = signIn("dani@example.com", "secret1");
        // The right password is refused while the email is still unverified.
        assertEquals(app.getString(R.string.email_not_verified), ShadowToast.getTextOfLatestToast());
        idle(2000);
        assertNull(shadowOf(auth).getNextStartedActivity());
    }

    @Test
    public void forgottenPasswordSendsInstructionsToAKnownEmailOnly() {
        // With an empty email the request is not sent and the field is flagged.
        ActivityAuth auth = click(openAuth(), R.id.buttonForgetPassword);
        assertEquals(app.getString(R.string.required), error(auth, R.id.editTextEmail));

        FirebaseAuth.getInstance().createUserWithEmailAndPassword("eva@example.com", "secret1");
        FirebaseAuth.getInstance().signOut();
        type(auth, R.id.editTextEmail, "eva@example.com");
        click(auth, R.id.buttonForgetPassword);
        assertEquals(app.getString(R.string.reset_instructions_has_sent), ShadowToast.getTextOfLatestToast());

        type(auth, R.id.editTextEmail, "nobody@example.com");
        click(auth, R.id.buttonForgetPassword);
        // An unknown address gets a toast saying the email does not exist.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.email_dont_exist)));
    }
}
