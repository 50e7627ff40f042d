package ixdatix.aerf.eu.aerfsetapp.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the phone's pairing with the BLE door controller (see BleController), on top of
 * Robolectric's ShadowBluetoothDevice: a bond request to a controller is accepted; the phone
 * broadcasts ACTION_BOND_STATE_CHANGED with BONDING at once and, once paired, BONDED, and lists
 * the controller among the adapter's bonded devices. Other devices keep Robolectric's behaviour.
 */
@Implements(BluetoothDevice.class)
public class ShadowControllerDevice extends ShadowBluetoothDevice {

    static final long PAIRING_MILLIS = 1000;

    BleController controller;

    @Implementation
    @Override
    protected boolean createBond() {
        // Pairing here always succeeds after a fixed second; a real pairing can be refused or time
        // out and fall back to BOND_NONE.
        if (controller == null) return super.createBond();
        BluetoothDevice device = controller.device;

        setBondState(BluetoothDevice.BOND_BONDING);
        sendBondState(device, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
            bonded.add(device);
            shadowOf(adapter).setBondedDevices(bonded);
            setBondState(BluetoothDevice.BOND_BONDED);
            sendBondState(device, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
        }, PAIRING_MILLIS);
        return true;
    }

    private static void sendBondState(BluetoothDevice device, int state, int previousState) {
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previousState);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
