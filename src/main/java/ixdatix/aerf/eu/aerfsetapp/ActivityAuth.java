/*
 * Runs the sign-in screen. It signs a user in with Firebase email and password, then updates their
 * node under "Verified" in the Realtime Database. If the user still has a node under "Not
 * Verified", their profile is moved to "Verified" and a Firestore "configuracions" document is
 * written first. Either path ends in onStartAnimation(true), which slides the form off screen and
 * opens ActivityMain. onCreate must bind the views before onStart, onResume and the animation
 * touch them. The remember-me flag lives in default SharedPreferences under
 * "checkbox_preference_recordar_usuari", and updateUI uses it to decide whether the email field is
 * prefilled.
 */
package ixdatix.aerf.eu.aerfsetapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ActivityAuth extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "TEST - ActivityAuth";
    private EditText editTextEmail;
    private EditText editTextPassword;
    private TextInputLayout textInputLayoutEmail;
    private TextInputLayout textInputLayoutPassword;
    private ImageView imageViewLogo;
    private Button buttonSignIn;
    private Button buttonCreateAccount;
    private Button buttonForgetPassword;
    private CheckBox checkBoxRememberMe;
    private LinearLayout linearLayoutForgotPassword;
    /**
     * Taken from CShowProgress.getInstance(); every sign-in, reset or animation path that shows it
     * also calls hideProgress.
     */
    CShowProgress progressBar;
    /**
     * Together with receivedAction, only ever cleared, which happens in saveFile; nothing in this
     * class assigns a non-null value.
     */
    private Intent receivedIntent;
    private String receivedAction;
    /**
     * Read in onCreate and read again in onStart, so a preference changed while the screen was
     * stopped takes effect when it is shown again.
     */
    boolean isUserRemembered;
    private FirebaseAuth mAuth;
    private SharedPreferences sharedPreferences;
    /**
     * Set in onCreate and refreshed by sendEmailVerification; saveFile passes this field, not a
     * fresh lookup, to openActivityMain.
     */
    private FirebaseUser user;
    /**
     * True while the form is slid off screen by onStartAnimation(true); onResume uses it to slide
     * the form back.
     */
    boolean isMoved;
    /**
     * True only from onCreate until the first onPause, so the first onResume after creation never
     * replays the return animation.
     */
    boolean isActivityCreated;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressBar = CShowProgress.getInstance();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        isUserRemembered = sharedPreferences.getBoolean("checkbox_preference_recordar_usuari", false);
        mAuth = FirebaseAuth.getInstance();
        user = mAuth.getCurrentUser();
        setContentView(R.layout.activity_auth);
        isMoved = false;
        isActivityCreated = true;
        // Views
        textInputLayoutEmail = findViewById(R.id.textInputLayoutEmail);
        textInputLayoutPassword = findViewById(R.id.textInputLayoutPassword);
        editTextEmail = findViewById(R.id.editTextEmail);
        editTextPassword = findViewById(R.id.editTextPassword);
        checkBoxRememberMe = findViewById(R.id.checkBoxRememberMe);
        // The checkbox is hidden but still bound, so its listener and onStart's setChecked keep
        // the stored preference in use.
        checkBoxRememberMe.setVisibility(View.GONE);
        imageViewLogo = findViewById(R.id.imageViewLogo);

        // Buttons
        buttonSignIn = findViewById(R.id.buttonLogIn);
        buttonSignIn.setOnClickListener(this);
        buttonCreateAccount = findViewById(R.id.buttonCreateAccount);
        buttonCreateAccount.setOnClickListener(this);
        buttonForgetPassword = findViewById(R.id.buttonForgetPassword);
        buttonForgetPassword.setOnClickListener(this);
        linearLayoutForgotPassword = findViewById(R.id.layoutForgotPassword);

        // Also fires when onStart calls setChecked with a changed value, and then writes back the
        // value it was just given.
        checkBoxRememberMe.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = sharedPreference.edit();
            editor.putBoolean("checkbox_preference_recordar_usuari", isChecked);
            editor.apply();
        });


    }

    /**
     * Requires a non-null user because getUid is called on it. Each child is written with its own
     * setValue call, and ActivityMain is started only after all five writes have been queued.
     */
    public void openActivityMain(FirebaseUser signedInUser) {
        String model;
        // Record device info and last connection of the verified user
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference verifiedRef = database.getReference("Verified").child(signedInUser.getUid());

        String manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        String androidVersion = Build.VERSION.RELEASE;

        // Day-month-year, then 24-hour hour:minute, in the device's default locale and time zone;
        // signIn writes LastConnection in the same format.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy, HH:mm");
        String date = dateFormat.format(Calendar.getInstance().getTime());

        verifiedRef.child("Email").setValue(signedInUser.getEmail());
        verifiedRef.child("Phone").setValue(manufacturer);
        verifiedRef.child("PhoneModel").setValue(model);
        verifiedRef.child("Android").setValue(androidVersion);
        verifiedRef.child("LastConnection").setValue(date);

        Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
        startActivity(intent);
        // Finishing here removes the sign-in screen from the back stack, unlike the animated path
        // in onStartAnimation.
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Check if user is signed in (non-null) and update UI accordingly.
        FirebaseUser currentUser = mAuth.getCurrentUser();
        // updateUI also hides the progress indicator, so a progress left visible before the screen
        // was stopped is cleared on return.
        updateUI(currentUser);

        // Checkbox Recordar usuari
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        isUserRemembered = sharedPreferences.getBoolean("checkbox_preference_recordar_usuari", false);
        checkBoxRememberMe.setChecked(isUserRemembered);


    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume()");
        // Slides the form back into place when the user returns to this still-living activity
        // after the animated launch of ActivityMain.
        if (isMoved && !isActivityCreated) onStartAnimation(false);
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause()");
        isActivityCreated = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Any progress shown by signIn or resetUserPassword is hidden once the activity stops
        // being visible.
        if (progressBar != null) progressBar.hideProgress();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so Back alone never leaves this screen. Choosing
        // yes calls finishAffinity, which finishes every activity of this task below and including
        // this one; choosing no just closes the dialog.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityAuth.this);
        alertDialog.setMessage(getString(R.string.close_the_app));
        alertDialog.setPositiveButton(getString(R.string.si), (dialog, which) -> {
            super.finishAffinity();
        });
        alertDialog.setNegativeButton(getString(R.string.no), (dialog, which) -> {
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Normalises the name so "notes" and "notes.txt" both become "notes.txt", inside a private
     * directory named after the signed-in user's email. Without a signed-in user nothing is
     * written.
     */
    private void savePossibleFile(String fitxer, String textForFile) {
        // comprovar si te la extensio fitxer.txt
          if (fitxer.substring(fitxer.length() - 4, fitxer.length()).equals(".txt")) {
            // Removes the four characters of the ".txt" extension one at a time; ".txt" is added
            // back when the File is built.
            StringBuilder sb = new StringBuilder(fitxer);
            sb.deleteCharAt(sb.length() - 1);
            sb.deleteCharAt(sb.length() - 1);
            sb.deleteCharAt(sb.length() - 1);
            sb.deleteCharAt(sb.length() - 1);
            fitxer = sb.toString();
        }

        // obtenim l'email del usuari actual i creem un nou directori amb aquest nom
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser user = mAuth.getCurrentUser();
        if (user != null) {
            String userEmail = user.getEmail();

            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            File directory = cw.getDir(userEmail, Context.MODE_PRIVATE);
            File mypath = new File(directory, fitxer + ".txt");

            // Si no existeix cap fitxer amb aquest nom, el creem i el guardem
            if (!mypath.exists()) {
                saveFile(mypath, textForFile);
            }
            // Si existeix un fitxer amb nom, preguntem  si el vol sobreescriure o guardar-lo amb nom modificat
            else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityAuth.this);
                // Probes "name(1).txt", "name(2).txt" and so on until a free name is found. With
                // notes.txt and notes(1).txt present, the loop stops at notes(2).txt. The free
                // name is chosen before the dialog opens.
                int counter = 1;
                File mypathNumerat = mypath;
                while (mypathNumerat.exists()) {
                    String fitxerNumerat = fitxer + "(" + counter + ")";
                    mypathNumerat = new File(directory, fitxerNumerat + ".txt");
                    counter++;
                }
                File mypathOriginal = mypath;
                // A copy is needed because mypathNumerat is reassigned in the loop, and a lambda
                // may only capture effectively final locals.
                File mypathNumeratFinal = mypathNumerat;
                alertDialog.setMessage(getString(R.string.sobreescriure_fitxer));
                alertDialog.setPositiveButton(getString(R.string.si), (dialog, which) -> {
                    saveFile(mypathOriginal, textForFile);
                });

                alertDialog.setNegativeButton(getString(R.string.no), (dialog, which) -> {
                    saveFile(mypathNumeratFinal, textForFile);
                });
                AlertDialog alert = alertDialog.create();
                alert.show();
            }
        }
    }

    /**
     * Writes the text with the platform default charset. On success it shows a toast and opens
     * ActivityMain; on an exception it only prints the stack trace and stays here. In both cases
     * the received intent and action are cleared afterwards.
     */
    private void saveFile(File mypath, String textForFile) {
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(mypath);
            fos.write(textForFile.getBytes());
            fos.close();
            Toast.makeText(getApplicationContext(), getString(R.string.guardat_ok), Toast.LENGTH_LONG).show();
            openActivityMain(user);
        } catch (Exception e) {
            e.printStackTrace();
        }
        receivedAction = null;
        receivedIntent = null;
    }

    private void signIn(String email, String password) {
        Log.i(TAG, "signIn:" + email);
        // Validation runs before the progress is shown, so empty fields only get inline errors and
        // no request is sent.
        if (!validateForm()) {
            return;
        }
        progressBar.showProgress(this, getString(R.string.loading));
        hideKeyboard(this);

        mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        Log.i(TAG, "signInWithEmail:success");
                        FirebaseUser user = mAuth.getCurrentUser();
                        if (user == null) return;
                        if (user.isEmailVerified()) {
                            Log.i(TAG, "isEmailVerified");
                            FirebaseDatabase database = FirebaseDatabase.getInstance();
                            // The snapshot for this user tells the two cases apart. With no Email
                            // child the user is already verified and only the device fields are
                            // refreshed. Otherwise the registration data is copied to "Verified"
                            // and the "Not Verified" node is deleted.
                            DatabaseReference notVerifiedRef = database.getReference("Not Verified");
                            DatabaseReference notVerifiedUserRef = notVerifiedRef.child(user.getUid());
                            String manufacturer = Build.MANUFACTURER;
                            String model = Build.MODEL;
                            String androidVersion = Build.VERSION.RELEASE;

                            // Read from the database is maybe verified
                            Log.i(TAG, "!isVerified");
                            notVerifiedUserRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    Log.i(TAG, "NotVerified - dataSnapshot");
                                    DatabaseReference verifiedUserRef = database.getReference("Verified").child(user.getUid());

                                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy, HH:mm");
                                    String date = dateFormat.format(Calendar.getInstance().getTime());

                                    // An absent Email child marks a user whose registration data
                                    // has already been moved, so only their existing Verified node
                                    // is read.
                                    if (dataSnapshot.child("Email").getValue() == null) {
                                        verifiedUserRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                Log.i(TAG, "Verified - dataSnapshot");

                                                // Recupera el id del user de la base de dades; with
                                                // no "id" child the stored preference is removed
                                                String userID = Objects.toString(dataSnapshot.child("id").getValue(), null);

                                                // Email, Nom, Cognom, Empresa and id are left
                                                // untouched here; only the device fields and
                                                // LastConnection are overwritten.
                                                verifiedUserRef.child("Phone").setValue(manufacturer);
                                                verifiedUserRef.child("PhoneModel").setValue(model);
                                                verifiedUserRef.child("Android").setValue(androidVersion);

                                                SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                                SharedPreferences.Editor editor = sharedPreference.edit();
                                                editor.putString("id", userID);
                                                editor.apply();

                                                verifiedUserRef.child("LastConnection").setValue(date);
                                                // Runs only after the Verified read has returned, so
                                                // the stored id is set before ActivityMain opens.
                                                onStartAnimation(true);
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError error) {
                                                // Failed to read value
                                                progressBar.hideProgress();
                                                Toast.makeText(ActivityAuth.this, getString(R.string.auth_failed), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    } else {
                                        String email = dataSnapshot.child("Email").getValue().toString();
                                        String name = dataSnapshot.child("Nom").getValue().toString();
                                        String lastName = dataSnapshot.child("Cognom").getValue().toString();
                                        String empresa = dataSnapshot.child("Empresa").getValue().toString();
                                        String userID = dataSnapshot.child("id").getValue().toString();

                                        // Safe to delete before the copy because every needed
                                        // value has already been read from the snapshot into
                                        // locals.
                                        notVerifiedRef.child(user.getUid()).removeValue();
                                        verifiedUserRef.child("Email").setValue(email);
                                        verifiedUserRef.child("Nom").setValue(name);
                                        verifiedUserRef.child("Cognom").setValue(lastName);
                                        verifiedUserRef.child("Empresa").setValue(empresa);
                                        verifiedUserRef.child("id").setValue(userID);
                                        verifiedUserRef.child("Phone").setValue(manufacturer);
                                        verifiedUserRef.child("PhoneModel").setValue(model);
                                        verifiedUserRef.child("Android").setValue(androidVersion);
                                        verifiedUserRef.child("LastConnection").setValue(date);

                                        SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                        SharedPreferences.Editor editor = sharedPreference.edit();
                                        editor.putString("id", userID);
                                        editor.apply();


                                        // The document ID is the user's email, and set replaces
                                        // any existing document with just this one field.
                                        Map<String, Object> configuracions = new HashMap<>();
                                        configuracions.put("email", email);
                                        FirebaseFirestore db = FirebaseFirestore.getInstance();
                                        db.collection("configuracions").document(email)
                                                .set(configuracions)
                                                .addOnSuccessListener(aVoid -> {
                                                    Log.i(TAG, "DocumentSnapshot successfully written!");

                                                    // On this path the animation starts only after the
                                                    // Firestore write succeeds; on failure the error is
                                                    // only logged, and the progress stays until the
                                                    // screen stops.
                                                    onStartAnimation(true);

                                                })
                                                .addOnFailureListener(e -> Log.i(TAG, "Error writing document", e));
                                    }


                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    // Failed to read value
                                    progressBar.hideProgress();
                                    Toast.makeText(ActivityAuth.this, getString(R.string.auth_failed), Toast.LENGTH_LONG).show();
                                }
                            });
                        } else {
                            Toast.makeText(this, getString(R.string.email_not_verified),
                                    Toast.LENGTH_LONG).show();
                            // The user is still signed in here, so updateUI prefills the email
                            // when remember-me is on and otherwise clears both fields.
                            updateUI(user);
                        }
                    } else {
                        // If sign in fails, display a message to the user.
                        Log.i(TAG, "signInWithEmail:failure", task.getException());
                        Toast.makeText(this, getString(R.string.auth_failed),
                                Toast.LENGTH_LONG).show();
                        progressBar.hideProgress();
                    }
                    // Runs after the branch above, so a failed task shows the generic toast and
                    // then the exception's localized message.
                    if (!task.isSuccessful()) {
                        Toast.makeText(this, task.getException().getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        progressBar.hideProgress();
                    }
                });
    }

    /**
     * After signing out, updateUI with null clears both fields whatever the remember-me setting
     * is.
     */
    private void signOut() {
        mAuth.signOut();
        updateUI(null);
    }

    /**
     * Re-reads the current user into the field before sending, so the toast shows the address the
     * mail went to. Without a signed-in user nothing happens.
     */
    private void sendEmailVerification() {
        // Send verification email
        user = mAuth.getCurrentUser();
        if (user != null) {
            user.sendEmailVerification()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            Toast.makeText(this, getString(R.string.verification_email_sent_to) + " " +
                                            user.getEmail(),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Log.i(TAG, "sendEmailVerification", task.getException());
                            Toast.makeText(this,
                                    getString(R.string.failed_to_send_verification_email),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    /**
     * Sends the reset mail to whatever is typed in the email field. An empty field gets an inline
     * error and no request is made.
     */
    public void resetUserPassword() {
        EditText emailEditText = editTextEmail;
        if (!TextUtils.isEmpty(emailEditText.getText().toString())) {
            mAuth = FirebaseAuth.getInstance();
            progressBar.showProgress(this, getString(R.string.loading));
            mAuth.sendPasswordResetEmail(emailEditText.getText().toString())
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            progressBar.hideProgress();
                            Toast.makeText(getApplicationContext(), R.string.reset_instructions_has_sent, Toast.LENGTH_LONG).show();

                        } else {
                            progressBar.hideProgress();
                            Toast.makeText(getApplicationContext(), R.string.email_dont_exist, Toast.LENGTH_LONG).show();
                        }
                    }).addOnFailureListener(e -> {
                        progressBar.hideProgress();
                        Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                    }
            );
        } else {
            emailEditText.setError(getString(R.string.required));
        }
    }

    /**
     * Checks both fields without stopping at the first, so both errors can show at once; a field
     * that is now filled has its earlier error cleared.
     */
    private boolean validateForm() {
        boolean valid = true;

        String email = editTextEmail.getText().toString();
        if (TextUtils.isEmpty(email)) {
            editTextEmail.setError(getString(R.string.required));
            valid = false;
        } else {
            editTextEmail.setError(null);
        }

        String password = editTextPassword.getText().toString();
        if (TextUtils.isEmpty(password)) {
            editTextPassword.setError(getString(R.string.required));
            valid = false;
        } else {
            editTextPassword.setError(null);
        }

        return valid;
    }

    /**
     * With a signed-in user and remember-me on, only the email is set and the password field keeps
     * its text; in every other case both fields are emptied.
     */
    private void updateUI(FirebaseUser user) {
        progressBar.hideProgress();
        if (user != null && isUserRemembered) {
            editTextEmail.setText(user.getEmail());
        } else {
            editTextEmail.setText("");
            editTextPassword.setText("");
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The sign-in button is the view with id buttonLogIn.
        if (id == R.id.buttonCreateAccount) {
            Intent intent = new Intent(getApplicationContext(), ActivityRegister.class);
            startActivity(intent);
        } else if (id == R.id.buttonLogIn) {
            signIn(editTextEmail.getText().toString(), editTextPassword.getText().toString());
        } else if (id == R.id.buttonForgetPassword) {
            resetUserPassword();
        }
    }

    /**
     * move=true slides the form off screen and opens ActivityMain when the logo animation ends;
     * move=false undoes it. On a 1080-pixel-wide screen, move=true shifts the email views by +1080
     * and the password views by -1080. It also moves the logo down 540 pixels and scales it by 1.4
     * over 1500 ms.
     */
    protected void onStartAnimation(boolean move) {
        Log.i(TAG, "onStartAnimation " + move);
        progressBar.hideProgress();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        isMoved = move;
        // Zero brings every view back to its laid-out position.
        int offset = move ? metrics.widthPixels : 0;
        float scale = move ? 1.4f : 1.0f;

        editTextEmail.animate().translationX(offset).setDuration(500);
        textInputLayoutEmail.animate().translationX(offset).setDuration(500);
        editTextPassword.animate().translationX(-offset).setDuration(500);
        textInputLayoutPassword.animate().translationX(-offset).setDuration(500);
        checkBoxRememberMe.animate().translationX(offset).setDuration(500);
        buttonSignIn.animate().translationX(-offset).setDuration(500);
        buttonCreateAccount.animate().translationX(offset).setDuration(500);
        linearLayoutForgotPassword.animate().translationX(-offset).setDuration(500);

        // Returning takes 250 ms and starts no activity.
        if (!isMoved) {
            imageViewLogo.animate()
                    .translationY(0).translationX(0).scaleX(scale).scaleY(scale)
                    .setDuration(250);

        } else {
            imageViewLogo.animate()
                    .translationY(offset / 2).translationX(0).scaleX(scale).scaleY(scale)
                    .setDuration(1500)
                    .withEndAction(() -> {
                        Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
                        startActivity(intent);
                    });
        }


    }

    /**
     * Metodo que oculta le teclado virtual que seofrece el SO si tuviese el foco,
     * escribiendo en cualquier EditText, para cerrar el teclado.
     *
     * @param activity
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        // Flag 0 requests no special hide behaviour; a token from a new detached View may be null.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


}
