/*
 * Keeps app-wide session state (current client, password and technician) in static fields, and
 * gathers helpers shared across screens: a client-dependent background colour, a one-button
 * message dialog, byte conversions, a four-digit password read from preferences, and a delayed
 * callback. The three write…PossibleData methods walk the tag image held in UtilsNfcDataHolder
 * field by field. For each field they read a whole byte, its upper or lower bits, or a three-byte
 * int, pass it with constant bytes to NfcCommands.getPossibleData, and store the result back in
 * the same place. Each value is written back before the next field is read, so later reads of a
 * shared byte see earlier writes. The holder must already contain the blocks, and the Power pass
 * chooses fields by UtilsNfcDataHolder.getEquip().
 */
package ixdatix.aerf.eu.aerfsetapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

public class Utils {

    /**
     * Client codes passed to setCurrentClient; because currentClient starts at 0, ESTANDARD
     * applies until another value is set.
     */
    public static int ESTANDARD = 0;
    public static int FERROFLEX = 1;

    public static String currentPassword;
    /**
     * Process-wide static state shared by every caller: it is not tied to any screen and lasts
     * until it is overwritten.
     */
    private static int currentClient;
    private static String currentTech;

    /**
     * Paints both the item view and its container with the same colour, so they always match. Only
     * an exact FERROFLEX match gets the alternative colour; any other client value, including the
     * default 0, gets primaryLight.
     */
    public static void changeBackgroundItem(Context context, ConstraintLayout layout, View view){
        if(getCurrentClient() == FERROFLEX) {
            view.setBackgroundColor(context.getResources().getColor(R.color.primary_light_frx));
            layout.setBackgroundColor(context.getResources().getColor(R.color.primary_light_frx));
        } else {
            view.setBackgroundColor(context.getResources().getColor(R.color.primaryLight));
            layout.setBackgroundColor(context.getResources().getColor(R.color.primaryLight));
        }
    }

    public static void setCurrentClient(int client){
        Utils.currentClient = client;
    }

    public static int getCurrentClient(){
        return currentClient;
    }

    public static void setCurrentPassword(String password){
        Utils.currentPassword = password;
    }

    public static String getCurrentPassword(){
        return currentPassword;
    }

    public static void setCurrentTech(String id){
        Utils.currentTech = id;
    }

    public static String getCurrentTech(){
        return Utils.currentTech;
    }

    /**
     * Shows a message with a single neutral button whose handler does nothing, so pressing it just
     * closes the dialog. The context must be one that can host a dialog, such as an Activity.
     */
    public static void alertDialogMoreInfo (Context context, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setNeutralButton(context.getString(R.string.ok), (dialog, id) -> {

        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Produces six bytes, most significant first. The top two come from shifting the int widened
     * to long, so they hold only sign extension. For example, 0x01020304 gives {0x00, 0x00, 0x01,
     * 0x02, 0x03, 0x04}, and -1 gives six 0xFF bytes.
     */
    public static byte[] toByteArray(int value) {
        return new byte[] {
                (byte)((long) value >> 40),
                (byte)((long) value >> 32),
                (byte)(value >> 24),
                (byte)(value >> 16),
                (byte)(value >> 8),
                (byte)value};
    }

    /**
     * Splits the value into its six lowest decimal digits, one per byte, with the most significant
     * digit first. For example, 123456 gives {1,2,3,4,5,6} and 42 gives {0,0,0,0,4,2}. Digits
     * above the sixth are dropped, so 1234567 gives {2,3,4,5,6,7}. Java's % keeps the sign, so -7
     * gives {0,0,0,0,0,-7}.
     */
    public static byte[] toByteArray6(int value) {
        byte posicio1 = (byte) (value%10);
        byte posicio2 = (byte) ((value/10)%10);
        byte posicio3 = (byte) ((value/100)%10);
        byte posicio4 = (byte) ((value/1000)%10);
        byte posicio5 = (byte) ((value/10000)%10);
        byte posicio6 = (byte) ((value/100000)%10);

        return new byte[] { posicio6, posicio5, posicio4, posicio3, posicio2, posicio1};
    }

    /**
     * Runs over the Power-family fields in blocks 8 to 19 of the holder. Every whole-byte field is
     * replaced in place by setByteToBlock. Split fields go through
     * NfcCommands.updateHighNibbleBlocks or updateLowNibbleBlocks with the same block and byte
     * index they were read from.
     */
    public static void writeToPowerPossibleData(){
        NfcCommands nfcC = new NfcCommands();

        //PROTOCOL i VERSIO
        byte aux = UtilsNfcDataHolder.getBlock(8)[0];
        // Whole-byte pattern repeated below: read one byte, pass it with three constant bytes
        // (here 0x00, 0x0F = 15, 0x00) and write the result back to block 8, byte 0.
        byte aux0 = nfcC.getPossibleData(aux, (byte) 0x00, (byte) 0x0F, (byte) 0x00);
        UtilsNfcDataHolder.setByteToBlock(aux0, 8, 0);

        //Data en format BIN(s)
        aux = UtilsNfcDataHolder.getBlock(8)[1];
        aux0 = nfcC.getPossibleData(aux, (byte) 0x00, (byte) 0x3B, (byte) 0x1E);
        UtilsNfcDataHolder.setByteToBlock(aux0, 8, 1);

        //Data en format BIN(m)
        aux = UtilsNfcDataHolder.getBlock(8)[2];
        aux0 = nfcC.getPossibleData(aux, (byte) 0x00, (byte) 0x0F, (byte) 0x00);
        UtilsNfcDataHolder.setByteToBlock(aux0, 8, 2);

        //Data en format BIN(h)
        aux = UtilsNfcDataHolder.getBlock(8)[3];
        aux0 = nfcC.getPossibleData(aux, (byte) 0x00, (byte) 0x3B, (byte) 0x1E);
        UtilsNfcDataHolder.setByteToBlock(aux0, 8, 3);

        //Data en format BIN(m)
        aux = UtilsNfcDataHolder.getBlock(9)[0];
        aux0 = nfcC.getPossibleData(aux, (byte) 0x00, (byte) 0x0F, (byte) 0x00);
        UtilsNfcDataHolder.setByteToBlock(aux0, 9, 0);

        //Data en format BIN(h)
        aux = UtilsNfcDataHolder.getBlock(9)[1];
        aux0 = nfcC.getPossibleData(aux, (byte) 0x00, (byte) 0x3B, (byte) 0x1E);
        UtilsNfcDataHolder.setByteToBlock(aux0, 9, 1);

        //data portaccesos
        aux = UtilsNfcDataHolder.getBlock(9)[2];
        // Access count normally allows 0x01 as its first constant, but the two FRX equipment types
        // use 0x00 instead; the rest of the call is shared.
        byte minValue = 0x01;
        if (UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_FRX) || UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_VAR_FRX)) {
            minValue = 0x00;
        }
        aux0 = nfcC.getPossibleData(aux, minValue, (byte) 0x0C, (byte) 0x01);
        UtilsNfcDataHolder.setByteToBlock(aux0, 9, 2);

        // Variacio máxima
        aux = UtilsNfcDataHolder.getBlock(9)[3];
        aux0 = nfcC.getPossibleData(aux, (byte) 0x01, (byte) 0xFF, (byte) 0x08);
        UtilsNfcDataHolder.setByteToBlock(aux0, 9, 3);

        //Hora inicio stand by
        aux = UtilsNfcDataHolder.getBlock(10)[0];
        aux0 = nfcC.getPossibleData(aux, (byte) 0x01, (byte) 0x1C, (byte) 0x08);
        UtilsNfcDataHolder.setByteToBlock(aux0, 10, 0);

        // Split-byte pattern: the upper part is aux >> 4 and the lower part is aux & 0x03, so only
        // its two lowest bits are checked. For 0x27 that is 0x2 and 0x3. Both parts come from the
        // byte read here, before the upper half is updated.
        aux = UtilsNfcDataHolder.getBlock(12)[0];
        byte aux1 = (byte) (aux >> 4);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x01, (byte) 0x00);
        nfcC.updateHighNibbleBlocks(aux0, 12, 0);
        aux1 = (byte) (aux & 0x03);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x01, (byte) 0x00);
        nfcC.updateLowNibbleBlocks(aux0, 12, 0);
        aux = UtilsNfcDataHolder.getBlock(12)[1];
        aux1 = (byte) (aux >> 4);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x03, (byte) 0x00);
        nfcC.updateHighNibbleBlocks(aux0, 12, 1);
        aux1 = (byte) (aux & 0x03);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x01, (byte) 0x00);
        nfcC.updateLowNibbleBlocks(aux0, 12, 1);
        aux = UtilsNfcDataHolder.getBlock(12)[2];
        aux1 = (byte) (aux >> 4);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x01, (byte) 0x00);
        nfcC.updateHighNibbleBlocks(aux0, 12, 2);
        aux1 = (byte) (aux & 0x03);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x01, (byte) 0x00);
        nfcC.updateLowNibbleBlocks(aux0, 12, 2);
        //IF !!! DUAL 2H -> bloc15  // else -> bloc14
        if (!UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.DUAL2H)) {
            aux = UtilsNfcDataHolder.getBlock(14)[3];
            aux1 = (byte) (aux >> 4);
            aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x01, (byte) 0x00);
            nfcC.updateHighNibbleBlocks(aux0, 14, 3);
            // The lower-bits field lives in a different byte from the upper one just handled, so
            // aux is reloaded from block 14, byte 0.
            aux = UtilsNfcDataHolder.getBlock(14)[0];

            aux1 = (byte) (aux & 0x03);
            aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x01, (byte) 0x00);
            nfcC.updateLowNibbleBlocks(aux0, 14, 0);
        }
        aux = UtilsNfcDataHolder.getBlock(12)[3];
        aux1 = (byte) (aux >> 4);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x01, (byte) 0x00);
        nfcC.updateHighNibbleBlocks(aux0, 12, 3);
        aux1 = (byte) (aux & 0x03);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x01, (byte) 0x00);
        nfcC.updateLowNibbleBlocks(aux0, 12, 3);
        //IF DUAL 2H NO BLOCK  else bloc 23
        //Nbr modes contínuos
        aux = UtilsNfcDataHolder.getBlock(13)[0];
        aux1 = (byte) (aux >> 4);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x01, (byte) 0x00);
        nfcC.updateHighNibbleBlocks(aux0, 13, 0);
        aux1 = (byte) (aux & 0x03);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x01, (byte) 0x00);
        nfcC.updateLowNibbleBlocks(aux0, 13, 0);
        //Nbr modes discontinus
        aux = UtilsNfcDataHolder.getBlock(13)[1];
        aux1 = (byte) (aux >> 4);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x02, (byte) 0x00);
        nfcC.updateHighNibbleBlocks(aux0, 13, 1);
        aux1 = (byte) (aux & 0x03);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x01, (byte) 0x00);
        nfcC.updateLowNibbleBlocks(aux0, 13, 1);
        //Nbr modes test
        aux = UtilsNfcDataHolder.getBlock(13)[2];
        aux1 = (byte) (aux >> 4);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x01, (byte) 0x00);
        nfcC.updateHighNibbleBlocks(aux0, 13, 2);
        aux = UtilsNfcDataHolder.getBlock(14)[3];//TODO quin bloc?
        aux1 = (byte) (aux & 0x03);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x02, (byte) 0x00);
        nfcC.updateLowNibbleBlocks(aux0, 14, 3);
        // Three bytes (block 16, bytes 0 to 2) are combined into one int, checked with int
        // constants (100, 99900, 99900) and split back into the same three bytes.
        int storedInt = UtilsNfcDataHolder.getIntFrom4ByteArray(16, 0, 16, 1, 16, 2);
        int possibleInt = nfcC.getPossibleDataInt(storedInt, 100, 99900, 99900);
        UtilsNfcDataHolder.setIntTo4ByteArrayBlocks(possibleInt, 16, 0, 16, 1, 16, 2);
        aux = UtilsNfcDataHolder.getBlock(13)[2];
        aux1 = (byte) (aux & 0x03);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x02, (byte) 0x00);
        nfcC.updateLowNibbleBlocks(aux0, 13, 2);

        //nºAl2Acces
        if (UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_FRX) || UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_VAR_FRX)) {
            aux = UtilsNfcDataHolder.getBlock(19)[3];
            aux1 = (byte) (aux & 0x03);
            aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x01, (byte) 0x00);
            nfcC.updateLowNibbleBlocks(aux0, 19, 3);
            //nºDiffAl2Acces
            aux1 = (byte) (aux >> 4);
            aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x01, (byte) 0x00);
            nfcC.updateHighNibbleBlocks(aux0, 19, 3);
        }
        //nºdiffsAccesIdle //IF DUAL 2H -> block23 //-> else block15
        // for other equipment the last computed value is written as is
        aux = UtilsNfcDataHolder.getBlock(13)[3];
        if (UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_VAR) || UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER) || UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.DUAL2H)) {
            aux1 = (byte) (aux >> 4);
            aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x03, (byte) 0x00);
        }
        if (UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_VAR_FRX) || UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_FRX)) {
            aux1 = (byte) (aux >> 4);
            aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x02, (byte) 0x00);
        }
        // Written unconditionally, whichever branch above ran or if neither did.
        nfcC.updateHighNibbleBlocks(aux0, 13, 3);
        //nºdiffsAccesPortes
        aux = UtilsNfcDataHolder.getBlock(13)[3];
        aux1 = (byte) (aux & 0x03);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x01, (byte) 0x00);
        nfcC.updateLowNibbleBlocks(aux0, 13, 3);
        //nºstopAcces
        aux = UtilsNfcDataHolder.getBlock(14)[0];
        aux1 = (byte) (aux >> 4);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x03, (byte) 0x00);
        nfcC.updateHighNibbleBlocks(aux0, 14, 0);
        //accesNonIntruders//IF POWER or pwVAR -> block 15
        if (UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_VAR) || UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER)) {
            aux = UtilsNfcDataHolder.getBlock(15)[0];
            aux1 = (byte) (aux >> 4);
            aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x01, (byte) 0x00);
            nfcC.updateHighNibbleBlocks(aux0, 15, 0);
        }
        //initTesRun
        aux = UtilsNfcDataHolder.getBlock(14)[1];
        aux1 = (byte) (aux >> 4);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x02, (byte) 0x00);
        nfcC.updateHighNibbleBlocks(aux0, 14, 1);
        //restartEvents
        aux1 = (byte) (aux & 0x03);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x02, (byte) 0x00);
        nfcC.updateLowNibbleBlocks(aux0, 14, 1);
        //manya3
        aux = UtilsNfcDataHolder.getBlock(14)[2];
        aux1 = (byte) (aux >> 4);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x02, (byte) 0x00);
        nfcC.updateHighNibbleBlocks(aux0, 14, 2);
        //manya4
        aux1 = (byte) (aux & 0x03);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x01, (byte) 0x00);
        nfcC.updateLowNibbleBlocks(aux0, 14, 2);
    }

    /**
     * Runs over the Dual-family fields. It uses the same read, check and write-back pattern as the
     * Power pass, with no equipment branches, so every field listed is always processed.
     */
    public static void writeToDualPossibleData() {
        NfcCommands nfcC = new NfcCommands();
        byte aux1;

        //hora inicio standBy
        byte aux = UtilsNfcDataHolder.getBlock(10)[1];
        // Whole-byte fields here come in pairs: the first byte uses constants 0x00, 0x05, 0x00,
        // and the second uses 0x00, 0x3B (59), 0x1E (30). The same pairing repeats for blocks 4, 5
        // and 6.
        byte aux0 = nfcC.getPossibleData(aux, (byte) 0x00, (byte) 0x05, (byte) 0x00);
        UtilsNfcDataHolder.setByteToBlock(aux0, 10, 1);
        aux = UtilsNfcDataHolder.getBlock(10)[2];
        aux0 = nfcC.getPossibleData(aux, (byte) 0x00, (byte) 0x3B, (byte) 0x1E);
        UtilsNfcDataHolder.setByteToBlock(aux0, 10, 2);
        aux = UtilsNfcDataHolder.getBlock(10)[3];
        aux0 = nfcC.getPossibleData(aux, (byte) 0x00, (byte) 0x05, (byte) 0x00);
        UtilsNfcDataHolder.setByteToBlock(aux0, 10, 3);
        aux = UtilsNfcDataHolder.getBlock(11)[0];
        aux0 = nfcC.getPossibleData(aux, (byte) 0x00, (byte) 0x3B, (byte) 0x1E);
        UtilsNfcDataHolder.setByteToBlock(aux0, 11, 0);

        //durada canal Taps
        aux = UtilsNfcDataHolder.getBlock(4)[0];
        aux0 = nfcC.getPossibleData(aux, (byte) 0x00, (byte) 0x05, (byte) 0x00);
        UtilsNfcDataHolder.setByteToBlock(aux0, 4, 0);
        aux = UtilsNfcDataHolder.getBlock(4)[1];
        aux0 = nfcC.getPossibleData(aux, (byte) 0x00, (byte) 0x3B, (byte) 0x1E);
        UtilsNfcDataHolder.setByteToBlock(aux0, 4, 1);
        aux = UtilsNfcDataHolder.getBlock(4)[2];
        aux0 = nfcC.getPossibleData(aux, (byte) 0x00, (byte) 0x05, (byte) 0x00);
        UtilsNfcDataHolder.setByteToBlock(aux0, 4, 2);
        aux = UtilsNfcDataHolder.getBlock(4)[3];
        aux0 = nfcC.getPossibleData(aux, (byte) 0x00, (byte) 0x3B, (byte) 0x1E);
        UtilsNfcDataHolder.setByteToBlock(aux0, 4, 3);

        //durada parada Taps
        aux = UtilsNfcDataHolder.getBlock(5)[0];
        aux0 = nfcC.getPossibleData(aux, (byte) 0x00, (byte) 0x05, (byte) 0x00);
        UtilsNfcDataHolder.setByteToBlock(aux0, 5, 0);
        aux = UtilsNfcDataHolder.getBlock(5)[1];
        aux0 = nfcC.getPossibleData(aux, (byte) 0x00, (byte) 0x3B, (byte) 0x1E);
        UtilsNfcDataHolder.setByteToBlock(aux0, 5, 1);
        aux = UtilsNfcDataHolder.getBlock(5)[2];
        aux0 = nfcC.getPossibleData(aux, (byte) 0x00, (byte) 0x05, (byte) 0x00);
        UtilsNfcDataHolder.setByteToBlock(aux0, 5, 2);
        aux = UtilsNfcDataHolder.getBlock(5)[3];
        aux0 = nfcC.getPossibleData(aux, (byte) 0x00, (byte) 0x3B, (byte) 0x1E);
        UtilsNfcDataHolder.setByteToBlock(aux0, 5, 3);

        //pausa entre fases
        aux = UtilsNfcDataHolder.getBlock(11)[1];
        aux0 = nfcC.getPossibleData(aux, (byte) 0x00, (byte) 0x1E, (byte) 0x05);
        UtilsNfcDataHolder.setByteToBlock(aux0, 11, 1);
        aux = UtilsNfcDataHolder.getBlock(11)[2];
        aux0 = nfcC.getPossibleData(aux, (byte) 0x00, (byte) 0x1E, (byte) 0x05);
        UtilsNfcDataHolder.setByteToBlock(aux0, 11, 2);
        aux = UtilsNfcDataHolder.getBlock(11)[3];
        aux0 = nfcC.getPossibleData(aux, (byte) 0x01, (byte) 0x3C, (byte) 0x05);
        UtilsNfcDataHolder.setByteToBlock(aux0, 11, 3);
        aux = UtilsNfcDataHolder.getBlock(6)[0];
        aux0 = nfcC.getPossibleData(aux, (byte) 0x01, (byte) 0x1E, (byte) 0x05);
        UtilsNfcDataHolder.setByteToBlock(aux0, 6, 0);
        aux = UtilsNfcDataHolder.getBlock(6)[1];
        aux0 = nfcC.getPossibleData(aux, (byte) 0x01, (byte) 0x1E, (byte) 0x05);
        UtilsNfcDataHolder.setByteToBlock(aux0, 6, 1);

        //hores canal A pausa tap
        aux = UtilsNfcDataHolder.getBlock(14)[3];
        // Only the upper bits of block 14 byte 3 are touched in this pass; its lower bits are left
        // as the holder has them.
        aux1 = (byte) (aux >> 4);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x01, (byte) 0x00);
        nfcC.updateHighNibbleBlocks(aux0, 14, 3);
        //hores canal A retard canals inferiors
        aux = UtilsNfcDataHolder.getBlock(15)[0];
        aux1 = (byte) (aux >> 4);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x02, (byte) 0x00);
        nfcC.updateHighNibbleBlocks(aux0, 15, 0);
        //hores canal A durada outTaps
        aux1 = (byte) (aux & 0x03);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x02, (byte) 0x00);
        nfcC.updateLowNibbleBlocks(aux0, 15, 0);
        ////hores canal B pausa tap
        aux = UtilsNfcDataHolder.getBlock(15)[1];
        aux1 = (byte) (aux >> 4);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x01, (byte) 0x00);
        nfcC.updateHighNibbleBlocks(aux0, 15, 1);
        //hores canal B retard canals inferiors
        aux1 = (byte) (aux & 0x03);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x01, (byte) 0x00);
        nfcC.updateLowNibbleBlocks(aux0, 15, 1);
        //hores canal B durada outTaps
        aux = UtilsNfcDataHolder.getBlock(15)[2];
        aux1 = (byte) (aux >> 4);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x02, (byte) 0x00);
        nfcC.updateHighNibbleBlocks(aux0, 15, 2);
        //hores canal C pausa tap
        aux1 = (byte) (aux & 0x03);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x02, (byte) 0x00);
        nfcC.updateLowNibbleBlocks(aux0, 15, 2);
        //hores canal C retard canals inferiors
        aux = UtilsNfcDataHolder.getBlock(15)[3];
        aux1 = (byte) (aux >> 4);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x03, (byte) 0x00);
        nfcC.updateHighNibbleBlocks(aux0, 15, 3);
        //hores canal C durada outTaps
        aux1 = (byte) (aux & 0x03);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x03, (byte) 0x00);
        nfcC.updateLowNibbleBlocks(aux0, 15, 3);

        //pausa entre subfases
        aux = UtilsNfcDataHolder.getBlock(6)[2];
        aux0 = nfcC.getPossibleData(aux, (byte) 0x00, (byte) 0x05, (byte) 0x00);
        UtilsNfcDataHolder.setByteToBlock(aux0, 6, 2);
        aux = UtilsNfcDataHolder.getBlock(6)[3];
        aux0 = nfcC.getPossibleData(aux, (byte) 0x00, (byte) 0x3B, (byte) 0x1E);
        UtilsNfcDataHolder.setByteToBlock(aux0, 6, 3);


        //MODES RECTIFICACIO
        //nPhases - block 20 //nPhasesInin - block21
        aux = UtilsNfcDataHolder.getBlock(20)[3];
        aux1 = (byte) (aux >> 4);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x01, (byte) 0x00);
        nfcC.updateHighNibbleBlocks(aux0, 20, 3);
        aux1 = (byte) (aux & 0x03);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x01, (byte) 0x00);
        nfcC.updateLowNibbleBlocks(aux0, 20, 3);

        //percentatge inicial -5..+5
        aux = UtilsNfcDataHolder.getBlock(21)[0];
        aux0 = nfcC.getPossibleData(aux, (byte) 0x00, (byte) 0x1F, (byte) 0x00);
        UtilsNfcDataHolder.setByteToBlock(aux0, 21, 0);
        aux = UtilsNfcDataHolder.getBlock(21)[1];
        aux0 = nfcC.getPossibleData(aux, (byte) 0x00, (byte) 0x1F, (byte) 0x00);
        UtilsNfcDataHolder.setByteToBlock(aux0, 21, 1);
        aux = UtilsNfcDataHolder.getBlock(21)[2];
        aux0 = nfcC.getPossibleData(aux, (byte) 0x00, (byte) 0x1F, (byte) 0x00);
        UtilsNfcDataHolder.setByteToBlock(aux0, 21, 2);
        aux = UtilsNfcDataHolder.getBlock(21)[3];
        aux0 = nfcC.getPossibleData(aux, (byte) 0x00, (byte) 0x1F, (byte) 0x00);
        UtilsNfcDataHolder.setByteToBlock(aux0, 21, 3);

        //nOutTaps dades dimensions
        aux = UtilsNfcDataHolder.getBlock(22)[0];
        aux1 = (byte) (aux >> 4);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x02, (byte) 0x00);
        nfcC.updateHighNibbleBlocks(aux0, 22, 0);
        aux1 = (byte) (aux & 0x03);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x01, (byte) 0x00);
        nfcC.updateLowNibbleBlocks(aux0, 22, 0);
        // Block 22 byte 1 has only an upper-bits field; its lower bits are not touched.
        aux = UtilsNfcDataHolder.getBlock(22)[1];
        aux1 = (byte) (aux >> 4);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x01, (byte) 0x00);
        nfcC.updateHighNibbleBlocks(aux0, 22, 1);
        //nBlankPhases
        aux = UtilsNfcDataHolder.getBlock(22)[2];
        aux1 = (byte) (aux >> 4);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x01, (byte) 0x00);
        nfcC.updateHighNibbleBlocks(aux0, 22, 2);
        aux1 = (byte) (aux & 0x03);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x01, (byte) 0x00);
        nfcC.updateLowNibbleBlocks(aux0, 22, 2);
        //nSubPhasesInCycle
        aux = UtilsNfcDataHolder.getBlock(22)[3];
        aux1 = (byte) (aux >> 4);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x01, (byte) 0x00);
        nfcC.updateHighNibbleBlocks(aux0, 22, 3);
        aux1 = (byte) (aux & 0x03);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x01, (byte) 0x00);
        nfcC.updateLowNibbleBlocks(aux0, 22, 3);
    }

    /**
     * Handles the single cycle field in the lower bits of block 15 byte 0. The upper bits of that
     * byte are handled by writeToPowerPossibleData for POWER and POWER_VAR.
     */
    public static void writeToPowerVarPossibleData(){
        NfcCommands nfcC = new NfcCommands();
        byte aux1,aux0;
        //CICLE
        //block 15-> RapidGame conté: rstMdAl2, rstMdInt, cycleEnabled, xCycle
        byte aux = UtilsNfcDataHolder.getBlock(15)[0];
        aux1 = (byte) (aux & 0x03);
        aux0 = nfcC.getPossibleData(aux1, (byte) 0x00, (byte) 0x02, (byte) 0x00);
        nfcC.updateLowNibbleBlocks(aux0, 15, 0);
    }

    /**
     * Turns the stored password string into four bytes, one per leading character, each parsed as
     * a decimal digit. For example, "1234" gives {1,2,3,4}, and characters after the fourth are
     * ignored. A string shorter than four characters throws StringIndexOutOfBoundsException, and a
     * non-digit character throws NumberFormatException. The string resource is used only when the
     * preference has never been saved.
     */
    public static byte[] getPasswordPreference(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String chain = prefs.getString("password_preference", context.getString(R.string.default_password));
        byte[] value = new byte[4];
        // Each character is parsed on its own, so every byte holds a value from 0 to 9, not the
        // character code.
        int bt0 = Integer.parseInt(String.valueOf(chain.charAt(0)));
        int bt1 = Integer.parseInt(String.valueOf(chain.charAt(1)));
        int bt2 = Integer.parseInt(String.valueOf(chain.charAt(2)));
        int bt3 = Integer.parseInt(String.valueOf(chain.charAt(3)));

        value[0] = (byte) bt0;
        value[1] = (byte) bt1;
        value[2] = (byte) bt2;
        value[3] = (byte) bt3;

        return value;
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper. It must therefore be called
     * from a thread that has one, such as the main thread, where the callback also runs after the
     * given milliseconds.
     */
    public static void delay(int milliseconds, DelayCallback delayCallback) {
        Handler handler = new Handler();
        handler.postDelayed(delayCallback::afterDelay, milliseconds);
    }

    /**
     * Single-method callback so callers can pass a lambda to delay.
     */
    public interface DelayCallback{
         void afterDelay();
    }
}
