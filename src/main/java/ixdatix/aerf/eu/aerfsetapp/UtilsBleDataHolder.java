/*
 * Maps the connected device's name to the GATT service and characteristic UUIDs for reading,
 * writing and password writes, and keeps app-wide static connection state: name, device,
 * connection flag, and Bluetooth and GPS flags. Every UUID getter calls startsWith on deviceName,
 * so setDeviceName must run first or a NullPointerException is thrown. The byte helpers pack
 * blocks from the EEPROM image in UtilsNfcDataHolder into arrays for sending, so that image has to
 * be filled before they are called.
 */
package ixdatix.aerf.eu.aerfsetapp;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.UUID;

public class UtilsBleDataHolder {
    private final static String TAG = "TEST - UtilsBleHold";

    /**
     * Shared output buffer of getDataReaded32BlocksEeprom, 32 blocks of 4 bytes. Every call
     * refills and returns this same array, so an earlier result held by a caller is overwritten.
     */
    private static byte[] dataReaded32BlocksEeprom = new byte[128];;
    private static String deviceName;
    private static boolean isConnected;
    private static boolean bleEnabled;
    private static boolean gpsEnabled;
    private static BluetoothDevice currentBleDevice;



    // GREEN_TOUCH
    private static UUID WRITE_SERVICE;
    /**
     * The UUID fields act as a cache. Each getter overwrites its field when the name matches a
     * known prefix, and otherwise returns the value left by an earlier call, which is null before
     * any match.
     */
    private static UUID WRITE_EEPROM_CHARACTERISTIC;


    private static UUID WRITE_PASSWORD_SERVICE;
    private static UUID WRITE_PASSWORD_CHARACTERISTIC;


    private static UUID READ_SERVICE;
    private static UUID READ_EEPROM_CHARACTERISTIC;



    /**
     * Chooses by name prefix: the underscore form gets a short-form UUID and the hyphen form a
     * long custom one. A name matching neither leaves READ_SERVICE unchanged.
     */
    public static UUID getReadService() {
        if (deviceName.startsWith("Green Touch_")) {
            READ_SERVICE = UUID.fromString("00000004-0000-1000-8000-00805F9B34FB");
        } else if (deviceName.startsWith("Green-Touch")) {
            READ_SERVICE = UUID.fromString("c1c10004-faee-4caf-b692-2645d322af5a");
        }
        return READ_SERVICE;
    }

    /**
     * Unlike the other getters, any name without the underscore prefix takes the else branch, so
     * this one never returns a cached or null value.
     */
    public static UUID getReadEepromCharacteristic() {
        if (deviceName.startsWith("Green Touch_")) {
            READ_EEPROM_CHARACTERISTIC = UUID.fromString("00000014-0000-1000-8000-00805F9B34FB");
        } else { // and if deviceName.startsWith("Green-Touch")
            READ_EEPROM_CHARACTERISTIC = UUID.fromString("c1c10014-faee-4caf-b692-2645d322af5a");
        }
        return READ_EEPROM_CHARACTERISTIC;
    }



    public static UUID getWriteService() {
        if (deviceName.startsWith("Green Touch_")) {
            WRITE_SERVICE = UUID.fromString("00000003-0000-1000-8000-00805F9B34FB");
        } else if (deviceName.startsWith("Green-Touch")) {
            WRITE_SERVICE = UUID.fromString("c1c10003-faee-4caf-b692-2645d322af5a");
        }
        return WRITE_SERVICE;
    }



    public static UUID getWriteEepromCharacteristic() {
        if (deviceName.startsWith("Green Touch_")) {
            WRITE_EEPROM_CHARACTERISTIC = UUID.fromString("00000013-0000-1000-8000-00805F9B34FB");
        } else if (deviceName.startsWith("Green-Touch")) {
            WRITE_EEPROM_CHARACTERISTIC = UUID.fromString("c1c10013-faee-4caf-b692-2645d322af5a");
        }
        return WRITE_EEPROM_CHARACTERISTIC;
    }


    public static UUID getWritePasswordService() {
        if (deviceName.startsWith("Green Touch_")) {
            WRITE_PASSWORD_SERVICE = UUID.fromString("00000006-0000-1000-8000-00805F9B34FB");
        } else if (deviceName.startsWith("Green-Touch")) {
            WRITE_PASSWORD_SERVICE = UUID.fromString("c1c10006-faee-4caf-b692-2645d322af5a");
        }
        return WRITE_PASSWORD_SERVICE;
    }


    public static UUID getWritePasswordCharacteristic() {
        if (deviceName.startsWith("Green Touch_")) {
            WRITE_PASSWORD_CHARACTERISTIC = UUID.fromString("0000026-0000-1000-8000-00805F9B34FB");
        } else if (deviceName.startsWith("Green-Touch")) {
            WRITE_PASSWORD_CHARACTERISTIC = UUID.fromString("c1c10026-faee-4caf-b692-2645d322af5a");
        }
        return WRITE_PASSWORD_CHARACTERISTIC;
    }



    public static String getDeviceName() {
        return deviceName;
    }
    public static void setDeviceName(String deviceName) {
        UtilsBleDataHolder.deviceName = deviceName;
    }

    public static void setIsConnected(boolean isConnected) {
        Log.i(TAG,  "isConnected: " + isConnected);
        UtilsBleDataHolder.isConnected = isConnected;
    }

    public static boolean getIsConnected() {
        return isConnected;
    }



    public static void setBleEnabled(boolean bleEnabled) {
        Log.i(TAG,  "isConnected: " + bleEnabled);
        UtilsBleDataHolder.bleEnabled = bleEnabled;
    }

    public static boolean getBleEnabled() {
        return bleEnabled;
    }




    public static void setGPSEnabled(boolean gpsEnabled) {
        Log.i(TAG,  "isConnected: " + gpsEnabled);
        UtilsBleDataHolder.gpsEnabled = gpsEnabled;
    }

    public static boolean getGPSEnabled() {
        return gpsEnabled;
    }



    public static void setCurrentBleDevice(BluetoothDevice currentDevice) {
        UtilsBleDataHolder.currentBleDevice = currentDevice;
    }

    public static BluetoothDevice getCurrentBleDevice() {
        return currentBleDevice;
    }


    /**
     * Builds a 5-byte payload: the four bytes of NFC block index, followed by that block's byte
     * offset index*4 in the image. For example, index 5 gives offset 20. The cast keeps only the
     * low 8 bits, so index 32 gives -128 and index 64 wraps to 0. The index must be in 0..127, or
     * getBlock throws.
     */
    public static byte[] getBlockAndPosition(int index) {
        byte[] blockPos = new byte[5];
        byte[] currentBlock;

        currentBlock = UtilsNfcDataHolder.getBlock(index);

        blockPos[0] = currentBlock[0];
        blockPos[1] = currentBlock[1];
        blockPos[2] = currentBlock[2];
        blockPos[3] = currentBlock[3];
        blockPos[4] = (byte)(index * 4);

        return blockPos;
    }


    /**
     * Concatenates blocks index..index+3 in order, so index 8 yields blocks 8, 9, 10 and 11 as
     * bytes 0..15. Any index above 124 runs past the 128-block image and throws.
     */
    public static byte[] get4Blocks(int index) {
        byte[] blocks = new byte[16];
        byte[] currentBlock;

        for (int i = 0; i < 4; i++) { // 4x4=16

            currentBlock = UtilsNfcDataHolder.getBlock(index + i);

            // Block i of the group lands at offset i*4, so the third block (i = 2) fills bytes
            // 8..11.
            blocks[  i * 4] = currentBlock[0];
            blocks[(i * 4) + 1] = currentBlock[1];
            blocks[(i * 4) + 2] = currentBlock[2];
            blocks[(i * 4) + 3] = currentBlock[3];

        }

        return blocks;
    }



    /**
     * Copies blocks 0..31, the first 128 bytes of the image. getBlock hands back copies, so this
     * buffer does not alias the NFC image.
     */
    public static byte[] getDataReaded32BlocksEeprom() {
        byte[] currentBlock;

        for (int i = 0; i < 32; i++) { // 4x32=128

            currentBlock = UtilsNfcDataHolder.getBlock(i);

            dataReaded32BlocksEeprom[  i * 4] = currentBlock[0];
            dataReaded32BlocksEeprom[(i * 4) + 1] = currentBlock[1];
            dataReaded32BlocksEeprom[(i * 4) + 2] = currentBlock[2];
            dataReaded32BlocksEeprom[(i * 4) + 3] = currentBlock[3];

        }
        return dataReaded32BlocksEeprom;
    }



}
