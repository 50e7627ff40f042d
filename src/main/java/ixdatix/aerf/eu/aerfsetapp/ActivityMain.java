/*
 * Hosts every screen of the app in one content frame and drives reading and writing of a device's
 * block memory over NFC tags or a BLE GATT service, as chosen by the "technology_preference"
 * setting held in Utils. In NFC mode, foreground dispatch delivers each tag to onNewIntent. That
 * method identifies the chip from its UID and starts AsyncTasks that move 25 blocks between the
 * tag and UtilsNfcDataHolder through NfcCommands. In BLE mode the activity binds BLEService, and
 * one broadcast receiver reacts to GATT, bond, adapter and location events, unpacking EEPROM
 * characteristic reads into the same block store. Both paths end in replaceFragment or
 * openFragment picking the screen from tag or connection state, a result snackbar, and
 * updateFirebase, which stamps a Firestore document keyed by tag UID or BLE address. Receivers are
 * registered in onResume and unregistered in onPause, so every handler here runs only while the
 * activity is in the foreground.
 */
package ixdatix.aerf.eu.aerfsetapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * The implemented interfaces are the callbacks through which the admin pager, settings, and scan
 * fragments hand button presses, fragment requests, and technology switches back to this activity.
 */
@SuppressWarnings("ALL")
public class ActivityMain extends AppCompatActivity
        implements FragmentAdminViewPager.ButtonsInterface,
        PreferenceFragmentSettings.OpenFragmentListener,
        NavigationView.OnNavigationItemSelectedListener,
        FragmentScan.BleScanInterface,
        PreferenceFragmentSettings.EnableButtons {

    // D E F I N E S /////////////////////////////////////////////////////////////////////////
    private static final String TAG ="TEST - ActivityMain";

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult. The
     * NFC and location codes are used by the enable buttons set up in onCreate.
     */
    private static final int REQUEST_ENABLE_NFC = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_ENABLE_LOCATION = 3;

    /**
     * Code for the runtime fine-location request from the GPS button, matched in
     * onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS=123;

    // V A R I A B I L E S ////////////////////////////////////////////////////////////////////
    private NfcAdapter nfcAdapter;
    /**
     * Set by onNewIntent for each recognised chip and passed to every nfcWriteSingleBlock call.
     * For a tag whose product is not matched, it keeps the value from the previous tag.
     */
    private boolean basedOnTwoBytesAddress;
    /**
     * True from a Bluetooth enable button click until the adapter reports STATE_ON. While it is
     * true, onPause keeps the receivers and the animation loop alive, so the state broadcast is
     * still handled if the activity is paused in between.
     */
    private boolean isButtonEnableBle;
    /**
     * Set to this activity in onCreate, and used by dialogs and AsyncTasks that need a context
     * outside a method of the activity.
     */
    Context context;
    /**
     * Shared blocking dialog from CShowProgress.getInstance(). It is shown around each long NFC or
     * BLE operation and hidden by the matching result, as well as in onResume and onStop.
     */
    CShowProgress progressBar;
    /**
     * Holds the detected chip product and the last result message. showSnackbar displays that
     * message, and the read and write loops also use it as their continue-or-stop flag.
     */
    private NfcCommands nfcCommands;
    private Vibrator vibrator;

    /**
     * Cleared when the service disconnects. Connections use the device passed in or the one kept
     * in UtilsBleDataHolder.
     */
    private BluetoothDevice bluetoothDevice = null;

    //Fused provider Location variables
    private double latitude;
    /**
     * Filled by the last-known-location callback in updateFirebase just before being written to
     * Firestore.
     */
    private double longitude;

    /**
     * The last tag delivered to onNewIntent. The NFC tasks and updateFirebase read its UID, and
     * updateFirebase stops early in NFC mode while it is still null.
     */
    private Tag tag;
    /**
     * Kept so that onUserInteraction can dismiss the indefinite-length snackbar on the next touch.
     */
    private Snackbar snackbar;
    private Menu menu;

    private boolean CONNECTED = false;

    // viewpager and tabs
    private AppBarLayout appBarLayout;

    // Component
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private NavigationView navView;
    private Button buttonEnableBle;
    private Button buttonEnableGps;
    private Button buttonenableNfc;
    private TextView textViewID;
    private ImageView imageViewTech;

    //Firebase
    private FirebaseAuth mAuth;
    /**
     * Captured once at creation. onResume reads its email without a null check, so this activity
     * expects a signed-in user when it is created.
     */
    private FirebaseUser user;

    //Navigation drawer
    View header;

    // B L E   G A T T //////////////////////////////////////////////////////
    private BLEService bleService;
    /**
     * Assigned only by bleBindingService in BLE mode, so it stays null in NFC mode.
     * checkBlePermissions finishes the activity if it is still null when BLE receivers are set up.
     */
    private BluetoothAdapter mBluetoothAdapter;

    // H A N D L E R S //////////////////////////////////////////////////////
    Handler handler = new Handler();
    /**
     * Self-reposting task built in checkForNFC. It runs animateButtons every delay milliseconds
     * until cancelTimer removes it from the handler.
     */
    Runnable runnable;
    /**
     * Period of the button shake loop in milliseconds: with 3000, the first shake comes 3 s after
     * NFC is found disabled, then one every 3 s.
     */
    int delay = 3000;

    // F U N C T I O N S ////////////////////////////////////////////////////


    // L I S T E N E R S ///////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate()");

        // Reset at creation, so a fresh instance unregisters its receivers normally in onPause
        // until the enable button is pressed.
        isButtonEnableBle = false;

        //Progress bar dialog for blocking screen
        progressBar = CShowProgress.getInstance();

        // Must be set before any dialog or task that uses context can run, which is why it is
        // assigned ahead of the layout setup.
        context = this;

        //Firebase
        mAuth = FirebaseAuth.getInstance();
        user = mAuth.getCurrentUser();

        //indicate the APP which version to start
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored client id selects branding: only "gt074frx" switches to the alternative
        // client and theme, and every other value, including the default "gt014std" when nothing
        // is stored, selects the standard client.
        String clientId = sharedPreferences.getString("id","gt014std");
        if(clientId.equals("gt074frx")){
            Utils.setCurrentClient(Utils.FERROFLEX);
            // setTheme only affects views inflated afterwards, so the client choice has to happen
            // before super.onCreate and setContentView below.
            setTheme(R.style.AppThemeFrx);
        }
        else{
            Utils.setCurrentClient(Utils.ESTANDARD);
        }

        // Runs after the theme choice and before setContentView, the order needed for the chosen
        // theme to reach the inflated layout.
        super.onCreate(savedInstanceState);

        // CONTENT VIEW
        setContentView(R.layout.activity_main);
        appBarLayout = findViewById(R.id.appbartabs);

        //Toolbar
        toolbar = findViewById(R.id.toolbar);
        // Registers the toolbar as the action bar, which is what makes the getSupportActionBar()
        // calls throughout the activity return a bar instead of null.
        setSupportActionBar(toolbar);

        navView = findViewById(R.id.navview); //Drawer menu - navigation view
        navView.setNavigationItemSelectedListener(this);


        // NFC
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        nfcCommands = new NfcCommands();


        // Drawer layout
        drawerLayout = findViewById(R.id.drawer_layout);
        // Show de toggler button
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,drawerLayout,toolbar,R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle listens to drawer slides to animate the toolbar icon, and syncState draws the
        // icon to match the drawer's current open or closed state.
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        //Nav header view
        header = navView.getHeaderView(0);

        // For the alternative client, the toolbar, drawer header and app bar are recoloured in
        // code after inflation, in addition to the theme set earlier.
        if(Utils.getCurrentClient() == Utils.FERROFLEX){
            toolbar.setBackgroundResource(R.color.primary_frx);
            header.setBackground(getDrawable(R.drawable.navheadre_frx));
            appBarLayout.setBackgroundResource(R.color.primary_frx);
        }

        // The tag ID, the three enable buttons and the technology icon all start hidden.
        // checkForNFC, checkBlePermissions, replaceFragment and the BLE receiver reveal them as
        // states are detected.
        textViewID = findViewById(R.id.textViewID);
        textViewID.setVisibility(View.GONE);

        buttonEnableBle = findViewById(R.id.buttonEnableBluetooth);
        buttonEnableBle.setVisibility(View.GONE);

        buttonEnableGps = findViewById(R.id.buttonEnableGPS);
        buttonEnableGps.setVisibility(View.GONE);

        buttonenableNfc = findViewById(R.id.buttonEnableNFC);
        buttonenableNfc.setVisibility(View.GONE);

        // The technology is loaded into Utils before any code that branches on it, namely
        // bleBindingService, replaceFragment and the receiver registration in onResume.
        Utils.setCurrentTech(sharedPreferences.getString("technology_preference",getString(R.string.list_preference_technology_default_value)  ));

        imageViewTech = findViewById(R.id.imageViewTech);
        imageViewTech.setVisibility(View.GONE);

        // Any value other than "nfc" is treated as BLE for the icon, matching the nfc/else split
        // used elsewhere in the activity.
        if(Utils.getCurrentTech().equals("nfc")){
            imageViewTech.setImageResource(R.drawable.ic_action_nfc);
        }else {
            imageViewTech.setImageResource(R.drawable.ic_action_bluetooth);
        }

        // When no tag is currently held, the NFC holder is marked as a first-time session.
        if(UtilsNfcDataHolder.getIsTag() == false) UtilsNfcDataHolder.setIsFirstTime(true);

        // B L E ///////////////////////////////////////////////////////////
        bleBindingService();

        //buttonEnableBle///////////////////////////////////////////////////
        buttonEnableBle.setOnClickListener(view -> {
            // The adapter is null unless bleBindingService ran in BLE mode, so in NFC mode the
            // click has no effect. enable() only starts the switch-on, and completion is reported
            // later through ACTION_STATE_CHANGED.
            if(mBluetoothAdapter != null){
                // From Android 12, without BLUETOOTH_CONNECT the click is ignored silently; no
                // permission request is made from here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(ActivityMain.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                mBluetoothAdapter.enable();
                isButtonEnableBle = true;
            }
        });

        //Copy id textview to clipboard
        textViewID.setOnLongClickListener(v -> {
            // Long-pressing the ID view puts its text, whether a hex tag UID or a BLE address, on
            // the clipboard with an empty label and confirms it with a toast.
            ClipboardManager clipboard =  (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("",textViewID.getText());
            clipboard.setPrimaryClip(clip);

            Toast.makeText(getApplicationContext(),getString(R.string.copied_to_clipboard) + ":  " +textViewID.getText(), Toast.LENGTH_LONG).show();

            // Returning false reports the long click as not consumed.
            return false;
        });

        // GPS ///////////////////////////////////////////////////////////
        buttonEnableGps.setOnClickListener(view -> {

            //Enable gps service
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Opens the location settings only when the GPS provider is off. On return,
            // onActivityResult reads the provider again to decide whether the button stays
            // visible.
            if(!locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)){
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent,REQUEST_ENABLE_LOCATION);
            }

            //Request fine location permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_ASK_PERMISSIONS);
                }
            }
        });

        // NFC ///////////////////////////////////////////////////////////
        buttonenableNfc.setOnClickListener(view -> startActivityForResult(new Intent(Settings.ACTION_NFC_SETTINGS), REQUEST_ENABLE_NFC));

        // REPLACE-FRG IN MAIN FRAME
        replaceFragment();
    }

    @Override
    public void onBackPressed() {
        // Back handling depends on the fragment in the content frame and on the sign-in state.
        Log.i(TAG, "onBackPressed()");

        Fragment frg = getSupportFragmentManager().findFragmentById(R.id.content_frame);

        // IF FRG IS NAVIGATION FRG AND LOGGED IN -> ASK TO EXIT APP///////////////////
        if ((frg instanceof FragmentAdminViewPager || frg instanceof FragmentReadWriteMode || frg instanceof FragmentScan) && mAuth.getCurrentUser() != null) {
            // On the top-level screens (admin pager, read/write mode or scan) with a signed-in
            // user, back asks for confirmation, and "yes" calls finishAffinity to close every
            // activity in this task.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.close_the_app));
            builder.setPositiveButton(getString(R.string.si), (dialogInterface, i) -> super.finishAffinity());
            builder.setNegativeButton(getString(R.string.no), (dialogInterface, i) -> {
            });
            builder.create().show();
        }
        // IF FRG ISNT LOGGED IN -> EXIT APP/////////////////////////
        else if (mAuth.getCurrentUser() == null) {
            // Without a signed-in user, default back handling applies.
            super.onBackPressed();
        } else if(frg instanceof FragmentImportar || frg instanceof FragmentExportar){
            // Import and export screens step back to the settings menu rather than to the main
            // screen.
            openFragment(new FragmentSettingsMenu());
        }else {
            // Open navigation mode
            replaceFragment();
            // Every other screen returns to the main read/write screen. The title becomes the
            // equipment name when a tag is held, otherwise the title of the drawer's first menu
            // item.
            navView.setCheckedItem(R.id.menu_read_write_nfc);
            if(UtilsNfcDataHolder.getIsTag()) {
                getSupportActionBar().setTitle(UtilsNfcDataHolder.getEquip());
            }else{
                getSupportActionBar().setTitle(navView.getMenu().getItem(0).getTitle());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume()");

        // Clears any progress dialog left over from before the pause.
        progressBar.hideProgress();

        // Registration here is paired with unregisterBroadcastReceivers in onPause, so the
        // receivers and NFC foreground dispatch are active only while the activity is resumed.
        registerToBroadcastReceiver();

        //Header view, change email of user logged in
        String email = user.getEmail();
        // The drawer header shows the signed-in user's email, and the view's previous text is kept
        // when the email is null.
        TextView textViewEmail = header.findViewById(R.id.textViewEmailUser);
        if (email != null) {
            textViewEmail.setText(email);
        }

        // An empty equipment name leaves the current title untouched.
        if(!UtilsNfcDataHolder.getEquip().equals("")) setTitle(UtilsNfcDataHolder.getEquip());
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause()");

        // Foreground dispatch has to be disabled before the activity leaves the foreground. It is
        // only touched when checkForNFC found an adapter.
        if(nfcAdapter != null) {
            if (NfcAdapter.getDefaultAdapter(this) != null)
                NfcAdapter.getDefaultAdapter(this).disableForegroundDispatch(this);
        }

        //Keep the receivers while bluetooth is being enabled from the button
        if(!isButtonEnableBle) {
            // Skipped while Bluetooth is being enabled from the button, so the adapter-on
            // broadcast can still reset the flag and hide the button.
            unregisterBroadcastReceivers();
            cancelTimer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Guards against a dialog staying over another activity once this one is no longer
        // visible.
        if(progressBar != null)
            progressBar.hideProgress();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy()");

        // B L U E T O O T H  ----------------------------------
        //Unbind from the ble service, also when the technology was switched to NFC after binding
        if(bleService != null || Utils.getCurrentTech().equals("ble")) {
            // The binding made by bleBindingService is released here.
            unbindService(mServiceConnection);
        }
        // The flag is reset so that the next start of the activity shows the scan screen, because
        // replaceFragment checks it in BLE mode.
        UtilsBleDataHolder.setIsConnected(false);

        // Stops any vibration still running from the NFC tasks.
        if(vibrator != null) vibrator.cancel();
    }

    @Override
    public void onUserInteraction(){
        super.onUserInteraction();

        // Any touch anywhere dismisses the current result snackbar, which otherwise stays
        // indefinitely.
        if(snackbar != null) snackbar.dismiss();
    }

    // NAVIGATION DRAWER ///////////////////////////////////////////////////
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        Fragment fragment;
        boolean OPEN_NEW_FRAGMENT = false;

        // The technology is taken from preferences here, not from Utils.getCurrentTech().
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String technology = sharedPreferences.getString("technology_preference",getString(R.string.list_preference_technology_default_value));

        switch (menuItem.getItemId()){
            case R.id.menu_read_write_nfc:
                Log.i(TAG, "Menú SettingsNFC");

                // Chooses the same screen replaceFragment would: in BLE mode, the admin pager when
                // connected and otherwise the scan list; in NFC mode, the admin pager when a tag
                // is held and otherwise the read/write mode screen.
                if (technology.equals("ble")){
                    if(UtilsBleDataHolder.getIsConnected()){
                        fragment = new FragmentAdminViewPager();
                        OPEN_NEW_FRAGMENT = true;
                        Log.i(TAG, "Menú ReadWriteMode");
                    }else {
                        fragment = new FragmentScan();
                        OPEN_NEW_FRAGMENT = true;
                        Log.i(TAG, "Menú FragmentScan");
                    }
                }else{
                    if(UtilsNfcDataHolder.getIsTag()){
                        fragment = new FragmentAdminViewPager();
                        OPEN_NEW_FRAGMENT = true;
                        Log.i(TAG, "Menú SettingsNFC");
                    }else{
                        fragment = new FragmentReadWriteMode();
                        OPEN_NEW_FRAGMENT = true;
                        Log.i(TAG, "Menú ReadWriteMode");
                    }
                 }
                break;
            case R.id.menu_help:
                Log.i(TAG, "Menú Help");
                fragment = new FragmentHelp();
                OPEN_NEW_FRAGMENT = true;
                break;
            case R.id.menu_about:
                Log.i(TAG, "Menú About");
                fragment = new FragmentAbout();
                OPEN_NEW_FRAGMENT = true;
                break;
            case R.id.menu_settings:
                Log.i(TAG, "Menú Settings");
                fragment = new FragmentSettingsMenu();
                OPEN_NEW_FRAGMENT = true;
                break;
            case R.id.menu_share:
                Log.i(TAG, "Menú Share");
                // Sharing sends a fixed plain-text message through the system chooser and opens no
                // fragment.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                String text = "Green Touch System\n\nAndroid App:\nhttps://play.google.com/store/apps/details?id=ixdatix.aerf.eu.aerfsetapp\n\nIOS App:\nhttps://apps.apple.com/es/app/green-touch-system/id1473945239";
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "share file with"));
                OPEN_NEW_FRAGMENT = false;
                fragment = null;
                break;
            case R.id.menu_sign_out:
                Log.i(TAG, "Menú Sign Out");
                // After sign-out the auth activity is started and this one is finished, so back
                // cannot return to the signed-in screens.
                mAuth.signOut();
                startActivity(new Intent(getApplicationContext(), ActivityAuth.class));
                finish();
                OPEN_NEW_FRAGMENT = false;
                fragment = null;
                break;
            default:
                fragment = null;
                OPEN_NEW_FRAGMENT = false;
                break;
        }

        // Only items that produced a fragment change the checked state and the title.
        if(OPEN_NEW_FRAGMENT){
            Log.i(TAG, "Fragment Transaction");
            openFragment(fragment);
            menuItem.setChecked(true);

            // The read/write item is titled with the equipment name when a tag is held and with
            // the "read" string when none is, while every other item uses its own menu title.
            if(UtilsNfcDataHolder.getIsTag() && menuItem.getTitle().equals(getString(R.string.navview_read_write))){
                getSupportActionBar().setTitle(UtilsNfcDataHolder.getEquip());
            }else if(!UtilsNfcDataHolder.getIsTag() && menuItem.getTitle().equals(getString(R.string.navview_read_write))){
                getSupportActionBar().setTitle(R.string.read);
            }else {
                getSupportActionBar().setTitle(menuItem.getTitle());
            }
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        // Returning false leaves the item's checked state to the explicit setChecked call above.
        return false;
    }

    ////////////////////////////////////////////////////////////////////////
    /////                                                             //////
    /////                     N F C                                   //////
    /////                                                             //////
    ////////////////////////////////////////////////////////////////////////

    private static IntentFilter makeIntentFilterNfc(){

        // The NFC receiver only needs the adapter on/off broadcast.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED); //NFC state (ON/OFF)
        return intentFilter;
    }

    private final BroadcastReceiver broadcastReceiverNfc =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any toggle of NFC re-runs checkForNFC, which shows or hides the enable button and
            // starts or stops the shake loop.
            final String action = intent.getAction();
            Log.i(TAG, action);

            if (action.equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
                checkForNFC();
            }
        }
    };

    /**
     * Sets up the event sources for the current technology. onResume and enableButtons call it.
     */
    public void registerToBroadcastReceiver() {
        // checkForNFC runs first because it assigns nfcAdapter, which decides whether dispatch and
        // the receiver are set up at all.
        if(Utils.getCurrentTech().equals("nfc")) {
            checkForNFC();

            if(nfcAdapter != null) {
                // SINGLE_TOP delivers tag intents to onNewIntent of this same instance instead of
                // starting a new one, and FLAG_MUTABLE lets the system add the tag extras to the
                // PendingIntent.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        this, 0,
                        new Intent(getApplicationContext(), getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_MUTABLE);

                // With null filters and tech lists, foreground dispatch sends every tag as
                // ACTION_TAG_DISCOVERED, which is the only action onNewIntent goes on to process.
                NfcAdapter.getDefaultAdapter(this).
                        enableForegroundDispatch(this, pendingIntent, null, null);

                // The NFC receiver is registered only when an adapter exists.
                // unregisterBroadcastReceivers applies the same condition.
                registerReceiver(broadcastReceiverNfc, makeIntentFilterNfc());
            }
        }else {
            // In BLE mode, each resume re-checks the adapter and the GPS provider and then
            // registers the BLE receiver.
            checkBlePermissions();
            registerReceiver(broadcastReceiverBle, makeIntentFilterBle());
        }
    }

    /**
     * Unregisters the receiver matching the current technology, mirroring
     * registerToBroadcastReceiver.
     */
    public void unregisterBroadcastReceivers() {
        if (broadcastReceiverBle != null && Utils.getCurrentTech().equals("ble")) {
            unregisterReceiver(broadcastReceiverBle);
        } else if (broadcastReceiverNfc != null && Utils.getCurrentTech().equals("nfc")) {
            // Tied to nfcAdapter because the NFC receiver was registered only when an adapter was
            // found.
            if(nfcAdapter != null) unregisterReceiver(broadcastReceiverNfc);
        }
    }


    private void checkForNFC() {
        // Re-reads the default adapter on each call, so the field reflects the device right now,
        // and the three branches cover no NFC, NFC off and NFC on.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        //Check if NFC is supported by device
        if(nfcAdapter == null) {
            // A device without NFC only gets an informational dialog, and nothing else is set up.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.dispositiu_no_compatible_nfc));
            builder.setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> {
            });
            builder.create().show();

        }
        //Check if NFC is enabled
        else if(!nfcAdapter.isEnabled()) {
            // With NFC off, the enable button is shown, a shake loop starts, any held tag is
            // cleared and the main screen is refreshed.
            buttonenableNfc.setVisibility(View.VISIBLE);

            //Animate buttons every 3s
            handler.postDelayed(runnable = () -> {
                Log.i(TAG, "Animate Buttons");
                animateButtons();
                handler.postDelayed(runnable, delay);
            }, delay);

            //Clear NFC TAG info
            UtilsNfcDataHolder.setTag(null);

            //Open blocked fragment
            replaceFragment();
        }
        else{
            // With NFC on, the button is hidden and the shake loop is removed.
            buttonenableNfc.setVisibility(View.GONE);
            cancelTimer();
        }
    }

    /**
     * Called when an intent is detected from the NFC chip
     */
    @Override
    public void onNewIntent(Intent intent) {

        // With single-top foreground dispatch, tag discoveries arrive here.
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent");

        // The technology is taken from preferences, and in BLE mode every NFC intent is dropped.
        SharedPreferences sharedPreferences = PreferenceManager.
                getDefaultSharedPreferences(getApplicationContext());
        String technology = sharedPreferences.getString("technology_preference", getString(R.string.list_preference_technology_default_value));

        if(technology.equals("ble")){
            Log.i(TAG, "onNewIntent - Ble mode");
            return;
        }

        else if (!UtilsNfcDataHolder.getIsReading() && !UtilsNfcDataHolder.getIsWriting()){
            // Tags are ignored unless read or write has been armed, which buttonReadSelected,
            // buttonWriteSelected, enableButtons or a failed read do.
            Log.i(TAG, "onNewIntent - No R/W");
            return;
        }

        // NDEF and tech-discovered intents are rejected with the unknown-tag toast, and only the
        // raw tag-discovered path continues.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            Toast.makeText(this,R.string.uknown_tag, Toast.LENGTH_SHORT).show();
            return;
        }
        else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            Toast.makeText(this,R.string.uknown_tag, Toast.LENGTH_SHORT).show();
            return;
        }
        else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            // A 50 ms vibration confirms that the tag was picked up.
            vibrator.vibrate(50);
        }

        // The tag extra is read without a null check, so only intents carrying a tag reach this
        // point.
        tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        byte[] idBuffer = tag.getId();

        //Display tag id
        textViewID.setVisibility(View.VISIBLE);
        // Each UID byte is written as two uppercase hex digits joined by colons: bytes {0x04,
        // 0xA1, 0x3F} display as "04:A1:3F".
        textViewID.setText("");
        for(int i = 0; i < idBuffer.length; i++){
            String hexByte = String.format("%02x", idBuffer[i]);
            textViewID.append(hexByte.toUpperCase());

            if(i != idBuffer.length-1) textViewID.append(":");
        }

        //Get the product of the TAG
        if (idBuffer.length > 7) {//TAG ICODE, TAG-IT, ST25TV
            if (idBuffer[7] == (byte) 0xE0 && idBuffer[6] == 0x02) {//ICODE Product: ST25
                // Byte 5 chooses the product and the addressing mode. For example 0x2D falls in
                // 0x2C..0x2F and selects M24LR64 with two-byte addresses, while 0x59 falls in
                // 0x58..0x5B and selects M24LR04 with one-byte addresses.
                if (idBuffer[5] >= 0x04 && idBuffer[5] <= 0x07) {//LRI512
                    basedOnTwoBytesAddress = false;
                    nfcCommands.setProduct("LRI512");

                } else if (idBuffer[5] == 0x24) {//ST25DV04
                    basedOnTwoBytesAddress = false;
                    nfcCommands.setProduct("ST25DV04");

                } else if (idBuffer[5] == 0x25) {//ST25DV04
                    basedOnTwoBytesAddress = false;
                    nfcCommands.setProduct("ST25DV04");

                } else if (idBuffer[5] == 0x27) {//ST25
                    basedOnTwoBytesAddress = true;
                    nfcCommands.setProduct("ST25");

                } else if (idBuffer[5] >= 0x2C && idBuffer[5] <= 0x2F) {//M24LR64
                    basedOnTwoBytesAddress = true;
                    nfcCommands.setProduct("M24LR64");

                } else if (idBuffer[5] >= 0x58 && idBuffer[5] <= 0x5B) {//M24LR04
                    basedOnTwoBytesAddress = false;
                    nfcCommands.setProduct("M24LR04");
                }else {
                    // An unmatched byte 5 leaves basedOnTwoBytesAddress unchanged from the
                    // previous tag.
                    nfcCommands.setProduct("Unknown product");
                }

                // Only M24LR04 and ST25DV04 go on to a task. Every other product, including the
                // recognised LRI512, ST25 and M24LR64, gets the unknown-tag toast and the held tag
                // is cleared.
                if(!nfcCommands.getProduct().equals("M24LR04") && !nfcCommands.getProduct().equals("ST25DV04")){
                    Toast.makeText(this, R.string.uknown_tag, Toast.LENGTH_SHORT).show();
                    UtilsNfcDataHolder.setTag(null);
                }
                else if(UtilsNfcDataHolder.getIsWriting()) {
                    // Writing takes precedence when both modes are flagged.
                    new StartWriteTask().execute();
                }else if (UtilsNfcDataHolder.getIsReading()){
                    // execute() runs StartReadTaskEquip's onPreExecute synchronously on this
                    // thread, so the equipment type is already set when the next line compares it
                    // with the literal "UKNOWN" that task stores.
                    new StartReadTaskEquip().execute();
                    if(!UtilsNfcDataHolder.getEquip().equals("UKNOWN")) new StartReadTask().execute();
                    else {
                        Toast.makeText(this, R.string.uknown_tag, Toast.LENGTH_SHORT).show();
                        UtilsNfcDataHolder.setTag(null);
                    }
                }
            }
        }
    }//End onNewIntent

    /**
     * Shows whatever message nfcCommands currently holds, with indefinite duration, until
     * onUserInteraction dismisses it.
     */
    public void showSnackbar(){
        //Comprovar que ha anat be read/write
        snackbar = Snackbar.make(findViewById(R.id.linearLayout), nfcCommands.getErrorReadingTag(), Snackbar.LENGTH_INDEFINITE);
        View snackBarView = snackbar.getView();
        TextView snackBarText = snackBarView.findViewById(R.id.snackbar_text);
        snackBarText.setTextSize(18);

        // Only the three success strings, read, write and password write, get the primary colour.
        // Any other message, including "Dispositiu desconnectat" from a BLE disconnect, is shown
        // red with black text.
        if (nfcCommands.getErrorReadingTag().equals(getString(R.string.read_successful)) ||
                nfcCommands.getErrorReadingTag().equals(getString(R.string.write_successful))||
                nfcCommands.getErrorReadingTag().equals(getString(R.string.write_password_succesful))){
            snackBarView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        }else{
            snackBarView.setBackgroundColor(Color.RED);
            snackBarText.setTextColor(Color.BLACK);
        }

        snackbar.show();
    }

    /**
     * Picks the main screen from technology and state. A connected device or a held tag opens the
     * admin pager with ID and icon visible. Otherwise the scan list (BLE) or read/write mode
     * screen (NFC) opens with both hidden.
     */
    public void replaceFragment(){
        if(Utils.getCurrentTech().equals("ble")){//BLE MODE
            if (UtilsBleDataHolder.getIsConnected()) {
                textViewID.setVisibility(View.VISIBLE);
                imageViewTech.setVisibility(View.VISIBLE);

                openFragment(new FragmentAdminViewPager());
            } else {
                textViewID.setVisibility(View.GONE);
                imageViewTech.setVisibility(View.GONE);
                openFragment(new FragmentScan());
            }
        }else{//NFC MODE
            if (UtilsNfcDataHolder.getIsTag()) {
                textViewID.setVisibility(View.VISIBLE);
                imageViewTech.setVisibility(View.VISIBLE);

                openFragment(new FragmentAdminViewPager());
            } else {
                textViewID.setVisibility(View.GONE);
                imageViewTech.setVisibility(View.GONE);
                openFragment(new FragmentReadWriteMode());
            }
        }
    }

    @Override
    public void openFragment(Fragment fragment) {
        // The fragment in content_frame is replaced without adding to the back stack, so back
        // navigation is handled entirely by onBackPressed.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();

        // Keeps the drawer selection and the title consistent with the fragment just opened.
        if (fragment instanceof FragmentImportar || fragment instanceof FragmentExportar) {
            navView.setCheckedItem(R.id.menu_settings);
        } else if (fragment instanceof FragmentAdminViewPager) {

            // In BLE mode every "colored" edit marker in the holder is cleared before the admin
            // pager shows freshly loaded data. The NFC tasks do the same in their onPostExecute.
            if(Utils.getCurrentTech().equals("ble")) {
                UtilsNfcDataHolder.setAllTempsIsSliderColoredFalse();
                UtilsNfcDataHolder.setAllEncoderIsSpinnerColoredFalse();
                UtilsNfcDataHolder.setAllFuncionsIsSpinnerColoredFalse();
                UtilsNfcDataHolder.setAllDestelloIsSpinnerColoredFalse();
                UtilsNfcDataHolder.setAllBloqueosIsSpinnerColoredFalse();
                UtilsNfcDataHolder.setAllMantenimentIsSpinnerColoredFalse();
            }

            Objects.requireNonNull(getSupportActionBar()).setTitle(UtilsNfcDataHolder.getEquip());
            navView.setCheckedItem(R.id.menu_read_write_nfc);

        } else if (fragment instanceof FragmentReadWriteMode) {
            // The read/write mode screen is titled by the armed mode. With neither flag set, the
            // title stays unchanged.
            if (UtilsNfcDataHolder.getIsReading()) {
                Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.read);
            } else if (UtilsNfcDataHolder.getIsWriting()) {
                Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.write);
            }
        } else if (fragment instanceof FragmentScan) {
            Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.scan);
        }
    }

    //Stops the periodic button animation
    public void cancelTimer() {
        Log.i(TAG, "cancelTimer");
        // Removes the pending shake task so no further repost happens.
        handler.removeCallbacks(runnable);
    }

    ////////////////////////////////////////////////////////////////////////
    /////                                                             //////
    /////                     B L U E T O O T H                       //////
    /////                                                             //////
    ////////////////////////////////////////////////////////////////////////

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The bound service is obtained through its local binder. If it cannot initialise
            // Bluetooth, the activity finishes.
            bleService = ((BLEService.LocalBinder) service).getService();
            if (!bleService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }

            // The connected flag follows whether the service already holds a GATT object when the
            // binding completes.
            if (bleService.getGatt() != null) {
                UtilsBleDataHolder.setIsConnected(true);
            } else UtilsBleDataHolder.setIsConnected(false);
        }


        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // On an unexpected service loss, the references are dropped so the service is no
            // longer used.
            bleService = null;
            bluetoothDevice = null;
        }
    };


    /**
     * Bluetooth broadcast receiver
     */
    private final BroadcastReceiver broadcastReceiverBle =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.i(TAG, action);
            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {

                // A missing extra yields BluetoothDevice.ERROR, which matches no case and is
                // ignored.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);

                switch (bondState) {
                    case BluetoothDevice.BOND_BONDING: //11
                        // A blocking dialog covers the bonding period and is removed when bonding
                        // succeeds or fails.
                        progressBar.showProgress(context, getString(R.string.bonding));

                        break;
                    case BluetoothDevice.BOND_BONDED: //12
                        progressBar.hideProgress();
                        Toast.makeText(context, R.string.bonded, Toast.LENGTH_LONG).show();
                        //Once the bond is done, do the connection
                        bleConnectGatt(UtilsBleDataHolder.getCurrentBleDevice());
                        break;
                    case BluetoothDevice.BOND_NONE: //10
                        progressBar.hideProgress();
                        Toast.makeText(context, R.string.not_bonded, Toast.LENGTH_LONG).show();
                        break;
                }

            }
            else if(action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)){
                if(Build.VERSION.SDK_INT == Build.VERSION_CODES.P){

                    if(Build.MANUFACTURER.equals("HUAWEI")){
                    }
                }
            }else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
                // The state is read from the adapter rather than from the broadcast's extra.
                int state = mBluetoothAdapter.getState();

                // While Bluetooth turns off, the GATT link is closed, the enable button is shown
                // and the enabled flag is cleared. STATE_OFF itself needs no further action.
                if(state == BluetoothAdapter.STATE_TURNING_OFF){
                    //Disconnect
                    if(bleService != null) bleService.disconnectGatt();
                    //Enable button
                    buttonEnableBle.setVisibility(View.VISIBLE);
                    UtilsBleDataHolder.setBleEnabled(false);
                    return;

                }else if(state == BluetoothAdapter.STATE_OFF) return;
                else{
                    // After the re-read, only STATE_ON changes anything, and STATE_TURNING_ON
                    // passes through silently.
                    state = mBluetoothAdapter.getState();
                }

                if(state == BluetoothAdapter.STATE_ON){
                    // Bluetooth is on, so onPause() may unregister the receivers again
                    isButtonEnableBle = false;
                    //Disable button
                    buttonEnableBle.setVisibility(View.GONE);
                    UtilsBleDataHolder.setBleEnabled(true);
                }
            } else if(action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)){

                // A location provider change re-checks GPS. GPS off shows the button, clears the
                // flag and closes the GATT link, and GPS on hides the button and sets the flag.
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    buttonEnableGps.setVisibility(View.VISIBLE);
                    UtilsBleDataHolder.setGPSEnabled(false);
                    //Disconnect
                    if(bleService != null) bleService.disconnectGatt();
                }else {
                    buttonEnableGps.setVisibility(View.GONE);
                    UtilsBleDataHolder.setGPSEnabled(true);
                }
            } else if(action.equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {

            } else if (BLEService.ACTION_GATT_CONNECTED.equals(action)) {
                // On connection, the device address is shown as the ID, the connected icon is
                // shown and the Firestore document for that address is stamped. The stamp reads
                // bleService.gatt, which must be set by then.
                UtilsBleDataHolder.setIsConnected(true);
                textViewID.setVisibility(View.VISIBLE);
                textViewID.setText(bleService.gatt.getDevice().getAddress());
                imageViewTech.setImageResource(R.drawable.ic_action_bluetooth_connected);
                imageViewTech.setVisibility(View.VISIBLE);

                //Update firebase database
                updateFirebase(false,null);

            } else if (BLEService.ACTION_GATT_DISCONNECTED.equals(action)) {
                // On disconnection, the UI is reset, a red disconnect snackbar is shown and the
                // scan list is reopened.
                progressBar.hideProgress();
                textViewID.setVisibility(View.GONE);
                imageViewTech.setImageResource(R.drawable.ic_action_bluetooth);
                imageViewTech.setVisibility(View.GONE);
                nfcCommands.setErrorReadingTag("Dispositiu desconnectat");
                showSnackbar();
                UtilsBleDataHolder.setIsConnected(false);
                openFragment(new FragmentScan());

            } else if (BLEService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                Log.i(TAG, "SERVICES_DISCOVERED");

                // Service discovery triggers the first EEPROM read, whose data arrives as
                // ACTION_ON_CHARACTERISTIC_READ below.
                bleService.readGattCharacteristic(UtilsBleDataHolder.getReadService(), UtilsBleDataHolder.getReadEepromCharacteristic());

            } else if (BLEService.ACTION_ON_CHARACTERISTIC_READ.equals(action)) {
                Log.i(TAG, "CHARACTERISTIC_READ");

                // The payload is unpacked as 32 consecutive 4-byte blocks, so it must hold at
                // least 128 bytes. Block i takes bytes 4i to 4i+3, so block 3 is bytes 12 to 15.
                byte[] dataReadedBytes =  intent.getExtras().getByteArray("VALUE");

                byte[] block = new byte[4];

                //Store data read to local array
                for (int i = 0; i < 32; i++) {
                    block[0] = dataReadedBytes[i*4];
                    block[1] = dataReadedBytes[i*4+1];
                    block[2] = dataReadedBytes[i*4+2];
                    block[3] = dataReadedBytes[i*4+3];
                    UtilsNfcDataHolder.setBlock(block,i);
                }

                //If data is simulating the factory initialization values
                if (UtilsNfcDataHolder.getBlock(0)[3] == (byte) 0xAA) {
                    //Stop the progress bar dialog
                    progressBar.hideProgress();

                    //Keep info if it's an unknown tag and disconnect
                    UtilsNfcDataHolder.setByteToBlock((byte) 0xFF,0,3);
                    // After marking byte 3 of block 0 with 0xFF, the link is dropped, and the
                    // disconnect branch above then shows its snackbar and reopens the scan list.
                    if(bleService != null) bleService.disconnectGatt();

                }else {

                    //Get info equip
                    if (UtilsNfcDataHolder.getBlock(0)[0] == 0x00)
                        UtilsNfcDataHolder.setEquip(UtilsNfcDataHolder.POWER);

                    else if((UtilsNfcDataHolder.getBlock(0)[0] == 0x01))
                        UtilsNfcDataHolder.setEquip(UtilsNfcDataHolder.POWER_VAR);

                    else if((UtilsNfcDataHolder.getBlock(0)[0] == (byte) 0x80))
                        UtilsNfcDataHolder.setEquip(UtilsNfcDataHolder.POWER_FRX);

                    else if((UtilsNfcDataHolder.getBlock(0)[0] == (byte) 0x81))
                        UtilsNfcDataHolder.setEquip(UtilsNfcDataHolder.POWER_VAR_FRX);

                    else if((UtilsNfcDataHolder.getBlock(0)[0] == 0x02))
                        UtilsNfcDataHolder.setEquip(UtilsNfcDataHolder.DUAL2H);

                    else
                        UtilsNfcDataHolder.setEquip("UKNOWN");

                    // S E T T I N G S  ///////////////////////////////////////////////////////////////
                    //Temperature
                    Utils.writeToPowerPossibleData();

                    // S E T T I N G S  ///////////////////////////////////////////////////////////////
                    //Variador
                    if(UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_VAR) ||
                            UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_VAR_FRX)){
                        // The equipment type comes from byte 0 of block 0, and the power table is
                        // always rebuilt. With 0x81 the type is POWER_VAR_FRX, so both the power
                        // and the variator tables are written, while 0x02 gives DUAL2H and adds
                        // the dual table.
                        Utils.writeToPowerVarPossibleData();
                    }

                    //DUAL 2H
                    if(UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.DUAL2H)){
                        Utils.writeToDualPossibleData();
                    }

                    // An unrecognised type opens a dialog offering to copy the configuration to
                    // the card, instead of opening the admin pager.
                    if(UtilsNfcDataHolder.getEquip().equals("UKNOWN")){

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.new_card));
                        builder.setMessage(getString(R.string.want_to_copy_to_card));
                        builder.setPositiveButton(context.getString(R.string.si), (dialog, which) -> {

                            //Change the byte for refresh the values
                            UtilsNfcDataHolder.setByteToBlock((byte) 0xAA,24,1);

                            // "Yes" writes the whole 32-block buffer with byte 1 of block 24 set
                            // to 0xAA. The write-complete branch below sees that marker and
                            // re-reads the device after a delay.
                            bleService.setCharacteristicValue(UtilsBleDataHolder.getWriteService(), UtilsBleDataHolder.getWriteEepromCharacteristic(), UtilsBleDataHolder.getDataReaded32BlocksEeprom());

                        });
                        builder.setNegativeButton(context.getString(R.string.no), (dialog, which) -> {
                            progressBar.hideProgress();

                            // "No" drops the connection, which leads back to the scan list.
                            if(bleService != null) bleService.disconnectGatt();
                        });
                        builder.create().show();//END OF NEW CARD

                    }//END OF IF UKNOWN
                    //Else if it's known
                    else{
                        //Open next fragment
                        openFragment(new FragmentAdminViewPager());

                        //Stop the progress bar dialog
                        progressBar.hideProgress();

                        //Show read successful snack bar
                        nfcCommands.setErrorReadingTag(getString(R.string.read_successful));
                        // For a known type, the admin pager opens with the data just unpacked and
                        // a green read-success snackbar.
                        showSnackbar();
                    }
                }//End of else that indicates a card not virgin

            } else if (BLEService.ACTION_ON_CHARACTERISTIC_CHANGED.equals(action)) {
                // Notifications are only logged, and no data is taken from them.
                Log.i(TAG, "CHARACTERISTIC_CHANGED");

            }

            /**
             * 1- Bluetooth service onCharacteristicWrite() receives the "true" or "false"
             * depending on the write when a mConfigEepromCharacteristic is writed
             */
            else if (BLEService.ACTION_ON_CHARACTERISTIC_WRITE.equals(action)) {
                Log.i(TAG, "CHARACTERISTIC_WRITE");

                 // The UUID extra tells which characteristic finished writing: the EEPROM one or
                 // the password one.
                 String uuidCharacteristicThatWrites = intent.getStringExtra("UUID");

                //When mConfigEepromCharacteristic finish writing
                if (uuidCharacteristicThatWrites.equals(UtilsBleDataHolder.getWriteEepromCharacteristic().toString())) {

                    //Check if block 24 byte index 1 equals 0xAA
                    if (UtilsNfcDataHolder.getBlock(24)[1] == (byte) 0xAA) {

                        //Reopen the current fragment
                        replaceFragment();

                        //Wait some ms to read the configuration
                        Utils.delay(4000, () -> {
                            // After 4000 ms the EEPROM is read again, and the CHARACTERISTIC_READ
                            // branch above reloads the blocks and the equipment type.
                            bleService.readGattCharacteristic(UtilsBleDataHolder.getReadService(), UtilsBleDataHolder.getReadEepromCharacteristic());
                        });
                    } else {
                        //Open read write fragment
                        openFragment(new FragmentAdminViewPager());
                        // A normal write leaves byte 1 of block 24 at 0x00 (set by
                        // buttonWriteSelected), so it ends here with the write-success message.
                        nfcCommands.setErrorReadingTag(getString(R.string.write_successful));
                        showSnackbar();

                        //Stop the progress bar dialog
                        progressBar.hideProgress();
                    }
                } else if (uuidCharacteristicThatWrites.equals(UtilsBleDataHolder.getWritePasswordCharacteristic().toString())) {

                    // A finished password write stamps Firestore with the password text stored by
                    // changeBlePassword, then shows the password-success snackbar.
                    updateFirebase(true, Utils.getCurrentPassword());

                    nfcCommands.setErrorReadingTag(getString(R.string.write_password_succesful));
                    showSnackbar();
                    progressBar.hideProgress();
                }
            }else if(BLEService.ACTION_ON_DESCRIPTOR_READ.equals(action)){
                // Descriptor reads and writes only produce a short toast.
                Toast.makeText(context,"DESCRIPTOR_READ", Toast.LENGTH_SHORT).show();
            }else if(BLEService.ACTION_ON_DESCRIPTOR_WRITE.equals(action)){
                Toast.makeText(context, "DESCRIPTOR_WRITE", Toast.LENGTH_SHORT).show();
            }
        }
    };


    /**
     * Binds this activity to a ble service
     */
    public void bleBindingService(){

        // Binding happens only in BLE mode. BIND_AUTO_CREATE creates the service if needed, and
        // bleService becomes available later, in onServiceConnected.
        if(Utils.getCurrentTech().equals("ble")){
            final Intent gattServiceIntent = new Intent(this, BLEService.class);
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

            // Without the BLE system feature the user is told and the activity finishes. The bind
            // request above has already been made at that point.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.ble_no_disponible, Toast.LENGTH_SHORT).show();
                finish();
            }
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            // The adapter comes from the system BluetoothManager and is null on hardware without
            // Bluetooth.
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
    }


    /**
     * Intent filter for the bluetooth broadcast receiver
     */
    private static IntentFilter makeIntentFilterBle() {
        // Combines the service's own GATT actions with system pairing, bond, adapter-state and
        // location-provider broadcasts, so that one receiver handles every BLE-mode event.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BLEService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BLEService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BLEService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction(BLEService.ACTION_ON_CHARACTERISTIC_READ);
        intentFilter.addAction(BLEService.ACTION_ON_CHARACTERISTIC_WRITE);
        intentFilter.addAction(BLEService.ACTION_ON_DESCRIPTOR_READ);
        intentFilter.addAction(BLEService.ACTION_ON_DESCRIPTOR_WRITE);
        intentFilter.addAction(BLEService.ACTION_ON_CHARACTERISTIC_CHANGED);

        //These actions are done in order to know the changes on the bond state of the remote device
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);

        return intentFilter;
    }

    /**
     * Check if we should enable bluetooth and gps
     */
    public void checkBlePermissions(){
        // Checks only that an adapter exists and whether Bluetooth and the GPS provider are on,
        // revealing the matching enable buttons. It requests no permission.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.ble_no_disponible, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // A disabled adapter only reveals the enable button, and enabling is left to the user's
        // click.
        if (!mBluetoothAdapter.isEnabled()) {
            buttonEnableBle.setVisibility(View.VISIBLE);
        }

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // BLE mode also depends on GPS being on, which the GPS button and the provider-change
        // broadcast enforce.
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            buttonEnableGps.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelling the Bluetooth-enable request finishes the activity.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            finish();
            return;
        }

        // Returning from the location settings screen re-reads the GPS provider instead of relying
        // on resultCode.
        if (requestCode == REQUEST_ENABLE_LOCATION){
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                buttonEnableGps.setVisibility(View.GONE);
            } else{
                buttonEnableGps.setVisibility(View.VISIBLE);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // A denied fine-location permission only produces a toast, and the location stamp
                // in updateFirebase is then skipped by its own permission check.
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "LOCATION PERMISSION Denied", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * When the user clicks the button connect, or when the service is bonded (bondState()) do
     * the connection
     */
    public void bleConnectGatt(BluetoothDevice bluetoothDevice){

        //Show progress bar dialog
        progressBar.showProgress(this, getString(R.string.connecting));

        // The connecting dialog stays up through connection, service discovery and the first
        // EEPROM read, and is hidden by that read's result or by a disconnect.
        bleService.connectGatt(bluetoothDevice);
    }

    @Override
    public void buttonReadSelected() {

        // In NFC mode this only arms reading and clears the held tag, and the actual read starts
        // when the next tag reaches onNewIntent.
        if(Utils.getCurrentTech().equals("nfc")) {

            UtilsNfcDataHolder.setTag(null);
            UtilsNfcDataHolder.setIsReading(true);
            UtilsNfcDataHolder.setIsWriting(false);
            UtilsNfcDataHolder.setIsFirstTime(false);

            //Open navigation mode
            replaceFragment();

            Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.read));
        }else{

            // In BLE mode the modified flags are cleared and the read is requested at once, with
            // the result handled by the CHARACTERISTIC_READ branch of the BLE receiver.
            UtilsNfcDataHolder.setAllBlocksModificats(false);

            //When the data has been read(firmware), the data variable will contain it
            //read from the characteristic
            bleService.readGattCharacteristic(UtilsBleDataHolder.
                    getReadService(),UtilsBleDataHolder.getReadEepromCharacteristic());
            // The dialog is hidden when the read result arrives in the receiver.
            progressBar.showProgress(this, getString(R.string.reading_memory));

            //Update firebase database; in NFC mode this is done once the tag has been read
            updateFirebase(false,null);
        }
    }

    @Override
    public void buttonWriteSelected() {
        // In NFC mode this arms writing and clears the held tag, and StartWriteTask runs when the
        // next accepted tag arrives.
        if(Utils.getCurrentTech().equals("nfc")) {
            UtilsNfcDataHolder.setTag(null);
            UtilsNfcDataHolder.setIsWriting(true);
            UtilsNfcDataHolder.setIsReading(false);
            UtilsNfcDataHolder.setIsFirstTime(false);

            //Open navigation mode
            replaceFragment();
            Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.write));
        }
        else{
            // In BLE mode the buffer is written at once. The dialog shown here is closed by the
            // CHARACTERISTIC_WRITE broadcast once the write completes.
            UtilsNfcDataHolder.setAllBlocksModificats(false);
            progressBar.showProgress(this, getString(R.string.writing_memory));

             //Block 24 index 0 = 0x00 Not a flat card
             //Block 24 index 1 = 0xAA Write the card change the numerical char XX,XX,XX,XX into bytelocks

             //Not a flat card, write the configuration from buyer to the card
             UtilsNfcDataHolder.setByteToBlock((byte) 0x00,24,1);

             //Array that stores the 32blocks to write to eeprom
             byte[] dataToArray = UtilsBleDataHolder.getDataReaded32BlocksEeprom();

             //Write(32blocks) to the eeprom characteristic name (if is not a flat card it only
             //changes the bytes of config number)
             bleService.setCharacteristicValue(UtilsBleDataHolder.getWriteService(),
                     UtilsBleDataHolder.getWriteEepromCharacteristic(),
                     dataToArray);

            //Update firebase database; in NFC mode this is done once the tag has been written
            updateFirebase(false,null);
        }
    }

    @Override
    public void buttonInicialitzarSelected() {
        // Offers the same copy-to-card write as the unknown-card dialog, with byte 1 of block 24
        // set to 0xAA so the completion handler reloads the data.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getString(R.string.want_to_copy_to_card));
        builder.setPositiveButton(context.getString(R.string.si), (dialog, which) -> {

            //Change the byte for refresh the values
            UtilsNfcDataHolder.setByteToBlock((byte) 0xAA,24,1);

            bleService.setCharacteristicValue(UtilsBleDataHolder.getWriteService(), UtilsBleDataHolder.getWriteEepromCharacteristic(), UtilsBleDataHolder.getDataReaded32BlocksEeprom());
            // The dialog is shown after the write request and closed by the refresh read that
            // follows the write.
            progressBar.showProgress(this, getString(R.string.writing_memory));
        });
        builder.setNegativeButton(context.getString(R.string.no), (dialog, which) -> {
            progressBar.hideProgress();
        });
        builder.create().show();//END OF NEW CARD

    }

    @Override
    public void buttonCancel() {
        // Marks a tag as held and leaves both NFC modes, so in NFC mode replaceFragment returns to
        // the admin pager with the data already loaded.
        UtilsNfcDataHolder.setIsTag(true);
        UtilsNfcDataHolder.setIsReading(false);
        UtilsNfcDataHolder.setIsWriting(false);
        replaceFragment();
        if(UtilsNfcDataHolder.getIsTag()) Objects.requireNonNull(getSupportActionBar()).setTitle(UtilsNfcDataHolder.getEquip());
    }

    @Override
    public void buttonConnectBle(String status) {

        // Only the exact string "CONNECT" connects, with no progress dialog, and any other value
        // disconnects.
        if(status.equals("CONNECT")){
            bleService.connectGatt(UtilsBleDataHolder.getCurrentBleDevice());
        }else{
            bleService.disconnectGatt();
        }
    }

    /**
     * Animates the buttons for indicate the colored button to click
     */
    public void animateButtons(){
        // In NFC mode only the visible NFC button shakes. In BLE mode the Bluetooth button shakes
        // at once and the GPS button 400 ms later, with a separately loaded animation instance.
        Animation animation = AnimationUtils.loadAnimation(this,R.anim.shake);

        if(Utils.getCurrentTech().equals("nfc")){
            if(buttonenableNfc.isShown()){
                buttonenableNfc.startAnimation(animation);
            }

        }else {
            if(buttonEnableBle.isShown()){
                buttonEnableBle.startAnimation(animation);

            }if(buttonEnableGps.isShown()){
                Utils.delay(400, () -> {
                    Animation animation2 = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.shake);
                    buttonEnableGps.startAnimation(animation2);
                });
            }
        }
    }

    @Override
    public void enableButtons() {
        // Called after a technology switch in settings, and it branches on Utils.getCurrentTech(),
        // which must already hold the new technology.
        UtilsNfcDataHolder.setTag(null);
        if(Utils.getCurrentTech().equals("nfc")){

            buttonEnableGps.setVisibility(View.GONE);
            buttonEnableBle.setVisibility(View.GONE);

            imageViewTech.setImageResource(R.drawable.ic_action_nfc);

            // A live GATT link is closed before switching to NFC.
            if (UtilsBleDataHolder.getIsConnected()) {
                // From Android 12, without BLUETOOTH_CONNECT the method returns here and the rest
                // of the switch to NFC is skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                bleService.gatt.disconnect();
            }

            // unregisterReceiver throws for a receiver that is not registered, so this relies on
            // the BLE receiver having been registered while BLE mode was active.
            if(broadcastReceiverBle != null) unregisterReceiver(broadcastReceiverBle);

            // NFC mode starts with reading armed, so the first tag presented after the switch is
            // read.
            UtilsNfcDataHolder.setIsReading(true);
            UtilsNfcDataHolder.setIsWriting(false);
            UtilsNfcDataHolder.setIsFirstTime(true);
        }
        else{

            // Switching to BLE stops the NFC shake loop, hides the NFC button and turns off
            // foreground dispatch before binding the BLE service.
            cancelTimer();

            buttonenableNfc.setVisibility(View.GONE);
            imageViewTech.setImageResource(R.drawable.ic_action_bluetooth);

            if(nfcAdapter != null){
                if (NfcAdapter.getDefaultAdapter(this) != null)NfcAdapter.getDefaultAdapter(this).disableForegroundDispatch(this);

                // The NFC receiver exists only when an adapter was found, which matches the
                // nfcAdapter check above.
                if(broadcastReceiverNfc != null) unregisterReceiver(broadcastReceiverNfc);
            }
            bleBindingService();
        }
        textViewID.setVisibility(View.GONE);
        imageViewTech.setVisibility(View.GONE);

        // Receivers for the new technology are registered, and the main screen is chosen again.
        registerToBroadcastReceiver();
        replaceFragment();

        navView.setCheckedItem(R.id.menu_read_write_nfc);
    }

    /**
     * Changes the android bluetooth device password and saves in
     * firebase data info
     */
    @Override
    public void changeBlePassword(String password) {
        // Non-digits are stripped before parsing, so "12-34 56" becomes 123456, and leading zeros
        // are lost, so "001234" becomes 1234. Input with no digits makes parseInt throw
        // NumberFormatException.
        int pass = Integer.parseInt(password.replaceAll("[\\D]", ""));
        byte[] dataToArray = Utils.toByteArray6(pass);
        bleService.setCharacteristicValue(UtilsBleDataHolder.getWritePasswordService(), UtilsBleDataHolder.getWritePasswordCharacteristic(), dataToArray);

        // The unstripped text is kept for the Firestore stamp made when the write completes.
        Utils.setCurrentPassword(password);

        //Blocked screen when device writing the pin
        progressBar.showProgress(this, getString(R.string.writing_memory));

        //The write succesful slider and the snackbar is done when the app receives the broadcast
        // ACTION_CHARACTERISTIC_WRITE
    }

    ////////////////////////////////////////////////////////////////////////
    /////                                                             //////
    /////                     F I R E B A S E                         //////
    /////                                                             //////
    ////////////////////////////////////////////////////////////////////////

    private List<Address> addresses;

    @SuppressLint("HardwareIds")
    public void updateFirebase(boolean isPassword, String password){
        //Location///////////////////////////////////////////
        FusedLocationProviderClient fusedLocationProviderClient =
                LocationServices.getFusedLocationProviderClient(this);

        // addresses is reset here and filled later, inside the location callback.
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        addresses = null;

        //Firebase///////////////////////////////////////////

        //Convert tag id to string
        String idTag;
        // A signed-in Firebase user is required, because its email is read without a null check.
        String currentUserEmail = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        String db_selected;

        if(Utils.getCurrentTech().equals("nfc")) {

            // In NFC mode with no tag yet, nothing is written at all.
            if(tag == null) return;

            byte[] idBuffer;
            idBuffer = tag.getId();

            // The document ID uses the same colon-separated uppercase hex as the on-screen UID, so
            // {0x04, 0xA1} gives "04:A1".
            idTag = "";
            for (int i = 0; i < idBuffer.length; i++) {
                String hexByte = String.format("%02x", idBuffer[i]);
                idTag += hexByte.toUpperCase();
                if (i != idBuffer.length - 1) idTag += ":";
            }

            db_selected = "targetes_nfc";
        }else {
            // In BLE mode the document ID is the device's Bluetooth address, which requires
            // bleService.gatt to be set.
            idTag = bleService.gatt.getDevice().getAddress();
            db_selected = "targetes_ble";
        }

        //Get actual date time
        String dateTime = new SimpleDateFormat("dd-MM-yyyy, HH:mm").format(Calendar.getInstance().getTime());

        FirebaseFirestore firebaseDatabase = FirebaseFirestore.getInstance();

        //Create hash map and store the values in
        Map<String, Object> updateMap = new HashMap<>();

        if(isPassword){
            updateMap.put("password", password);
        }
        // The installer email, modification time and equipment type are always sent, and the
        // password only when requested.
        updateMap.put("data_modificacio",dateTime);
        updateMap.put("instalador",currentUserEmail);
        updateMap.put("equip",UtilsNfcDataHolder.getEquip());

        // update() changes an existing document and does not create one, so a tag or device
        // without a document in the collection only produces a logged failure.
        firebaseDatabase.collection(db_selected).document(idTag).update(updateMap)
                .addOnSuccessListener(aVoid -> Log.i(TAG, "DocumentSnapshot successfully written!"))
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.i(TAG, "Error writing document", e);
                    }
                });

        // Location is sent in a second update after the last known location arrives, and only
        // with the location permission and a known location.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        // The location stamp is a separate, later update made only when the last-known location
        // arrives.
        fusedLocationProviderClient.getLastLocation().addOnSuccessListener(location -> {
            if(location != null){
                latitude = location.getLatitude();
                longitude = location.getLongitude();

                try {
                    // At most one address is requested. A geocoder IO or argument error is logged,
                    // and the update still goes ahead without the address.
                    addresses = geocoder.getFromLocation(latitude, longitude, 1);
                } catch (IOException e) {
                    Log.e(TAG,"error",e);
                } catch (IllegalArgumentException illegalArgumentException) {
                    Log.e(TAG, ". " +
                            "Latitude = " + location.getLatitude() +
                            ", Longitude = " +
                            location.getLongitude(), illegalArgumentException);
                }
            }
            // Without a known location nothing is written
            if(location == null) return;

            String idTag2;

            // The document ID is rebuilt inside the callback from the current technology and tag.
            if (Utils.getCurrentTech().equals("nfc")) {
                byte[] idBuffer = tag.getId();

                idTag2 = "";
                for (int i = 0; i < idBuffer.length; i++) {
                    String hexByte = String.format("%02x", idBuffer[i]);
                    idTag2 += hexByte.toUpperCase();
                    if (i != idBuffer.length - 1) idTag2 += ":";
                }
            } else {
                idTag2 = bleService.gatt.getDevice().getAddress();
            }

            //Create hash map and store the values in
            Map<String, Object> updateMap2 = new HashMap<>();
            updateMap2.put("latitud",  latitude);
            updateMap2.put("longitud",  longitude);

            // Besides the numeric fields, a combined text is stored: 41.5 and 2.1 give "41.5,
            // 2.1".
            updateMap2.put("ubicacio", latitude + ", " + longitude);

            // Only the first address line of the first geocoder result is stored, and only when
            // one was found.
            if(addresses != null && !addresses.isEmpty()) updateMap2.put("adreça",addresses.get(0).getAddressLine(0)); //If any street number

            firebaseDatabase.collection(db_selected).document(idTag2).update(updateMap2)
                    .addOnSuccessListener(aVoid -> Log.i(TAG, "DocumentSnapshot successfully written!"))
                    .addOnFailureListener(e -> Log.i(TAG, "Error writing document", e));
        });
    }

    //////////////////////////////////////////////////////////////////////////////////////
    //                            Functions used as block begin here                    //
    //////////////////////////////////////////////////////////////////////////////////////

    /**
     * Write tag task
     */
    private class StartWriteTask extends AsyncTask<Void, Void, Void>{

        @SuppressLint("LongLogTag")
        @Override
        protected void onPreExecute() {
            Log.i(TAG, "StartWriteTask - onPreExecute");
            // The message is cleared before work begins, and doInBackground sets it as the loop
            // runs.
            nfcCommands.setErrorReadingTag("");

            //Block 24 index 0 = 0x00 Not a flat card
            //Block 24 index 1 = 0xAA Write the card change the numerical char XX,XX,XX,XX into bytelocks

            //Not a flat card, write the configuration from buyer to the card
            UtilsNfcDataHolder.setByteToBlock((byte) 0x00,24,1);

            //Show progress dialog
            progressBar.showProgress(context, context.getString(R.string.writing_memory));
        }

        @SuppressLint("LongLogTag")
        @Override
        protected Void doInBackground(Void... voids) {
            Log.i(TAG, "StartWriteTask - doInBackground");

            byte[] blockAddress = new byte[2];

            // Starting from write_successful lets the loop run. Each block response overwrites the
            // message, and the loop continues only while it still equals write_successful.
            nfcCommands.setErrorReadingTag(getString(R.string.write_successful));

            if(nfcCommands.getProduct().equals("M24LR04")) {
                // An M24LR04 is sent the password stored in preferences before any block is
                // written.
                nfcCommands.nfcSendPresentPasswordCommand(tag, (byte) 1, Utils.getPasswordPreference(getApplicationContext()));
            }

            // Blocks 0 to 24 are written, 25 of the 32 held blocks. The address for block i is {i,
            // 0x00}, so block 24 is {0x18, 0x00}, and basedOnTwoBytesAddress tells NfcCommands
            // which addressing form the chip uses.
            for(int i = 0; i < 25; i++) {
                //If there is no error keep writing blocks if not finish
                if (nfcCommands.getErrorReadingTag().equals(getString(R.string.write_successful))) {
                    //Address of the block to write
                    blockAddress[0] = (byte) i;
                    blockAddress[1] = (byte) 0x00;

                    byte[] writeResponse = nfcCommands.nfcWriteSingleBlock(tag, basedOnTwoBytesAddress, blockAddress, UtilsNfcDataHolder.getBlock(i));

                    if(writeResponse == null){
                        nfcCommands.setErrorReadingTag(getString(R.string.error_write_tag_no_answer));
                    }
                    else if(writeResponse[0] == 0x01){//Write
                        nfcCommands.setErrorReadingTag(getString(R.string.error_writing));

                        if (writeResponse[1] == 0x0F) {
                            nfcCommands.setErrorReadingTag(getString(R.string.error_writing));
                        } else if (writeResponse[1] == 0x10) {
                            nfcCommands.setErrorReadingTag(getString(R.string.error_writing));
                        } else if(writeResponse[1] == 0x12){
                            nfcCommands.setErrorReadingTag(getString(R.string.contrasenya_incorrecte));
                        } else if (writeResponse[1] == 0x13) {
                            nfcCommands.setErrorReadingTag(getString(R.string.escriptura_incorrecte));
                        } else {
                            nfcCommands.setErrorReadingTag(getString(R.string.error_writing));
                        }
                    }
                    else if(writeResponse[0] == (byte) 0xFF) {
                        nfcCommands.setErrorReadingTag(getString(R.string.error_writing));
                    }
                    else if(writeResponse[0] == 0x00){//Write
                        nfcCommands.setErrorReadingTag(getString(R.string.write_successful));
                    }
                    else {
                        nfcCommands.setErrorReadingTag(getString(R.string.error_writing));
                    }
                } else {
                    break;
                }
            }
            return null;
        }

        @SuppressLint("LongLogTag")
        @Override
        protected void onPostExecute(Void aVoid){
            Log.i(TAG, "StartWriteTask - onPostExecute");

            // Runs on the UI thread after the loop, whatever the result. It shows the message,
            // disarms writing, clears the edit markers and modified flags, and vibrates.
            showSnackbar();
            UtilsNfcDataHolder.setIsWriting(false);
            UtilsNfcDataHolder.setIsFirstTime(false);
            UtilsNfcDataHolder.setAllTempsIsSliderColoredFalse();
            UtilsNfcDataHolder.setAllEncoderIsSpinnerColoredFalse();
            UtilsNfcDataHolder.setAllFuncionsIsSpinnerColoredFalse();
            UtilsNfcDataHolder.setAllDestelloIsSpinnerColoredFalse();
            UtilsNfcDataHolder.setAllBloqueosIsSpinnerColoredFalse();
            UtilsNfcDataHolder.setAllMantenimentIsSpinnerColoredFalse();
            UtilsNfcDataHolder.setAllBlocksModificats(false);

            //Vibrate
            vibrator.vibrate(200);

            //Setejar tag
            UtilsNfcDataHolder.setTag(tag);

            //Update firebase database
            if(nfcCommands.getErrorReadingTag().equals(getString(R.string.write_successful))) updateFirebase(false,null);

            //Open navigation menu
            replaceFragment();

            // The main screen is refreshed and titled with the equipment type before the dialog is
            // closed.
            Objects.requireNonNull(getSupportActionBar()).setTitle(UtilsNfcDataHolder.getEquip());

            //Hide progress dialog
            progressBar.hideProgress();
        }

    }   //end class StartWritetask


    /**
     * Read tag task
     */
    private class StartReadTask extends AsyncTask<Void, Void, Void> {

        @SuppressLint("LongLogTag")
        @Override
        protected void onPreExecute() {
            Log.i(TAG, "StartReadTask - onPreExecute");
            // Cleared so that a product outside the supported list leaves an empty message, which
            // onPostExecute treats as a failure.
            nfcCommands.setErrorReadingTag("");

            //Show progress dialog
            progressBar.showProgress(context, context.getString(R.string.reading_memory));

        }

        @SuppressLint("LongLogTag")
        @Override
        protected Void doInBackground(Void... voids) {
            Log.i(TAG, "StartReadTask - doInBackground");

            // No password is presented here. For an M24LR04 it was already sent by
            // StartReadTaskEquip just before this task.
            if (nfcCommands.getProduct().equals("M24LR04") ||
                    nfcCommands.getProduct().equals("M24LR64")  ||
                    nfcCommands.getProduct().equals("ST25DV04")) {

                byte[] block = new byte[4];
                //Initialize error readingTag
                nfcCommands.setErrorReadingTag(getString(R.string.read_successful));

                // Read every block
                for (int i = 0; i < 25; i++) {

                    if (nfcCommands.getErrorReadingTag().equals(getString(R.string.read_successful))) {

                        // Each of blocks 0 to 24 is read by its one-byte index.
                        byte[] readResponse = nfcCommands.nfcReadSingleBlock(tag, (byte)i);

                        // A usable response has at least two bytes. Byte 0 of 0x00 means success,
                        // and bytes 1 to 4 are the block's four data bytes.
                        if (readResponse != null && readResponse.length - 1 > 0) {

                            //If byte 0 is "0" means that the tag read block is ok
                            if (readResponse[0] == 0x00) {
                                block[0] = readResponse[1];
                                block[1] = readResponse[2];
                                block[2] = readResponse[3];
                                block[3] = readResponse[4];

                                //Save it to local array and store it
                                UtilsNfcDataHolder.setBlock(block, i);
                            } else {
                                // In an error response, byte 1 of 0x15 is reported as a wrong
                                // password and anything else as a generic read error.
                                if (readResponse[1] == 0x15) {
                                    nfcCommands.setErrorReadingTag(getString(R.string.presented_password_incorrect));

                                } else {

                                    nfcCommands.setErrorReadingTag(getString(R.string.error_reading));
                                }
                            }
                        } else {
                            nfcCommands.setErrorReadingTag(getString(R.string.error_read_tag_no_answer));
                        }
                    } else if (nfcCommands.getErrorReadingTag() != null) {
                        // The first failed block ends the loop and keeps its error message.
                        break;
                    }
                }
            }
            return null;
        }

        @SuppressLint("LongLogTag")
        @Override
        protected void onPostExecute(Void aVoid){
            Log.i(TAG, "StartReadTask - onPostExecute");
            // Reading is disarmed first. Only a failure below re-arms it.
            UtilsNfcDataHolder.setIsReading(false);

            //Show snackbar with the result
            if(nfcCommands.getErrorReadingTag().equals(getString(R.string.read_successful))){
                // On success the tag is kept, the option tables are rebuilt for the equipment type
                // set by StartReadTaskEquip, the title is set and Firestore is stamped.
                UtilsNfcDataHolder.setTag(tag);
                UtilsNfcDataHolder.setAllBlocksModificats(false);

            // S E T T I N G S  ///////////////////////////////////////////////////////////////
                //Temperature
                Utils.writeToPowerPossibleData();

                // S E T T I N G S  ///////////////////////////////////////////////////////////////
                //Variador
                if(UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_VAR) ||
                        UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_VAR_FRX)){
                    Utils.writeToPowerVarPossibleData();
                }

                //DUAL 2H
                if(UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.DUAL2H)){
                    Utils.writeToDualPossibleData();
                }

                getSupportActionBar().setTitle(UtilsNfcDataHolder.getEquip());

                //Update firebase database
                updateFirebase(false,null);
            }

            else {
                // On failure the tag is dropped, and reading is re-armed as a first-time read so
                // the next tag presented tries again.
                UtilsNfcDataHolder.setTag(null);
                UtilsNfcDataHolder.setIsReading(true);
                UtilsNfcDataHolder.setIsFirstTime(true);
            }

            UtilsNfcDataHolder.setAllTempsIsSliderColoredFalse();
            UtilsNfcDataHolder.setAllEncoderIsSpinnerColoredFalse();
            UtilsNfcDataHolder.setAllFuncionsIsSpinnerColoredFalse();
            UtilsNfcDataHolder.setAllDestelloIsSpinnerColoredFalse();
            UtilsNfcDataHolder.setAllBloqueosIsSpinnerColoredFalse();
            UtilsNfcDataHolder.setAllMantenimentIsSpinnerColoredFalse();

            // The screen is refreshed after either outcome, so the admin pager appears only when
            // the read succeeded.
            replaceFragment();
            showSnackbar();

            progressBar.hideProgress();

            //Vibrate
            vibrator.vibrate(100);
        }

    }   //end class StartReadTask

    /**
     * Reads the equipment type from block 0 of the tag
     */
    private class StartReadTaskEquip extends AsyncTask<Void, Void, Void> {

        @SuppressLint("LongLogTag")
        @Override
        protected void onPreExecute() {
            // All the work happens in onPreExecute, which runs synchronously inside execute(), so
            // the equipment type is set before onNewIntent checks it. doInBackground does nothing.
            Log.i(TAG, "StartReadTaskEquip - onPreExecute");

            byte[] block = new byte[4];

            if(nfcCommands.getProduct().equals("M24LR04")) {
                nfcCommands.nfcSendPresentPasswordCommand(tag, (byte) 1, Utils.getPasswordPreference(getApplicationContext()));
            }
            // Only block 0 is read, and only its first data byte is used.
            byte[] readResponse = nfcCommands.nfcReadSingleBlock(tag, (byte) 0);
            if(readResponse != null && readResponse.length - 1 > 0) {
                //byte 0 is "0" means that the tag read block is ok
                if (readResponse[0] == 0x00) {

                    // The first data byte picks the type and the window title: 0x00 POWER, 0x01
                    // POWER VAR, 0x02 DUAL2H, 0x80 POWER FRX, 0x81 POWER VAR FRX. For example 0x81
                    // stores POWER_VAR_FRX and titles the window "POWER VAR FRX".
                    block[0] = readResponse[1];

                    if((block[0] == 0x00)){
                        UtilsNfcDataHolder.setEquip(UtilsNfcDataHolder.POWER);
                        setTitle("POWER");

                    }else if((block[0] == 0x01)){
                        UtilsNfcDataHolder.setEquip(UtilsNfcDataHolder.POWER_VAR);
                        setTitle("POWER VAR");

                    } else if((block[0] == 0x02)){
                        UtilsNfcDataHolder.setEquip(UtilsNfcDataHolder.DUAL2H);
                        setTitle("DUAL2H");

                    }else if((block[0] == (byte)0x80)){
                        UtilsNfcDataHolder.setEquip(UtilsNfcDataHolder.POWER_FRX);
                        setTitle("POWER FRX");

                    }else if((block[0] == (byte)0x81)){
                        UtilsNfcDataHolder.setEquip(UtilsNfcDataHolder.POWER_VAR_FRX);
                        setTitle("POWER VAR FRX");

                    }else {
                        // Any other byte stores "UKNOWN", the exact string onNewIntent compares
                        // against, and drops the held tag. When the read itself fails, the earlier
                        // equipment value is left in place.
                        UtilsNfcDataHolder.setEquip("UKNOWN");
                        setTitle("UKNOWN");
                        UtilsNfcDataHolder.setTag(null);
                    }
                }
            }
        }

        @SuppressLint("LongLogTag")
        @Override
        protected Void doInBackground(Void... voids) {
            // Returns at once, since the equipment lookup has already finished in onPreExecute.
            return null;
        }
    }   //end class StartReadTaskEquip

}    ///////            E N D   O F   M A I N A C T I V I T Y       /////////
