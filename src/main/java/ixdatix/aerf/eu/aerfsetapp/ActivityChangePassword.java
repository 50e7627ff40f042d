/*
 * Changes the four-digit password stored on an NFC tag and then records the change in Firestore.
 * onCreate shows the stored password and wires the button, which checks the new entry and sets
 * isUpdatingPasswordPressed. While the activity is in front, tag taps arrive in onNewIntent.
 * onNewIntent keeps the tag, works out the product from its ID bytes and starts
 * StartUpdatePasswordTask. That task presents the old password and writes the new one in the
 * background, passing its outcome as a status string held in nfcCommands; onPostExecute shows it
 * and, on success, calls updateFirebase, which updates the tag's document and then, when it can,
 * its location.
 */
package ixdatix.aerf.eu.aerfsetapp;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ActivityChangePassword extends AppCompatActivity {

    private NfcAdapter nfcAdapter;
    /**
     * Last tag delivered to onNewIntent; the background task and updateFirebase, including its
     * later location callback, read the tag from this field rather than receiving it as a
     * parameter.
     */
    Tag tag;
    private Toolbar toolbar;
    private EditText editTextNewPassword;
    private TextView textViewOldPassword;
    private FloatingActionButton floatingActionButtonUpdatePassword;
    private Vibrator vibrator;
    private SharedPreferences prefs;
    private boolean basedOnTwoBytesAddress;
    private NfcCommands nfcCommands;
    /**
     * Filled inside the last-location callback of updateFirebase and read there to build the
     * location fields.
     */
    private double latitude;
    private double longitude;
    /**
     * Reset to null at the start of each updateFirebase call, so an address found for an earlier
     * tag is never written for this one.
     */
    private List<Address> addresses;

    /**
     * Set true only when the button accepts a new password and cleared in the task's onPreExecute,
     * so each press allows exactly one update attempt; taps at any other time are ignored by
     * onNewIntent.
     */
    boolean isUpdatingPasswordPressed;

    private static final String TAG = "TEST - ActivChangPass";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //actualitza el tema de l'activity per adequar-se al client
        if (Utils.getCurrentClient() == Utils.FERROFLEX) {
            // The theme has to be set before super.onCreate and setContentView inflate the layout,
            // or it would not apply to this screen.
            setTheme(R.style.AppThemeFrx);
        }

        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");
        setContentView(R.layout.activity_change_password);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Enable the Up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //actualitza el fons de la toolbar segons el client
        if (Utils.getCurrentClient() == Utils.FERROFLEX) {
            toolbar.setBackgroundResource(R.color.primary_frx);
        }

        editTextNewPassword = findViewById(R.id.editTextNewPassword);
        textViewOldPassword = findViewById(R.id.textViewOldPassword);
        floatingActionButtonUpdatePassword = findViewById(R.id.floatingActionButtonUpdatePassword);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        nfcCommands = new NfcCommands();

        //actualitza la contrasenya anterior segons la preferencia de l'usuari
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // When no password has been saved yet, the default from the string resources is shown;
        // this displayed value is the one later presented to the tag as the old password.
        String currentPassword = settings.getString("password_preference",getString(R.string.default_password));
        textViewOldPassword.setText(currentPassword);

        //indica si el programa ha de cridar l'actualitzacio de la contrasenya en apropar la tarja
        isUpdatingPasswordPressed = false;

        //accions al polsar el boto d'actualitzar contrasenya
        floatingActionButtonUpdatePassword.setOnClickListener(v -> {

            // Only the length is checked here, so a longer entry passes and getPasswordPreference
            // later uses just its first four characters.
            if(editTextNewPassword.getText().length()<4) { //la nova contrasenya ha de tenir 4 digits
                editTextNewPassword.setError(getString(R.string.digit_password_requiered));
                isUpdatingPasswordPressed=false;
            }
            else
            {
                Toast.makeText(getApplicationContext(), getString(R.string.approach_to_update_password), Toast.LENGTH_LONG).show();
                isUpdatingPasswordPressed=true;
            }
        });

    }

    //botó de tornar enrere
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    //Quan entrem en la activitat, les lectures NFC es dirigeixen a aquesta
    //activitat, que les gestiona a la funció onNewIntent
    @Override
    protected void onResume() {
        super.onResume();
        // FLAG_ACTIVITY_SINGLE_TOP makes a tap reuse this running instance and reach onNewIntent,
        // instead of starting a new copy of the activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()). addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            // With null filters and tech lists, every tag the adapter sees is sent to this
            // activity while it is in front; devices without NFC skip this and never get taps
            // here.
            nfcAdapter.enableForegroundDispatch( this, pendingIntent, null, null);
        }

    }

    //Traspassem el control al SO
    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause()");
        // Foreground dispatch must be turned off before the activity leaves the foreground, so it
        // is undone here to match onResume.
        if (NfcAdapter.getDefaultAdapter(this) != null) {
            NfcAdapter.getDefaultAdapter(this).disableForegroundDispatch(this);
        }
    }

    //intent que es crida en apropar-hi la targeta
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent");

        //nomes ens interessa si s'ha prement el button de UpdatePassword
        if(!isUpdatingPasswordPressed)return;

        //espera que haigi detectat el contacte NFC
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()))
        {
            // NDEF and tech intents are answered as an unknown tag; only TAG_DISCOVERED gets the
            // short vibration, and any other action carries on to the ID check without it.
            Toast.makeText(this, R.string.uknown_tag, Toast.LENGTH_SHORT).show();
            return;
        }
        else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()))
        {
            Toast.makeText(this, R.string.uknown_tag, Toast.LENGTH_SHORT).show();
            return;
        }
        else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()))
        {
            vibrator.vibrate(50);
        }

        //es determina l'identificador de la tarja
        tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        byte[] tagId = tag.getId();

        // Needs at least eight ID bytes with fixed values at positions 6 and 7; the cast is
        // required because Java bytes are signed, so tagId[7] holds -32 for 0xE0 and comparing it
        // with the int 0xE0 would never match. IDs that fail this are ignored without a message.
        if(tagId.length > 7 && tagId[7] == (byte) 0xE0 && tagId[6] == 0x02) {

            // Byte 5 picks the product string; for example a value of 0x5A falls in 0x58 to 0x5B
            // and selects "M24LR04". Unmatched values get "Unknown product".
            if(tagId[5] >= 0x4 && tagId[5] <= 0x7){
                basedOnTwoBytesAddress = false;
                nfcCommands.setProduct("LRI512");
            }
            else if(tagId[5] == 0x24) {
                basedOnTwoBytesAddress = false;
                nfcCommands.setProduct("ST25DV04");
            }
            else if(tagId[5] == 0x25) {
                basedOnTwoBytesAddress = false;
                nfcCommands.setProduct("ST25DV04");
            }
            else if(tagId[5] == 0x27) {
                basedOnTwoBytesAddress = true;
                nfcCommands.setProduct("ST25");
            }
            else if(tagId[5] >= 0x2C && tagId[5] <= 0x2F) {
                basedOnTwoBytesAddress = true;
                nfcCommands.setProduct("M24LR64");
            }
            else if(tagId[5] >= 0x58 && tagId[5] <= 0x5B) {
                basedOnTwoBytesAddress = false;
                nfcCommands.setProduct("M24LR04");
            }
            else {
                nfcCommands.setProduct("Unknown product");
            }

            // Only the "M24LR04" and "ST25DV04" product strings start the password task; every
            // other product, including unknown ones, gets the unknown-tag message.
            if( nfcCommands.getProduct().equals("M24LR04") || nfcCommands.getProduct().equals("ST25DV04")) {
                if(isUpdatingPasswordPressed==true)
                    new StartUpdatePasswordTask().execute();
            }
            else {
                Toast.makeText(this, R.string.uknown_tag, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Runs on the UI thread from onPostExecute once the tag has accepted the new password, and
     * relies on the tag field still holding that tag.
     */
    public void updateFirebase(){

        //Inicialitzem la clas especial per treballar amb uicació
        FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        //classe que serveix per decodificar la informació de Google en localitzacions geogràfiques
        Geocoder geocoder;

        geocoder = new Geocoder(this, Locale.getDefault());
        addresses = null;

        //Obtenim l'usuari
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String installer_email = user.getEmail();

        //preparem la data i hora
        SimpleDateFormat sdfDate = new SimpleDateFormat("EEE, d MMM yyyy, HH:mm");
        // SimpleDateFormat is built without a locale, so day and month names follow the device's
        // default language.
        Date now = Calendar.getInstance().getTime();
        String modification_date = sdfDate.format(now);

        //preparem la connexio amb la base de dades de Firebase
        final FirebaseFirestore db = FirebaseFirestore.getInstance();
        //modifiquem les dades de l'ultima modificacio en el document de la targeta NFC
        byte[] tag_id = tag.getId();
        // Builds the document ID as uppercase hex pairs joined by colons, with no colon after the
        // last byte; for example bytes 0x0A, 0xB3, 0x07 give "0A:B3:07". Formatting a Byte with
        // %02x treats it as unsigned, so 0xB3 prints as "b3" before upper-casing, not as a
        // negative number.
        String tag_id_hex="";
        for(int nByte=0;nByte<tag_id.length;nByte++){
            tag_id_hex += String.format("%02x",tag_id[nByte]).toUpperCase();
            if(nByte!=tag_id.length-1)
                tag_id_hex += ":";
        }
        // update only changes an existing document and does not create one; a missing document or
        // any other failure is just logged, and the location step below runs whatever the outcome.
        Map<String, Object> data = new HashMap<>();
        data.put("password", editTextNewPassword.getText().toString());
        data.put("data_modificacio", modification_date);
        data.put("instalador", installer_email);
        // The equipment value comes from the shared UtilsNfcDataHolder and is written as is.
        data.put("equip", UtilsNfcDataHolder.getEquip());
        db.collection("targetes_nfc").document(tag_id_hex).update(data)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.i(TAG,"DocumentSnapshot successfully written!");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.i(TAG,"Error writing document", e);
                    }
                });

        // The location write runs separately and after the password write, and only with the
        // location permission and a last known location.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        // The last known location can be null, and the callback runs later on the main thread, so
        // the location fields are written in a second, separate update.
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(location -> {

                    // Get last known recent location.
                    if (location != null) {

                        // Logic to handle location object
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();

                        try {
                            // Asks for at most one address. An IOException from the geocoder or an
                            // IllegalArgumentException for out-of-range coordinates is only
                            // logged; addresses then stays null and the address field is left out.
                            addresses = geocoder.getFromLocation(
                                    latitude,
                                    longitude,
                                    // get just a single address.
                                    1);
                        } catch (IOException ioException) {
                            Log.e(TAG, "error",ioException);
                        } catch (IllegalArgumentException illegalArgumentException) {
                            Log.e(TAG, ". " +
                                    "Latitude = " + location.getLatitude() +
                                    ", Longitude = " +
                                    location.getLongitude(), illegalArgumentException);
                        }

                    }
                    // Without a known location nothing is written
                    if (location == null) return;

                    //modifiquem les dades de l'ultima modificacio en el document de la targeta NFC
                    Map<String, Object> locationData = new HashMap<>();
                    // Coordinates go in both as two numbers and as one "lat, long" text field.
                    locationData.put("latitud", latitude);
                    locationData.put("longitud", longitude);
                    locationData.put("ubicacio", Double.toString(latitude) + ", " + Double.toString(longitude));
                    if (addresses != null && !addresses.isEmpty())
                        locationData.put("adreça", addresses.get(0).getAddressLine(0));
                    // The ID is rebuilt here in the same colon-separated format as above, so both
                    // updates target the same document.
                    byte[] location_tag_id = tag.getId();
                    String location_tag_id_hex = "";
                    for (int nByte = 0; nByte < location_tag_id.length; nByte++) {
                        location_tag_id_hex += String.format("%02x", location_tag_id[nByte]).toUpperCase();
                        if (nByte != location_tag_id.length - 1)
                            location_tag_id_hex += ":";
                    }

                    db.collection("targetes_nfc").document(location_tag_id_hex).update(locationData)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    Log.i(TAG, "DocumentSnapshot successfully written!");
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    Log.i(TAG, "Error writing document", e);
                                }
                            });
                });
    }

    /**
     * An argument of 0 reads the old password from the text view, and any other value reads the
     * new one from the edit field. Each of the first four characters is parsed as one decimal
     * digit and stored as a byte of value 0 to 9; for example "4071" gives {4, 0, 7, 1}. A
     * non-digit character makes Integer.parseInt throw NumberFormatException, and fewer than four
     * characters makes charAt throw.
     */
    public byte[] getPasswordPreference(int whichPassword) {

        String pass;

        if(whichPassword==0)
            pass = textViewOldPassword.getText().toString();
        else
            pass = editTextNewPassword.getText().toString();

        byte[] passbytes=new byte[4];

        int high_byte_1 = Integer.parseInt(String.valueOf(pass.charAt(0)));
        int high_byte_2 = Integer.parseInt(String.valueOf(pass.charAt(1)));
        int low_byte_1 = Integer.parseInt(String.valueOf(pass.charAt(2)));
        int low_byte_2 = Integer.parseInt(String.valueOf(pass.charAt(3)));

        passbytes[0] = (byte) high_byte_1;
        passbytes[1] = (byte) high_byte_2;
        passbytes[2] = (byte) low_byte_1;
        passbytes[3] = (byte) low_byte_2;

        return passbytes;
    }

    //Aques classe gestiona tres coses:
    //1)executa l'acció de presentar la password anterior
    //2)executa l'acció de modificar la password
    //3)executa l'acció de modificar les dades del document de la targeta NFC a Firebase
    private class StartUpdatePasswordTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            Log.i(TAG, "StartUpdatePasswordTask - onPreExecute");
            // Clears the status string so a message from an earlier run cannot be mistaken for
            // this run's result.
            nfcCommands.setErrorReadingTag("");
            // Clearing the flag here means more taps are ignored until the button is pressed
            // again.
            isUpdatingPasswordPressed=false;
        }

        @Override
        protected Void doInBackground(Void... params) {

            Log.i(TAG, "StartUpdatePasswordTask - doInBackground");

            byte[] buffOldPassword, buff;

            //Secció de codi que efectue la presentació de la password anterior
            buffOldPassword = nfcCommands.nfcSendPresentPasswordCommand(tag, (byte) 1, getPasswordPreference(0));

            // A zero first response byte means success; otherwise the second byte holds the error
            // code, with 0x10 and 0x0F given their own messages. The success text doubles as the
            // status that the following check compares against.
            if(buffOldPassword[0] == 0x00) nfcCommands.setErrorReadingTag(getString(R.string.write_password_succesful));
            else if(buffOldPassword[1] == 0x10) nfcCommands.setErrorReadingTag(getString(R.string.old_password_number_incorret));
            else if(buffOldPassword[1] == 0x0F) nfcCommands.setErrorReadingTag(getString(R.string.old_password_incorrect));
            else nfcCommands.setErrorReadingTag(getString(R.string.error_writing_old_password));

            //si s'ha presentat correctament la password anterior continua amb la segëuent secció de codi
            //Secció de codi que efectue el canvi de contrasenya
            if(nfcCommands.getErrorReadingTag().equals(getString(R.string.write_password_succesful))) {

                // Runs only after the old password was accepted, and writes the new digits to the
                // same password number 1 that was just presented.
                buff = nfcCommands.nfcSendWritePasswordCommand(tag, (byte) 1, getPasswordPreference(1));
                if (buff[0] == 0x00)
                    nfcCommands.setErrorReadingTag(getString(R.string.write_password_succesful));
                else if (buff[1] == 0x10)
                    nfcCommands.setErrorReadingTag(getString(R.string.new_password_number_incorrect));
                else if (buff[1] == 0x12)
                    nfcCommands.setErrorReadingTag(getString(R.string.session_not_opened_before_password_update));
                else if (buff[1] == 0x13)
                    nfcCommands.setErrorReadingTag(getString(R.string.specified_block_error));
                else if (buff[1] == 0xF)
                    nfcCommands.setErrorReadingTag(getString(R.string.presented_password_incorrect));
                else
                    nfcCommands.setErrorReadingTag(getString(R.string.error_writing_new_password));
            }
            // Nothing is returned; the outcome travels to onPostExecute through the status string
            // in nfcCommands.
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {

            Log.i(TAG, "StartUpdatePasswordTask - onPostExecute");
            // Always shows the final status, success or error, followed by a 100 ms vibration,
            // twice as long as the 50 ms one on tag detection.
            Toast.makeText(getApplicationContext(), nfcCommands.getErrorReadingTag(),Toast.LENGTH_SHORT).show();
            vibrator.vibrate(100);

            //modifiquem les dades de l'ultima modificacio en el document de la targeta NFC, only
            // once the tag has taken the new password
            if (nfcCommands.getErrorReadingTag().equals(getString(R.string.write_password_succesful))) updateFirebase();


        }
    }

}
