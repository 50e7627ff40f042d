/*
 * Collects a registration form, checks it locally, creates a Firebase email/password account, then
 * sends a verification email. Only after that email is sent does it store the form fields and
 * device details under the new user's id in the Realtime Database and leave the screen. The
 * register button goes through onClick to createAccount, which runs validateForm first, so an
 * incomplete form never reaches the network. The shared CShowProgress dialog is shown before
 * account creation and hidden when that task completes or when the activity stops. If the email
 * send fails, nothing is written to the database.
 */
package ixdatix.aerf.eu.aerfsetapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ActivityRegister extends AppCompatActivity implements View.OnClickListener {
    //For logging purposes
    private static final String TAG = "TEST - ActivityRegister";

    private FirebaseAuth mAuth;
    /**
     * Holds the process-wide CShowProgress instance, so this screen and others share one dialog
     * reference.
     */
    private CShowProgress progressBar;

    private EditText editTextName;
    private EditText editTextSurname;
    private EditText editTextId;
    private EditText editTextCompany;
    private EditText editTextEmailRegister;
    private EditText editTextPasswordRegister;
    private EditText editTextConfirmPasword;

    private TextView textViewPoliticaPrivacitatLong;
    private TextView textViewPoliticaPrivacitat;
    private RadioButton radioButtonNo;
    private RadioButton radioButtonYes;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        //On start, get an instance of the progress bar
        progressBar = CShowProgress.getInstance();

        mAuth = FirebaseAuth.getInstance();

        editTextName = findViewById(R.id.editTextName);
        editTextSurname = findViewById(R.id.editTextSurname);
        editTextId = findViewById(R.id.editTextId);
        editTextCompany = findViewById(R.id.editTextCompany);
        editTextEmailRegister = findViewById(R.id.editTextEmailRegister);
        editTextPasswordRegister = findViewById(R.id.editTextPasswordRegister);
        editTextConfirmPasword = findViewById(R.id.editTextPasswordConfirm);
        textViewPoliticaPrivacitatLong = findViewById(R.id.textViewRadioHeader);
        textViewPoliticaPrivacitat = findViewById(R.id.textViewRadioButton2);
        // LinkMovementMethod makes link spans inside this text respond to taps instead of being
        // plain text.
        textViewPoliticaPrivacitat.setMovementMethod(LinkMovementMethod.getInstance());


        radioButtonNo = findViewById(R.id.radio_no);
        radioButtonYes = findViewById(R.id.radio_yes);

        // Only the register button is wired to this listener, and onClick still filters by id
        // before acting.
        findViewById(R.id.buttonRegister).setOnClickListener(this);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Covers the user leaving while account creation is still pending; hideProgress itself
        // does nothing when no dialog exists or it is already hidden.
        if(progressBar!=null){
            progressBar.hideProgress();
        }
    }

    /**onRadioButtonClicked - Click handler of the privacy policy Radio Buttons; takes no action
     *@param view              a RadioButton
     **/
    public void onRadioButtonClicked(View view) {
        ((RadioButton) view).isChecked();
        // The choice is not stored here; validateForm reads radioButtonYes directly when the form
        // is submitted.
        view.getId();
    }

    /**createAccount - Firebase User Account Creation
     * 1/ Validate the form
     * 2/ Create account with the email and password provided by the user
     * 3/ Send verification email to that account
     * @param p_email final email provided by the user
     * @param p_password final password provided by the user
     **/
    private void createAccount(String p_email, String p_password) {
            // The email and password were read from the fields by onClick; validateForm reads
            // every field again from the views.
            Log.i(TAG, "createAccount:" + p_email);
            // Validation runs before the dialog is shown, so a rejected form only shows field
            // errors, with no dialog and no network call.
            if (!validateForm()) {
                return;
            }

            // Show a progress bar
            progressBar.showProgress(ActivityRegister.this, getString(R.string.creating_account));

            // Create the Firebase account
            mAuth.createUserWithEmailAndPassword(p_email, p_password)
             .addOnCompleteListener(this, task -> {
                // A successful creation also signs the new user in, which is the current user that
                // sendEmailVerification reads.
                if (task.isSuccessful()) {
                    Log.i(TAG, "createUserWithEmail:success");
                    sendEmailVerification();
                } else {
                    // If sign in fails, display a message to the user.
                    Log.i(TAG, "createUserWithEmail:failure", task.getException());
                    // The toast text is the exception's localized message from the failed creation
                    // task.
                    Toast.makeText(ActivityRegister.this, task.getException().getLocalizedMessage(),
                            Toast.LENGTH_LONG).show();
                }
                // Runs on both branches. On success, sendEmailVerification has only started its
                // own asynchronous request, so the dialog closes before the email result arrives.
                progressBar.hideProgress();
            });
    }


    /**sendEmailVerification - Firebase User Email Verification
     * 1/ Send verification email
     * 2/ If email is successfully sent, send Toast "Successful"
     *    If failed to send, send Toast "Failed"
     * 3/ Write additional information on a Real Time Database
     * */
    private void sendEmailVerification() {
            // This is the user signed in by the account creation that just succeeded; if it is
            // null, nothing is sent or written.
            final FirebaseUser user = mAuth.getCurrentUser();
            if (user != null) {
                user.sendEmailVerification()
                        .addOnCompleteListener(task -> {
                                // Mail was successfully sent
                                if (task.isSuccessful()) {
                                    // Everything in this branch runs only after the verification
                                    // email was accepted for sending.
                                    Toast.makeText(ActivityRegister.this,
                                            getString(R.string.verification_email_sent_to)
                                                    + " " + user.getEmail(),
                                            Toast.LENGTH_LONG).show();

                                    // Retrieve a reference to the Firebase database
                                    DatabaseReference mDatabase =
                                            FirebaseDatabase.getInstance().getReference("Not Verified");

                                    // Parameters to write in the Firebase Database
                                    String _email = user.getEmail();
                                    // Form values are read from the views when this callback runs,
                                    // not when Register was tapped.
                                    String _name = editTextName.getText().toString();
                                    String _surname = editTextSurname.getText().toString();
                                    String _company = editTextCompany.getText().toString();
                                    String _id = editTextId.getText().toString();
                                    // The device manufacturer, model and Android release string
                                    // are stored alongside the profile fields.
                                    String _phone = Build.MANUFACTURER;
                                    String _phoneModel = Build.MODEL;
                                    String _android = Build.VERSION.RELEASE;
                                    // The pattern gives a two-digit day and month, a four-digit
                                    // year, a comma, then 24-hour hours and minutes, in the
                                    // device's default time zone.
                                    String _lastLogin = new SimpleDateFormat(
                                            "dd-MM-yyyy, HH:mm").format(Calendar.getInstance().getTime());

                                    // Write all information to the database
                                    mDatabase.child(user.getUid()).child("Email").setValue(_email);
                                    // Each of the nine fields is a separate setValue under "Not
                                    // Verified"/<uid>, so each write completes independently. A
                                    // repeated registration for the same uid overwrites these
                                    // keys, and nothing here waits for the writes to finish.
                                    mDatabase.child(user.getUid()).child("Nom").setValue(_name);
                                    mDatabase.child(user.getUid()).child("Cognom").setValue(_surname);
                                    mDatabase.child(user.getUid()).child("Empresa").setValue(_company);
                                    mDatabase.child(user.getUid()).child("id").setValue(_id);
                                    mDatabase.child(user.getUid()).child("Phone").setValue(_phone);
                                    mDatabase.child(user.getUid()).child("PhoneModel").setValue(_phoneModel);
                                    mDatabase.child(user.getUid()).child("Android").setValue(_android);
                                    mDatabase.child(user.getUid()).child("LastConnection").setValue(_lastLogin);

                                    // On Back Pressed finish the activity
                                    onBackPressed();

                                // Mail was NOT successfully sent
                                } else {
                                    // The account already exists at this point; the activity stays
                                    // open and no database record is written.
                                    Log.i(TAG, "sendEmailVerification", task.getException());
                                        Toast.makeText(ActivityRegister.this,
                                                getString(R.string.failed_to_send_verification_email),
                                                Toast.LENGTH_LONG).show();
                                    }
                    });
            }
    }

    /**obrirWebPoliticaPrivacitat - Link to Privacy Policy website
     **/
    private void obrirWebPoliticaPrivacitat(){
        //Select the language of the privacy policy depending on the phone's default language
        String appLanguage = Locale.getDefault().getLanguage();
        // Picks the privacy page from the device's default language: "en" uses a fixed address,
        // and any other code, such as "es", becomes the first label of the host name.
        String newUrl;
        if(appLanguage.equals("en")){
            newUrl = "http://privacy.example/data";
        }else{
            newUrl = "http://"+appLanguage+".privacy.example/data";
        }
        // ACTION_VIEW with an http URI lets the system choose an app to open the page.
        Intent openBrowserIntent = new Intent(Intent.ACTION_VIEW);
        Uri link = Uri.parse(newUrl);
        openBrowserIntent.setData(link);
        startActivity(openBrowserIntent);
    }

    /**validateForm - Form Validation
     */
    private boolean validateForm() {
        // Every field is checked instead of stopping at the first failure, so all errors show at
        // once; valid only ever changes from true to false.
        boolean valid = true;

        String fieldText = editTextName.getText().toString();
        if (TextUtils.isEmpty(fieldText)) {
            editTextName.setError(getString(R.string.required));
            valid = false;
        } else {
            // Clearing the error removes a message left over from an earlier failed submit.
            editTextName.setError(null);
        }
        fieldText = editTextSurname.getText().toString();
        if (TextUtils.isEmpty(fieldText)) {
            editTextSurname.setError(getString(R.string.required));
            valid = false;
        } else {
            editTextSurname.setError(null);
        }
        fieldText = editTextId.getText().toString();
        if (TextUtils.isEmpty(fieldText)) {
            editTextId.setError(getString(R.string.required));
            valid = false;
        } else {
            // The id passes only when it exactly equals one of two fixed codes. The comparison is
            // case-sensitive, and surrounding spaces make it fail.
            if(fieldText.equals("gt014std") || fieldText.equals("gt074frx")){
                editTextId.setError(null);
            }
            else{
                editTextId.setError(getString(R.string.incorrect_code));
                valid = false;
            }
        }
        fieldText = editTextCompany.getText().toString();
        if (TextUtils.isEmpty(fieldText)) {
            editTextCompany.setError(getString(R.string.required));
            valid = false;
        } else {
            editTextCompany.setError(null);
        }
        // The email is only checked for being non-empty; a malformed address is rejected by the
        // account creation call, whose message createAccount shows.
        fieldText = editTextEmailRegister.getText().toString();
        if (TextUtils.isEmpty(fieldText)) {
            editTextEmailRegister.setError(getString(R.string.required));
            valid = false;
        } else {
            editTextEmailRegister.setError(null);
        }

        String password = editTextPasswordRegister.getText().toString();
        if (TextUtils.isEmpty(password)) {
            editTextPasswordRegister.setError(getString(R.string.required));
            valid = false;
        } else {
            editTextPasswordRegister.setError(null);
        }

        String confirmPassword = editTextConfirmPasword.getText().toString();
        if (TextUtils.isEmpty(confirmPassword)) {
            editTextConfirmPasword.setError(getString(R.string.required));
            valid = false;
        } else {
            editTextConfirmPasword.setError(null);
        }
        //FORM VALIDATION ------------------------------------------------
        if(!(TextUtils.isEmpty(password)||TextUtils.isEmpty(confirmPassword))){
            if(!password.equals(confirmPassword)) {
                editTextPasswordRegister.setError(getString(R.string.password_no_coincideix));
                editTextConfirmPasword.setError(getString(R.string.password_no_coincideix));
                valid = false;
            }
            else{
                editTextConfirmPasword.setError(null);
                editTextPasswordRegister.setError(null);
            }}
        //PRIVACY POLICY VALIDATION --------------------------------------
        if(!radioButtonYes.isChecked()){
            radioButtonYes.setError(getString(R.string.required));
            valid = false;
        }
        return valid;
    }

    @Override
    public void onClick(View p_v) {
        // The email and password are passed as entered; createAccount validates them before any
        // use.
        int id = p_v.getId();
        if (id == R.id.buttonRegister) {
            createAccount(editTextEmailRegister.getText().toString(),
                    editTextPasswordRegister.getText().toString());
        }
    }
}
