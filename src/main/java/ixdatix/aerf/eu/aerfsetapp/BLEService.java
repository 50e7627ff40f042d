/*
 * A bound service that owns one BluetoothGatt connection and relays each GATT callback to the app
 * as a broadcast intent. A client binds, gets the service from LocalBinder, calls initialize, then
 * connectGatt. On connection the callback requests an MTU of 260, and the MTU result starts
 * service discovery, whose success is broadcast as ACTION_GATT_SERVICES_DISCOVERED. Reads, writes
 * and notification setup all go through the shared gatt field by service and characteristic UUID.
 * Their results arrive as broadcasts carrying the value bytes under "VALUE" or a UUID string under
 * "UUID". Unbinding closes and drops the connection.
 */
package ixdatix.aerf.eu.aerfsetapp;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

public class BLEService extends Service {

    // Used to return the status to Activities
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";

    // Operations with Gatt Characteristics
    public static final String ACTION_ON_CHARACTERISTIC_READ =
            "com.example.bluetooth.le.ACTION_ON_CHARACTERISTIC_READ";
    public static final String ACTION_ON_CHARACTERISTIC_WRITE =
            "com.example.bluetooth.le.ACTION_ON_CHARACTERISTIC_WRITE";
    public final static String ACTION_ON_CHARACTERISTIC_CHANGED =
            "com.example.bluetooth.le.ACTION_ON_CHARACTERISTIC_CHANGED";

    // Operations with Gatt Descriptors
    public static final String ACTION_ON_DESCRIPTOR_READ =
            "com.example.bluetooth.le.ACTION_ON_DESCRIPTOR_READ";
    public final static String ACTION_ON_DESCRIPTOR_WRITE =
            "com.example.bluetooth.le.ACTION_ON_DESCRIPTOR_WRITE";
    public final static String EXTRA_DATA =
            "com.example.bluetooth.le.EXTRA_DATA";

    // Static Definitions
    private final static String TAG = "TESTING BLE - Service";
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    //Global Variables for the Service to work with the GATT Services
    private int mConnectionState = STATE_DISCONNECTED;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The current connection: null before the first connectGatt and after onUnbind. Every
     * operation method below uses it.
     */
    BluetoothGatt gatt;
    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        // Discovery results come back through onServicesDiscovered as an
        // ACTION_GATT_SERVICES_DISCOVERED broadcast.
        discoverGattServices();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called  such that resources are cleaned up properly.In this particular example, close() is  invoked when the UI is disconnected from the Service.
        if (gatt != null) {
            // close releases the client; setting the field to null makes getGatt and the list
            // getters return null afterwards.
            gatt.close();
            gatt = null;
        }
        return super.onUnbind(intent);
    }

    public void connectGatt(BluetoothDevice device){
        //Connect to received BLE DEVICE, releasing the previous GATT client first
        if (gatt != null) gatt.close();
        // Closing first keeps one client at a time. autoConnect is false, so this is a direct
        // connection attempt whose events all go to gattCallback.
        gatt = device.connectGatt(this, false, gattCallback);
        mConnectionState = STATE_CONNECTING;
    }

    public void disconnectGatt(){
        //Disconnect from the GATT Server
        if(gatt!=null){
            // Only disconnects; the gatt object stays until onUnbind or the next connectGatt
            // closes it. The disconnect is reported through onConnectionStateChange.
            gatt.disconnect();
        }
    }

    public BluetoothGatt getGatt(){
        return gatt;
    }

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic p_oBluetoothGattCharacteristic) {
        final Intent intent = new Intent(action);
        // Attaches the characteristic's current value array under the literal key "VALUE".
        intent.putExtra("VALUE", p_oBluetoothGattCharacteristic.getValue());
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, final BluetoothGattDescriptor p_oBluetoothGattDescriptor) {
        final Intent intent = new Intent(action);
        intent.putExtra("VALUE", p_oBluetoothGattDescriptor.getValue());
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, final UUID p_uiuuid) {
        final Intent intent = new Intent(action);
        // Write results carry only the characteristic's UUID string, not its value.
        intent.putExtra("UUID", p_uiuuid.toString());
        sendBroadcast(intent);
    }

    public class LocalBinder extends Binder {
        BLEService getService() {
            // Returns the outer service instance, so bound clients call its public methods
            // directly.
            return BLEService.this;
        }
    }

    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (mBluetoothManager == null) {
            // The manager is looked up once and cached; the adapter is fetched again on every
            // call.
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        // Gets the BT Adapter
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        // Checks Adapter for LE Coded PHY support
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBluetoothAdapter.isLeCodedPhySupported();
        }
        return true;
    }

    public List<BluetoothGattService> getGattServices() {
        // Null before any connection. Before discovery completes, the list holds no discovered
        // services.
        if (gatt == null) return null;
        return gatt.getServices();
    }

    public List<BluetoothGattCharacteristic> getGattCharacteristics(UUID serviceUUID) {
        if (gatt == null) return null;
        // serviceUUID must belong to a discovered service, because getService returns null for an
        // unknown UUID.
        BluetoothGattService service = gatt.getService(serviceUUID);
        return service.getCharacteristics();
    }

    public void setCharacteristicValue(UUID serviceUUID, UUID charUUID, byte[] value) {
        // Needs a live gatt with discovered services. Completion arrives as
        // ACTION_ON_CHARACTERISTIC_WRITE with the characteristic's UUID.
        BluetoothGattService service = gatt.getService(serviceUUID);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUUID);
        characteristic.setValue(value);
        gatt.writeCharacteristic(characteristic);
    }

    public void readGattCharacteristic(UUID serviceUUID, UUID charUUID){
        BluetoothGattService service = gatt.getService(serviceUUID);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUUID);
        // The value read arrives later as ACTION_ON_CHARACTERISTIC_READ with the bytes under
        // "VALUE".
        gatt.readCharacteristic(characteristic);
    }

    public void getDescriptor(UUID serviceUUID, UUID charUUID, UUID descriptorUUID){
        BluetoothGattService service = gatt.getService(serviceUUID);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUUID);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUUID);
        // Starts an asynchronous descriptor read; the bytes arrive as ACTION_ON_DESCRIPTOR_READ.
        gatt.readDescriptor(descriptor);
    }

    public void enableNotifications(UUID serviceUUID, UUID charUUID, UUID descriptorUUID){
        BluetoothGattService service = gatt.getService(serviceUUID);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUUID);
        // Notifications need both steps: local registration here and writing
        // ENABLE_NOTIFICATION_VALUE to the descriptor on the device. After the descriptor write is
        // reported, updates arrive as ACTION_ON_CHARACTERISTIC_CHANGED.
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    public void discoverGattServices() {
        // Results come back through onServicesDiscovered.
        gatt.discoverServices();
    }

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.i(TAG, "onConnectionStateChange");
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = STATE_CONNECTED;
                UtilsBleDataHolder.setIsConnected(true);
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Discovery is not started here: the 260-byte MTU request completes in
                // onMtuChanged, which starts discovery.
                gatt.requestMtu(260);
                Log.i(TAG, "Connected to GATT server.");
                Log.i(TAG, "Attempting to start service discover");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = STATE_DISCONNECTED;
                // The shared connected flag is cleared before the broadcast, so receivers read it
                // as false.
                UtilsBleDataHolder.setIsConnected(false);
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.i(TAG, "onServicesDiscovered");
            // Only a successful discovery is broadcast; a failure status is only logged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.i(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.i(TAG, "onCharacteristicRead");
            // The status is not checked, so a failed read is broadcast the same way with whatever
            // value the characteristic holds.
            broadcastUpdate(ACTION_ON_CHARACTERISTIC_READ, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            broadcastUpdate(ACTION_ON_CHARACTERISTIC_WRITE, characteristic.getUuid());
            Log.i(TAG, "onCharacteristicWrite");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Log.i(TAG, "onCharacteristicChanged");
            broadcastUpdate(ACTION_ON_CHARACTERISTIC_CHANGED, characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            Log.i(TAG, "onDescriptorRead");
            broadcastUpdate(ACTION_ON_DESCRIPTOR_READ, descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.i(TAG, "onDescriptorRead");
            broadcastUpdate(ACTION_ON_DESCRIPTOR_WRITE, descriptor);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.i(TAG, "onMtuChanged");
            // Discovery starts whatever the MTU status is, so a rejected MTU request still leads
            // on to service discovery.
            discoverGattServices();
        }


    };

}
