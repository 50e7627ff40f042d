package ixdatix.aerf.eu.aerfsetapp;

import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.util.Log;

import java.io.IOException;

/**
 * ISO 15693 commands sent to the tag through NfcV, the product and last result message of the
 * current tag, and the checks and conversions applied to the configuration held in
 * UtilsNfcDataHolder.
 */
public class NfcCommands {
    private static final String TAG = "TEST - NfcCommands";

    // Request flags: high data rate and addressed (the UID follows the command code)
    private static final byte FLAGS_ADDRESSED = (byte) 0x22;
    // Protocol extension flag: block numbers are sent in two bytes
    private static final byte FLAG_PROTOCOL_EXTENSION = (byte) 0x08;

    private static final byte CMD_READ_SINGLE_BLOCK = (byte) 0x20;
    private static final byte CMD_WRITE_SINGLE_BLOCK = (byte) 0x21;
    private static final byte CMD_WRITE_PASSWORD = (byte) 0xB1;
    private static final byte CMD_PRESENT_PASSWORD = (byte) 0xB3;
    private static final byte IC_MANUFACTURER_CODE = (byte) 0x02;

    private String product = "";
    private String errorReadingTag = "";

    public void setProduct(String product) {
        this.product = product;
    }

    public String getProduct() {
        return product;
    }

    public void setErrorReadingTag(String errorReadingTag) {
        this.errorReadingTag = errorReadingTag;
    }

    public String getErrorReadingTag() {
        return errorReadingTag;
    }

    /**
     * Answer of the tag: [0x00, 4 data bytes] or [0x01, error code]; null when it does not answer.
     */
    public byte[] nfcReadSingleBlock(Tag tag, byte block) {
        byte[] id = tag.getId();
        // Layout: flags, command code, UID, block. With an 8-byte UID the command is 11 bytes.
        byte[] command = new byte[2 + id.length + 1];
        command[0] = FLAGS_ADDRESSED;
        command[1] = CMD_READ_SINGLE_BLOCK;
        System.arraycopy(id, 0, command, 2, id.length);
        // The block number is a single byte, without the protocol extension flag, so only blocks
        // 0..255 can be addressed.
        command[2 + id.length] = block;

        return transceive(tag, command);
    }

    /**
     * Writes 4 bytes of data to the block in address (address[0] is the low byte, address[1] is
     * sent too when basedOnTwoBytesAddress). Answer: [0x00] or [0x01, error code]; null when the
     * tag does not answer.
     */
    public byte[] nfcWriteSingleBlock(Tag tag, boolean basedOnTwoBytesAddress, byte[] address, byte[] data) {
        byte[] id = tag.getId();
        int addressLength = basedOnTwoBytesAddress ? 2 : 1;
        // Example: an 8-byte UID with a two-byte address gives 2 + 8 + 2 + 4 = 16 bytes.
        byte[] command = new byte[2 + id.length + addressLength + 4];
        // 0x22 | 0x08 = 0x2A.
        command[0] = basedOnTwoBytesAddress ? (byte) (FLAGS_ADDRESSED | FLAG_PROTOCOL_EXTENSION) : FLAGS_ADDRESSED;
        command[1] = CMD_WRITE_SINGLE_BLOCK;
        System.arraycopy(id, 0, command, 2, id.length);
        // address needs at least addressLength bytes and data at least 4. Extra bytes are ignored,
        // and fewer throw IndexOutOfBoundsException.
        System.arraycopy(address, 0, command, 2 + id.length, addressLength);
        System.arraycopy(data, 0, command, 2 + id.length + addressLength, 4);

        return transceive(tag, command);
    }

    /**
     * Custom command of the tag maker. Answer: [0x00] or [0x01, error code]; [0xFF, 0xFF] when
     * the tag does not answer.
     */
    public byte[] nfcSendPresentPasswordCommand(Tag tag, byte passwordNumber, byte[] password) {
        return passwordCommand(tag, CMD_PRESENT_PASSWORD, passwordNumber, password);
    }

    /**
     * Custom command of the tag maker. Answer: [0x00] or [0x01, error code]; [0xFF, 0xFF] when
     * the tag does not answer.
     */
    public byte[] nfcSendWritePasswordCommand(Tag tag, byte passwordNumber, byte[] password) {
        return passwordCommand(tag, CMD_WRITE_PASSWORD, passwordNumber, password);
    }

    private byte[] passwordCommand(Tag tag, byte commandCode, byte passwordNumber, byte[] password) {
        byte[] id = tag.getId();
        // Layout: flags, command code, manufacturer code, UID, password number, 4 password bytes.
        // That is 15 bytes with an 8-byte UID.
        byte[] command = new byte[3 + id.length + 1 + 4];
        command[0] = FLAGS_ADDRESSED;
        command[1] = commandCode;
        command[2] = IC_MANUFACTURER_CODE;
        System.arraycopy(id, 0, command, 3, id.length);
        command[3 + id.length] = passwordNumber;
        System.arraycopy(password, 0, command, 3 + id.length + 1, 4);

        byte[] answer = transceive(tag, command);
        // Callers can read answer[0] with no null check. 0xFF never equals the 0x00 success byte.
        if (answer == null) {
            answer = new byte[]{(byte) 0xFF, (byte) 0xFF};
        }
        return answer;
    }

    private byte[] transceive(Tag tag, byte[] command) {
        // Each command opens and closes its own connection. A lost tag or any other IOException
        // yields null.
        NfcV nfcV = NfcV.get(tag);
        byte[] answer = null;
        try {
            nfcV.connect();
            answer = nfcV.transceive(command);
        } catch (IOException e) {
            Log.e(TAG, "transceive", e);
        } finally {
            try {
                nfcV.close();
            } catch (IOException e) {
                Log.e(TAG, "close", e);
            }
        }
        return answer;
    }

    /**
     * value when it lies in min..max, all read as unsigned bytes; else defaultValue.
     */
    public byte getPossibleData(byte value, byte min, byte max, byte defaultValue) {
        // Example: (byte) 0xC8 is 200 unsigned, so it passes 0..250 even though it is -56 as a
        // signed byte.
        if ((value & 0xFF) >= (min & 0xFF) && (value & 0xFF) <= (max & 0xFF)) {
            return value;
        }
        return defaultValue;
    }

    public int getPossibleDataInt(int value, int min, int max, int defaultValue) {
        // Both bounds are inclusive.
        if (value >= min && value <= max) {
            return value;
        }
        return defaultValue;
    }

    /**
     * Puts value into the high nibble of the held byte, keeping its low nibble.
     */
    public void updateHighNibbleBlocks(int value, int block, int pos) {
        byte held = UtilsNfcDataHolder.getBlock(block)[pos];
        // Example: held 0x3A and value 5 give 0x5A. Only the low 4 bits of value are used, so 0x15
        // also gives 0x5A.
        UtilsNfcDataHolder.setByteToBlock((byte) (((value & 0x0F) << 4) | (held & 0x0F)), block, pos);
    }

    /**
     * Puts value into the low nibble of the held byte, keeping its high nibble.
     */
    public void updateLowNibbleBlocks(int value, int block, int pos) {
        byte held = UtilsNfcDataHolder.getBlock(block)[pos];
        // Example: held 0x3A and value 7 give 0x37.
        UtilsNfcDataHolder.setByteToBlock((byte) ((held & 0xF0) | (value & 0x0F)), block, pos);
    }

    /**
     * The equipment stores 0..31; the spinner of R.array.percentatge shows 21 steps (0..20).
     */
    public int convertValue31To20(byte value) {
        // Example: 31 gives 20, 16 gives round(10.32) = 10, and 15 gives round(9.68) = 10. Stored
        // values above 31 give steps above 20.
        return Math.round((value & 0xFF) * 20 / 31f);
    }

    public byte convertValue20To31(int position) {
        // Example: 10 gives round(15.5) = 16 and 20 gives 31. The round trip is not exact: stored
        // 15 reads as step 10 and writes back as 16.
        return (byte) Math.round(position * 31 / 20f);
    }
}
