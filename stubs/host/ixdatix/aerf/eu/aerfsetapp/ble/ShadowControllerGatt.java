package ixdatix.aerf.eu.aerfsetapp.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the GATT link to the BLE door controller (see BleController), on top of
 * Robolectric's ShadowBluetoothGatt (which answers MTU, discovery, reads and writes through the
 * app's callback): a characteristic written to a controller is handed to it before the write is
 * acknowledged, so it keeps what was written.
 */
@Implements(BluetoothGatt.class)
public class ShadowControllerGatt extends ShadowBluetoothGatt {

    BleController controller;

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (controller != null) controller.keep(characteristic);
        return super.writeCharacteristic(characteristic);
    }
}
