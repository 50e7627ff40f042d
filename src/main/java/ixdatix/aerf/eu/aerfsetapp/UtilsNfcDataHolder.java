/*
 * Keeps the app-wide in-memory image of the device EEPROM as 128 four-byte blocks, together with a
 * modified flag per block and static tag state. Readers fill the image through setBlock, and
 * editors change single bytes or 24-bit values. Each such write marks its block modified, unless
 * setIsWritingPossibleData(true) is in force. getArrayBlocksModificats and
 * getArrayBlocksModificatsLength expose the flags, and setAllBlocksModificats or
 * setArrayBlocksModificats clear or set them. Six boolean arrays hold highlight flags for sliders
 * and spinners, indexed by position.
 */
package ixdatix.aerf.eu.aerfsetapp;

import android.nfc.Tag;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class UtilsNfcDataHolder {
    private static final String TAG = "TEST - UtilsNfcDataHold";

    public static final String POWER = "POWER";
    public static final String DUAL2H = "DUAL2H";
    public static final String POWER_FRX = "POWER FRX";
    public static final String POWER_VAR = "POWER VAR";
    public static final String POWER_VAR_FRX = "POWER VAR FRX";


    /**
     * Block i covers bytes i*4..i*4+3 of the image. Accessors take a block index 0..127 and a byte
     * position 0..3, and anything outside these ranges throws ArrayIndexOutOfBoundsException.
     */
    static private byte[][] dataReadedFullEeprom = new byte[128][4]; // 128 blocs de 4 bytes de la eeprom llegits pel tag
    /**
     * Parallel to dataReadedFullEeprom: entry i is true once block i has been written since the
     * flags were last cleared, not counting writes made while isWritingPossibleData is true.
     */
    private static boolean[] arrayBlocksModificats = new boolean[128];

    /**
     * While this is true, setBlock and setByteToBlock change the data but leave the modified flags
     * alone.
     */
    private static boolean isWritingPossibleData = false;

    private static Tag tag;

    private static boolean isWriting = false;
    private static boolean isReading = true;
    /**
     * setTag sets this from whether the tag is null, but setIsTag changes it without touching tag,
     * so the two can disagree.
     */
    private static boolean isTag = false;
    private static boolean isFirstTime = false;
    private static String equip = "";


    // TEMPS
    //GPTempsActiv1, GPTempsActiv2, GPTempsActiv3,
    //GPTempsDesact1, GPTempsDesact2, GPTempsDesact3,
    //Reset, Logs, GPI1, GPI2
    private static boolean[] tempsIsSliderColored = new boolean[17];

    /**
     * Each flag array is zero-based. pos must be below the array's length (17 here), or the setter
     * and getter throw ArrayIndexOutOfBoundsException.
     */
    static void setAllTempsIsSliderColoredFalse() {
        Arrays.fill(tempsIsSliderColored, false);
    }

    static void setTempsIsSliderColored(boolean value, int pos) {
        tempsIsSliderColored[pos] = value;
    }

    static boolean getTempsIsSliderColored(int pos) {
        return tempsIsSliderColored[pos];
    }



    // FUNCIONS
    //1 SalidaBotónOrigenR1, 2 SalidaBotónOrigenR2, 3 SalidaBotónOrigenLED,
    //4 SalidaDireccionalOrigenR1, 5 SalidaDireccionalOrigenR2, 6 SalidaDireccionalOrigenLED,
    //7 Encendido Predefinido, 8 Encendido Multifuncion, 9 ConfigDireccionalActivarRango,
    //10 ConfigDireccionalDesactivarRango, 11 EstroboActivarRango, 12 ConfigEstroboDesactivarRango,
    //13 ConfigEstroboPatrónDestello, 14 ConfigEntradaCA, 15 SedeActiva, 16 SedeRetorno, 17 SedeFin,
    //18 VigilanteActivo, 19 VelocidadBloqueo, 20 VelocidadDesbloqueoComfort,
    //21 VelocidadDesbloqueoRetardo, 22 BotónDobleImpulso, 23 BotónLargoPulsado,
    //24 MusicaActivada, 25 VolumenAlarma
    private static boolean[] funcionsIsSpinnerColored = new boolean[25];


    static void setAllFuncionsIsSpinnerColoredFalse() {
        Arrays.fill(funcionsIsSpinnerColored, false);
    }

    /**
     * Valid positions are 0..24.
     */
    static void setFuncionsIsSpinnerColored(boolean value, int pos) {
        funcionsIsSpinnerColored[pos] = value;
    }

    static boolean getFuncionsIsSpinnerColored(int pos) {
        return funcionsIsSpinnerColored[pos];
    }



    // ENCODER
    //TipoEncoder, GiroEncoder, InversorMandos, PulsadorDirAsociado, ConfigDireccionalEncoder, ConfigTipoAlarma
    private static boolean[] encoderIsSpinnerColored = new boolean[6];

    static void setAllEncoderIsSpinnerColoredFalse() {
        Arrays.fill(encoderIsSpinnerColored, false);
    }

    /**
     * Valid positions are 0..5.
     */
    static void setEncoderIsSpinnerColored(boolean value, int pos) {
        encoderIsSpinnerColored[pos] = value;
    }

    static boolean getEncoderIsSpinnerColored(int pos) {
        return encoderIsSpinnerColored[pos];
    }



    // DESTELLOS
    //GPDestelosActiv1, GPDestelosActiv2, GPDestelosActiv3, GPDestelosActiv4,
    //GPDestelosDesctiv1, GPDestelosDesctiv2, GPDestelosDesctiv3, GPDestelosDesctiv4
    private static boolean[] destelloIsSpinnerColored = new boolean[8];

    static void setAllDestelloIsSpinnerColoredFalse() {
        Arrays.fill(destelloIsSpinnerColored, false);
    }

    /**
     * Valid positions are 0..7.
     */
    static void setDestelloIsSpinnerColored(boolean value, int pos) {
        destelloIsSpinnerColored[pos] = value;
    }

    static boolean getDestelloIsSpinnerColored(int pos) {
        return destelloIsSpinnerColored[pos];
    }

    // BLOQUEOS
    //MotivoBloqueo,MotivoDesbloqueo,SIN CONTACTO
    private static boolean[] bloqueosIsSpinnerColored = new boolean[10];

    static void setAllBloqueosIsSpinnerColoredFalse() {
        Arrays.fill(bloqueosIsSpinnerColored, false);
    }

    /**
     * Valid positions are 0..9, the same as the maintenance array.
     */
    static void setBloqueosIsSpinnerColored(boolean value, int pos) {
        bloqueosIsSpinnerColored[pos] = value;
    }

    static boolean getBloqueosIsSpinnerColored(int pos) {
        return bloqueosIsSpinnerColored[pos];
    }



    // MANTENIMIENTO
    //Luces Placa, Tiempo Ignicion, Reset Crepus, Reset Posicion
    private static boolean[] mantenimentIsSpinnerColored = new boolean[10];

    static void setAllMantenimentIsSpinnerColoredFalse() {
        Arrays.fill(mantenimentIsSpinnerColored, false);
    }

    static void setMantenimentIsSpinnerColored(boolean value, int pos) {
        mantenimentIsSpinnerColored[pos] = value;
    }

    static boolean getMantenimentIsSpinnerColored(int pos) {
        return mantenimentIsSpinnerColored[pos];
    }






    /**
     * Copies only the first four bytes of arrayBytes, so a longer array is truncated and a shorter
     * one throws. The caller's array is not kept.
     */
    static void setBlock(byte[] arrayBytes, int index) {
        dataReadedFullEeprom[index][0] = arrayBytes[0];
        dataReadedFullEeprom[index][1] = arrayBytes[1];
        dataReadedFullEeprom[index][2] = arrayBytes[2];
        dataReadedFullEeprom[index][3] = arrayBytes[3];

        if (!isWritingPossibleData) {
            arrayBlocksModificats[index] = true;
        }
    }

    /**
     * Returns a fresh copy, so changing the result does not alter the image; setBlock or
     * setByteToBlock must be used for that.
     */
    public static byte[] getBlock(int index) {
        byte[] value = new byte[4];
        value[0] = dataReadedFullEeprom[index][0];
        value[1] = dataReadedFullEeprom[index][1];
        value[2] = dataReadedFullEeprom[index][2];
        value[3] = dataReadedFullEeprom[index][3];

        return value;
    }

    /**
     * Writes one byte, yet marks the whole block modified.
     */
    static void setByteToBlock(byte b, int index, int pos) {
        dataReadedFullEeprom[index][pos] = b;

        if (!isWritingPossibleData) {
            arrayBlocksModificats[index] = true;
        }
    }

    static void setAllBlocksModificats(boolean b) {
        Arrays.fill(arrayBlocksModificats, b);
    }

    public static boolean getArrayBlocksModificats(int position) {
        return arrayBlocksModificats[position];
    }

    public static int getArrayBlocksModificatsLength() {
        return arrayBlocksModificats.length;
    }

    public static void setArrayBlocksModificats(int position, boolean estaModificat) {
        arrayBlocksModificats[position] = estaModificat;
    }




    public static void setIsWritingPossibleData(boolean bool) {
        isWritingPossibleData = bool;
    }




    /**
     * Assembles a 24-bit big-endian unsigned value from three bytes that may sit in different
     * blocks. byte3 is the most significant and byte1 the least, and the leading zero byte keeps
     * the result within 0..16777215. For example, bytes 0x01, 0x02 and 0x03 give 0x010203 = 66051,
     * and 0xFF in every position gives 16777215, never a negative number.
     */
    static int getIntFrom4ByteArray(int block3, int byte3, int block2, int byte2, int block1, int byte1) {

        byte[] arrayBytes = new byte[4] ;
        arrayBytes[0] = 0x00; // add null byte into 24 position.
        arrayBytes[1] = dataReadedFullEeprom[block3][byte3] ;
        arrayBytes[2] = dataReadedFullEeprom[block2][byte2];
        arrayBytes[3] = dataReadedFullEeprom[block1][byte1];
        return ByteBuffer.wrap(arrayBytes).getInt();

    }




    /**
     * Inverse of getIntFrom4ByteArray: the value is split into big-endian bytes and the low three
     * are written, least significant first. The top byte b[0] is dropped, so 0x01020304 stores
     * 0x02, 0x03, 0x04 and reads back as 0x020304. Negative values likewise keep only their low 24
     * bits. Each write flags its block.
     */
    static void setIntTo4ByteArrayBlocks(int value, int block3, int byte3, int block2, int byte2, int block1, int byte1) {
        byte [] b = ByteBuffer.allocate(4).putInt(value).array();

        setByteToBlock(b[3], block1, byte1);
        setByteToBlock(b[2], block2, byte2);
        setByteToBlock(b[1], block3, byte3);

    }










    /**
     * Reads six bytes that straddle two blocks: bytes 1..3 of block 18, then bytes 0..2 of block
     * 19. They are decoded with the platform default charset, UTF-8 on Android, so non-ASCII bytes
     * need not map one to one to characters.
     */
    static String getStringPasswordI6() {

        byte[] arrayByte = new byte[6] ;
        arrayByte[0] = dataReadedFullEeprom[18][1] ;
        arrayByte[1] = dataReadedFullEeprom[18][2] ;
        arrayByte[2] = dataReadedFullEeprom[18][3] ;
        arrayByte[3] = dataReadedFullEeprom[19][0] ;
        arrayByte[4] = dataReadedFullEeprom[19][1] ;
        arrayByte[5] = dataReadedFullEeprom[19][2] ;

        return new String(arrayByte);
    }







    /**
     * Stores the tag and sets isTag true exactly when it is non-null, so setTag(null) clears both.
     */
    public static void setTag(Tag _tag){
        if (_tag == null) {
            isTag = false;
        } else {
            isTag = true;
        }

        tag = _tag;
    }
    public static Tag getTag(){
        return tag;
    }

    static void setIsTag(boolean _isTag) {
        isTag = _isTag;
    }

    static boolean getIsTag() {
        return isTag;
    }
    static void setIsFirstTime(boolean is) {
        isFirstTime = is;
    }

    static boolean getIsFirstTime() {
        return isFirstTime;
    }

    /**
     * Takes a boxed Boolean, so passing null throws a NullPointerException on unboxing;
     * setIsReading behaves the same.
     */
    static void setIsWriting(Boolean is) {
        isWriting = is;
    }

    static boolean getIsWriting() {
        return isWriting;
    }

    static void setIsReading(Boolean is) { isReading = is; }

    static boolean getIsReading() {
        return isReading;
    }

    static void setEquip(String e) {
        equip = e;
    }

    public static String getEquip() {
        return equip;
    }



}
