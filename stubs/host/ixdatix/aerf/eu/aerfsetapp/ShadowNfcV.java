package ixdatix.aerf.eu.aerfsetapp;

import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

/**
 * Stand-in for the NFC tag (ST M24LR04 / ST25DV04, ISO 15693) the phone talks to through
 * android.nfc.tech.NfcV: 128 blocks of 4 bytes kept per tag UID for the process, read and write
 * single block, and the tag maker's present password and write password commands for password 1.
 * discoverTag makes the Tag Android hands over when a tag with that UID enters the field.
 * Connecting and closing are Robolectric's own (ShadowBasicTagTechnology).
 */
@Implements(NfcV.class)
public class ShadowNfcV extends ShadowBasicTagTechnology {

    private static final int BLOCKS = 128;

    private static final Map<String, byte[][]> memories = new HashMap<>();
    private static final Map<String, byte[]> passwords = new HashMap<>();
    // UIDs whose password 1 has been presented since the tag entered the field
    private static final Set<String> sessions = new HashSet<>();

    @RealObject
    private NfcV realNfcV;

    /**
     * The Tag of a tag entering the field (a new RF session: no password presented).
     */
    public static Tag discoverTag(byte[] uid) {
        sessions.remove(Arrays.toString(uid));
        return Tag.createMockTag(uid, new int[]{TagTechnology.NFC_V}, new Bundle[]{new Bundle()}, 0L);
    }

    @Implementation
    protected byte[] transceive(byte[] request) {
        String uid = Arrays.toString(realNfcV.getTag().getId());
        byte[][] memory = memories.computeIfAbsent(uid, k -> new byte[BLOCKS][4]);
        byte[] password = passwords.computeIfAbsent(uid, k -> new byte[4]);
        boolean twoBytesAddress = (request[0] & 0x08) != 0;
        // addressed requests (flag 0x20) carry the 8-byte UID after the command code
        int uidLength = (request[0] & 0x20) != 0 ? 8 : 0;

        switch (request[1]) {
            case 0x20: { // read single block
                int block = address(request, 2 + uidLength, twoBytesAddress);
                if (block >= BLOCKS) return error(0x10);
                // The option flag (0x40) is ignored: a real ISO 15693 tag then puts a block
                // security status byte before the data.
                byte[] answer = new byte[5];
                System.arraycopy(memory[block], 0, answer, 1, 4);
                return answer;
            }
            case 0x21: { // write single block
                int block = address(request, 2 + uidLength, twoBytesAddress);
                if (block >= BLOCKS) return error(0x10);
                int data = 2 + uidLength + (twoBytesAddress ? 2 : 1);
                System.arraycopy(request, data, memory[block], 0, 4);
                return new byte[]{0x00};
            }
            case (byte) 0xB3: { // present password (IC manufacturer code in request[2])
                int at = 3 + uidLength;
                if (request[at] != 1) return error(0x10);
                if (!Arrays.equals(Arrays.copyOfRange(request, at + 1, at + 5), password)) {
                    sessions.remove(uid);
                    return error(0x0F);
                }
                sessions.add(uid);
                return new byte[]{0x00};
            }
            case (byte) 0xB1: { // write password
                int at = 3 + uidLength;
                if (request[at] != 1) return error(0x10);
                if (!sessions.contains(uid)) return error(0x12);
                passwords.put(uid, Arrays.copyOfRange(request, at + 1, at + 5));
                return new byte[]{0x00};
            }
            default: // command not supported
                return error(0x01);
        }
    }

    private static int address(byte[] request, int at, boolean twoBytes) {
        return twoBytes ? (request[at] & 0xFF) | (request[at + 1] & 0xFF) << 8 : request[at] & 0xFF;
    }

    private static byte[] error(int code) {
        return new byte[]{0x01, (byte) code};
    }
}
