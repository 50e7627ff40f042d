package ixdatix.aerf.eu.aerfsetapp.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.UUID;

/**
 * Stand-in for the BLE door controller, as the app sees it: it advertises under its name with an
 * RSSI, accepts a bond request (see ShadowControllerDevice), accepts a GATT connection and offers
 * the services of its name's family: read-EEPROM (04/14), write-EEPROM (03/13) and password
 * (06/26). A read of the EEPROM returns its 128 bytes, a write of the EEPROM is kept and a write
 * of the password is kept (see ShadowControllerGatt); both are acknowledged. It can go away.
 */
public class BleController {

    final BluetoothDevice device;
    private final String name;
    private final int rssi;
    private final byte[] eeprom;
    private byte[] password;
    private BluetoothGatt gatt;

    public BleController(String name, String address, int rssi, byte[] eeprom) {
        this.name = name;
        this.rssi = rssi;
        this.eeprom = eeprom;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowControllerDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.controller = this;
        shadowDevice.setGattConnectionInterceptor(this::accept);
    }

    /** One advertisement, heard by every scan the phone is running. */
    public void advertise() {
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // The scan record is null here, while a real advertisement always brings one, so
        // getScanRecord() gives null to the app.
        ScanResult result = new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The controller leaves (out of range, powered off): the phone loses the link. */
    public void goAway() {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        shadowGatt.notifyDisconnection(device.getAddress());
    }

    public byte[] getEeprom() {
        return eeprom;
    }

    public byte[] getPassword() {
        return password;
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowControllerGatt shadowGatt = Shadow.extract(gatt);
        shadowGatt.controller = this;

        BluetoothGattCharacteristic readEeprom = characteristic(0x14, BluetoothGattCharacteristic.PROPERTY_READ);
        readEeprom.setValue(eeprom);
        shadowGatt.addDiscoverableService(service(0x04, readEeprom));
        shadowGatt.addDiscoverableService(service(0x03, characteristic(0x13, BluetoothGattCharacteristic.PROPERTY_WRITE)));
        shadowGatt.addDiscoverableService(service(0x06, characteristic(0x26, BluetoothGattCharacteristic.PROPERTY_WRITE)));

        // The link comes up a moment after the phone asks for it
        new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(device.getAddress()));
    }

    /** Called for every characteristic the phone writes, before it is acknowledged. */
    void keep(BluetoothGattCharacteristic written) {
        byte[] value = written.getValue();
        if (written.getUuid().equals(uuid(0x13))) {
            // The read-EEPROM characteristic holds this same array, so a later read returns it
            System.arraycopy(value, 0, eeprom, 0, value.length);
        } else if (written.getUuid().equals(uuid(0x26))) {
            password = value.clone();
        }
    }

    /** "Green Touch_" controllers use 16-bit style UUIDs, "Green-Touch" ones the c1c1 base. */
    private UUID uuid(int id) {
        if (name.startsWith("Green Touch_")) {
            return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
        }
        return UUID.fromString(String.format("c1c1%04x-faee-4caf-b692-2645d322af5a", id));
    }

    private BluetoothGattCharacteristic characteristic(int id, int property) {
        int permission = property == BluetoothGattCharacteristic.PROPERTY_READ
                ? BluetoothGattCharacteristic.PERMISSION_READ : BluetoothGattCharacteristic.PERMISSION_WRITE;
        return new BluetoothGattCharacteristic(uuid(id), property, permission);
    }

    private BluetoothGattService service(int id, BluetoothGattCharacteristic characteristic) {
        BluetoothGattService service = new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        return service;
    }
}
