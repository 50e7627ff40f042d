package ixdatix.aerf.eu.aerfsetapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ActivityLoad extends AppCompatActivity {

    CShowProgress progressBar;
    private SharedPreferences sharedPreferences;
    private FirebaseAuth mAuth;
    private FirebaseUser user;
    private Intent receivedIntent;
    private String receivedAction;
    private static final String TAG = "TEST - ActivityLoud";

    /***
     * Broadcast action sent when the imported configuration file has been processed.
     */
    public static final String ACTION_FILE_SENT = "ixdatix.aerf.eu.aerfsetapp.ACTION_FILE_SENT";

    /***
     * Broadcast action sent when the imported configuration file doesn't exist.
     */
    public static final String ACTION_NO_FILE = "ixdatix.aerf.eu.aerfsetapp.ACTION_NO_FILE";






    /***
     * Broadcast receiver that opens the main activity once the file has been processed,
     * or shows an error if the file doesn't exist
     */
    private final BroadcastReceiver broadcastReceiverFileSent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // getAction can be null for an explicit intent, which would throw here; only the two
            // filtered actions are expected.
            if (action.equals(ACTION_FILE_SENT)) {
                openActivity(mAuth.getCurrentUser(), new ActivityMain());
            }
            else if (action.equals(ACTION_NO_FILE)){
                progressBar.hideProgress();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("File doesn't exist");
                builder.setNeutralButton(context.getString(R.string.ok), (dialog, which) -> finish());
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    };

    private static IntentFilter makeIntentFilterFileSent() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_FILE_SENT);
        intentFilter.addAction(ACTION_NO_FILE);
        return intentFilter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");
        setContentView(R.layout.activity_load);
        progressBar = CShowProgress.getInstance();
        progressBar.showProgress(this, getString(R.string.loading));

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        updateAppLanguage(sharedPreferences);

        mAuth = FirebaseAuth.getInstance();
        user = mAuth.getCurrentUser();

        receivedIntent = getIntent();
        receivedAction = receivedIntent.getAction();

        // With no action, an unauthenticated user gets no activity started and the progress dialog
        // stays until onStop.
        if(receivedAction==null){
            if(user!=null) {
                openActivity(user, new ActivityMain());
            }
        }
        else if(receivedAction.equals(Intent.ACTION_MAIN)){

            if(user!=null) {
                openActivity(user, new ActivityMain());
            }
            else{
                openActivity(user, new ActivityAuth());
            }
        }
        else if(receivedAction.equals(Intent.ACTION_VIEW)){

            //Hi ha un usuari autenticat
            if(user!=null){

                //llegim el nom del fitxer
                Uri fileUri = receivedIntent.getData();

                // Returning here leaves the progress indicator showing and no screen opened.
                if(fileUri==null)return;

                Cursor cursor = getContentResolver().query(fileUri, null, null, null, null);
                if(cursor==null)return;
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                // With no row or no display-name column the file is named by the last part of its
                // address.
                String fileName  = cursor.moveToFirst() && nameIndex >= 0 ? cursor.getString(nameIndex) : fileUri.getLastPathSegment();
                cursor.close();

                //llegim el contingut del fitxer
                String encryptedText = readTextFile(fileUri);

                //desencripta el fitxer
                EncriptacioRSA dec = new EncriptacioRSA(this);
                // Decryption reports its result through the ACTION_FILE_SENT or ACTION_NO_FILE
                // broadcasts handled by the receiver above.
                dec.decryptFile(fileName, encryptedText, user.getEmail());
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.no_es_possible_importar_configuracio);
                builder.setNeutralButton(R.string.ok, (dialog, which) -> openActivity(null, new ActivityAuth()));
                AlertDialog alert = builder.create();
                alert.show();
            }
        }

    }

    //Registers the file broadcast receiver
    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only while the activity is resumed, so a broadcast sent while
        // paused is missed.
        registerReceiver(broadcastReceiverFileSent, makeIntentFilterFileSent());
    }

    //Unregisters the file broadcast receiver
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiverFileSent);
    }

    @Override
    public void onStop() {
        super.onStop();
        if(progressBar != null){
            progressBar.hideProgress();
        }
    }

    private void updateAppLanguage(SharedPreferences sharedPreferences) {

        // Returns the iso for the language settings
        String appLanguage = sharedPreferences.getString("idioma_preference", getString(R.string.list_preference_default_value));
        String phoneLanguage = Locale.getDefault().getDisplayLanguage();

        // Assign the equivalent in ISO for the phone_language Spanish, Catalan, English, ...
        if (appLanguage.equals("default")) { phoneLanguage = "default"; }
        else  {
            // Only these display names are mapped to ISO codes; other phone languages keep their
            // display name, which then differs from any stored code and forces a locale update.
            if (phoneLanguage.equals("English")) { phoneLanguage = "en"; }
            else if (phoneLanguage.equals("Deutsch")) { phoneLanguage = "de"; }
            else if (phoneLanguage.equals("français")) { phoneLanguage = "fr"; }
            else if (phoneLanguage.equals("català")) { phoneLanguage = "ca"; }
            else if (phoneLanguage.equals("español")) { phoneLanguage = "es"; }
        }

        //If language in the preference are different from the phone language, means we need a change of Locale of the App
        if (!appLanguage.equals(phoneLanguage)) {
            //If the app language has to be the default of the phone, we get the language of the phone un ISO. Otherwise we use the one selected
            String selectedLocalLanguage = (appLanguage.equals(this.getString(R.string.list_preference_default_value)))? Resources.getSystem().getConfiguration().locale.getLanguage():appLanguage;

            //new locale
            Locale locale = new Locale(selectedLocalLanguage);
            Locale.setDefault(locale);
            Configuration configuration = new Configuration();
            configuration.locale = locale;
            getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        }
    }

    /**
     * Only the class of targetActivity is used to build the intent; the instance itself is never started.
     */
    public void openActivity(FirebaseUser user, Activity targetActivity){
        if(user!=null) {
            //definim dades de l'equip
            DatabaseReference dbref = FirebaseDatabase.getInstance().getReference("Verified").child(user.getUid());

            String phoneName = Build.MANUFACTURER;
            String phoneModel = Build.MODEL;
            String androidVersion = Build.VERSION.RELEASE;

            SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy, HH:mm");
            Date now = Calendar.getInstance().getTime();
            String lastConnectionDate = sdfDate.format(now);

            dbref.child("Email").setValue(user.getEmail());
            dbref.child("Phone").setValue(phoneName);
            dbref.child("PhoneModel").setValue(phoneModel);
            dbref.child("Android").setValue(androidVersion);
            dbref.child("LastConnection").setValue(lastConnectionDate);
        }

        progressBar.hideProgress();
        Intent intent = new Intent(getApplicationContext(), targetActivity.getClass());
        startActivity(intent);
    }


    private String readTextFile(Uri url)
    {
        StringBuilder text = new StringBuilder();
        BufferedReader br = null;
        try {

            br = new BufferedReader(new InputStreamReader(getContentResolver().openInputStream(url)));
            String line;

            while ((line = br.readLine()) != null) {
                // readLine drops line breaks, so the returned text is all lines concatenated;
                // after a read error, null is returned and decryption reports the file missing.
                text.append(line);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if(br != null) {
                try {
                    br.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return text.toString();
    }
}
