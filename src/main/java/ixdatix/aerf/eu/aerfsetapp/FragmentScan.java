/*
 * Lists nearby Bluetooth LE devices and lets the user pick one to connect to or bond with.
 * onCreateView builds the device list, its adapter and the tap handler. onResume prepares the LE
 * scanner and wires the scan button, which needs Bluetooth on, the GPS provider on and fine
 * location granted before it calls scanLeDevice. Each scan runs for SCAN_PERIOD and feeds results
 * into the adapter through one of two callbacks, chosen by API level. A tapped device is stored in
 * UtilsBleDataHolder and, if already bonded, passed to the hosting activity, which must implement
 * BleScanInterface because getActivity() is cast to it.
 */
package ixdatix.aerf.eu.aerfsetapp;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class FragmentScan extends Fragment {
    private static final String TAG = "TEST - FragmentScan";

    // SCAN VARIABLES
    private RecyclerAdapterBluetoothDevices recyclerAdapterBLEDevices;
    /**
     * Backing list handed to the adapter; the tap handler indexes it by adapter position, so its
     * entries must stay in the same order as the rows shown.
     */
    ArrayList<BluetoothDevice> devices;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mGatt;
    /**
     * Replaced on every scanLeDevice call; it holds the pending delayed stop of the current scan.
     */
    private Handler mHandler;
    /**
     * Milliseconds a scan lasts before the delayed stop fires; also the length of the button's
     * spin animation, so the spin lasts as long as the scan.
     */
    private static final long SCAN_PERIOD = 3000;
    private ProgressBar progressBarScan;
    /**
     * Set true when a scan is started and false when one is stopped.
     */
    private boolean mScanning;
    private BluetoothLeScanner mLEScanner;
    private ScanSettings scanSettings;
    /**
     * Left empty, so the system reports every advertiser and the name check in onScanResult does
     * the filtering.
     */
    private List <ScanFilter> filters;
    private FloatingActionButton floatingButtonScan;

    // I. ONCREATE()
    // ##########################################################################################################
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");

    }

    // II. ON CREATE VIEW()
    // ##########################################################################################################
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        View views = inflater.inflate(R.layout.fragment_scan, container, false);
        // Empties the container of any views it already holds; the inflated view is not attached
        // here because attachToRoot is false, so the fragment manager adds it after return.
        container.removeAllViews();

        floatingButtonScan = views.findViewById(R.id.floatingActionButtonScan);
        progressBarScan = views.findViewById(R.id.progressBarScan);
        // Hidden from the start; nothing in this class shows it again.
        progressBarScan.setVisibility(View.GONE);

        RecyclerView recyclerView = views.findViewById(R.id.recyclerViewScan);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        devices = new ArrayList<>();
        recyclerAdapterBLEDevices = new RecyclerAdapterBluetoothDevices(getActivity(), devices, R.layout.item_bluetooth);
        recyclerView.setAdapter(recyclerAdapterBLEDevices);

        // Initializes Bluetooth adapter.
        BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        // mBluetoothAdapter stays null when no BluetoothManager is returned, which is why onPause
        // tests it before use.
        if (bluetoothManager != null)
            mBluetoothAdapter = bluetoothManager.getAdapter();

        recyclerAdapterBLEDevices.setOnClickListener(v -> {
            // Adapter position of the tapped row view, used directly as the index into devices.
            final int position = recyclerView.getChildAdapterPosition(v);
            BluetoothDevice device = devices.get(position);

            // Send device to static holder
            UtilsBleDataHolder.setCurrentBleDevice(device);
            UtilsBleDataHolder.setDeviceName(device.getName());

            // Bonded devices go to the activity for a GATT connection; unbonded ones only get a
            // bond request, and this handler starts no connection for them.
            if(mBluetoothAdapter.getBondedDevices().contains(device)){
                ((FragmentScan.BleScanInterface)getActivity()).bleConnectGatt(device);

            } else {
                try {
                    // createBond is reached through reflection and called with no arguments. Any
                    // failure is only logged.
                    Method method = device.getClass().getMethod("createBond", (Class[]) null);
                    method.invoke(device, (Object[]) null);
                } catch (Exception e) {
                    Log.e(TAG, "createBond", e);
                }
            }

        });
        return views;
    }

    // III. onResume()
    // ##########################################################################################################
    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume()");

        // From API 21 the BluetoothLeScanner is used, with low-latency settings and a new empty
        // filter list made on every resume; below that, scanLeDevice uses the adapter's
        // startLeScan and stopLeScan.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            filters = new ArrayList<>();
        }

        // BUTTON SCAN
        floatingButtonScan.setOnClickListener(view -> {
            LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // With Bluetooth disabled or the GPS location provider off, no scan starts; the
            // activity's animateButtons is called instead.
            if (!mBluetoothAdapter.isEnabled() || !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                ((FragmentScan.BleScanInterface)getActivity()).animateButtons();
            } else {
                // Without fine location, a dialog explains the need and, on OK, RxPermissions asks
                // for fine and coarse location; whatever the answer, no scan starts from this
                // path, so the button must be pressed again.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.location_permission_title);
                    builder.setMessage(R.string.location_permission_message);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RxPermissions rxPermissions = new RxPermissions(getActivity());
                            rxPermissions
                                    .request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                                    .subscribe(granted -> {
                                        if (granted) {
                                            // All requested permissions are granted
                                        } else {
                                            // At least one permission is denied
                                        }
                                    });
                        }
                    });
                    builder.create().show();
                } else {
                    // The list is redrawn but nothing here clears it, so devices from earlier
                    // scans stay listed while the new scan adds to them.
                    recyclerAdapterBLEDevices.notifyDataSetChanged();
                    scanLeDevice(true);
                }
            }
        });
    }

    // IV. ON PAUSE()
    // ##########################################################################################################
    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause()");

        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Stops only under the same conditions the scan button needs to start one: adapter
        // present, Bluetooth on and the GPS provider on.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            scanLeDevice(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy()");
    }

    // INTERFACE COMUNICACIO AMB ActivityMain
    public interface BleScanInterface {
        /**
         * Called with the tapped device when it is already bonded.
         */
        void bleConnectGatt(BluetoothDevice device);
        /**
         * Called when the scan button is pressed while Bluetooth or the GPS provider is off.
         */
        void animateButtons();
    }

    // SCAN
    // #########################################################################################################
    private void scanLeDevice(final boolean enable) {
        // enable true starts a scan and schedules its stop SCAN_PERIOD later; enable false stops
        // it at once. The API level picks either the adapter's legacy scan with mLeScanCallback or
        // BluetoothLeScanner with mScanCallback, and a start and its stop use the same pair.
        Log.i(TAG, "scanLeDevice(" + enable + ")");
        // A stop still pending from an earlier scan is dropped, so it cannot end this scan early
        // or run after the screen is left.
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
        // A Handler built with no arguments binds to the calling thread's looper; the callers here
        // run on the main thread, so the delayed stop runs there too.
        mHandler = new Handler();
        if (enable) {
            // The button spin starts before any permission check, so it turns even if the start
            // below returns early.
            setFloatingButtonAnim(true);

            // Delayed stop, posted before the scan starts; a press at time t stops the scan at t +
            // 3000 ms.
            mHandler.postDelayed(() -> {
                Log.i(TAG, "scanLeDevice(false)");
                mScanning = false;

                // From Android 12 every start and stop is skipped when BLUETOOTH_SCAN is not
                // granted, so without it no scan runs.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if(ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
                        return;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                } else {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
                        return;
                    mLEScanner.stopScan(mScanCallback);
                }
            }, SCAN_PERIOD);

            // Set before the permission checks, so it reads true even when the start returns
            // early.
            mScanning = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if(ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
                    return;
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            } else {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
                    return;
                // mLEScanner, filters and scanSettings are only set in onResume, so onResume must
                // have run before a scan starts on API 21 and later.
                mLEScanner.startScan(filters, scanSettings, mScanCallback);
            }
        } else {
            // The immediate stop calls stopLeScan or stopScan with no permission check, unlike the
            // delayed stop.
            mScanning = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            } else {
                mLEScanner.stopScan(mScanCallback);
            }

        }
    }

    // SCAN CALLBACKS
    // #########################################################################################################
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            String deviceName = device.getName();
            // Only devices with a non-null name starting with either prefix reach the list;
            // unnamed devices are dropped here.
            if (deviceName != null && (deviceName.startsWith("Green Touch") || deviceName.startsWith("Green-Touch"))) {
                // The adapter gets the device with its signal strength and the whole list is
                // redrawn for each accepted result; a scanner reports a device on each
                // advertisement, so addDevice can receive the same device many times.
                recyclerAdapterBLEDevices.addDevice(device, result.getRssi());
                recyclerAdapterBLEDevices.notifyDataSetChanged();
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.i(TAG, "onBatchScanResult ");
            for (ScanResult sr : results) {
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // The error code is only logged; the spin and the delayed stop still run as scheduled.
            Log.i(TAG, "onScanFailed: " + errorCode);
        }

    };

    /**
     * Callback for API levels below 21; unlike onScanResult it adds every device without a name
     * check, and posts the adapter update to the UI thread.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            getActivity().runOnUiThread(() -> {
                recyclerAdapterBLEDevices.addDevice(device, rssi);
                recyclerAdapterBLEDevices.notifyDataSetChanged();
            });
        }
    };

    private void setFloatingButtonAnim(Boolean isPressed) {
        if (isPressed){
            // Turns the button back to zero rotation in 1 ms, then spins it 15 full turns (15 ×
            // 360 = 5400 degrees) over SCAN_PERIOD, which is five turns a second for 3000 ms. A
            // false argument does nothing.
            float rotation = floatingButtonScan.getRotation();
            floatingButtonScan.animate().rotationBy(-rotation).setDuration(1).withEndAction(() ->
                    floatingButtonScan.animate().rotationBy(15*360).setDuration(SCAN_PERIOD)
            );
        }
    }

}
