/*
 * Turns one saved equipment configuration into a shareable encrypted text file, and turns such a
 * file back into a configuration of the signed-in user. sendCryptedText reads the 128 "BlockN"
 * fields from Firestore under configuracions/<email>/equips. It encrypts their JSON with the
 * bundled public key and offers the cache file to a share chooser through the FileProvider.
 * decryptFile reverses this with the bundled private key, writes the 128 blocks back to Firestore
 * and tells ActivityLoad the outcome by broadcast. Both directions rely on encrypt and decrypt
 * agreeing on the chunk size and the ":" separator.
 */
package ixdatix.aerf.eu.aerfsetapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shares a saved configuration as an RSA-encrypted file and saves a shared file back into the
 * user's configurations. The key pair ships with the app in res/raw (base64 X509 and PKCS8).
 */
public class EncriptacioRSA {

    private static final String TAG = "TEST - EncriptacioRSA";
    /**
     * PKCS1 padding takes at least 11 bytes of each block, so a 256-byte (2048-bit) modulus leaves
     * 256 - 11 = 245 bytes of plaintext; ECB here only means each chunk is encrypted on its own.
     */
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    // Una clau de 2048 bits amb PKCS1 xifra com a molt 245 bytes per bloc
    private static final int MIDA_BLOC = 245;
    // Separa els blocs en base64; no és un salt de línia, ja que ActivityLoad uneix les línies
    private static final String SEPARADOR = ":";
    /**
     * Must match the authority the FileProvider is declared with, or getUriForFile cannot build
     * the content URI.
     */
    private static final String AUTHORITY = "ixdatix.aerf.eu.aerfsetapp.fileprovider";

    /**
     * Used for the cache directory, raw key resources, starting the chooser and sending
     * broadcasts, so it must stay valid until the Firestore callbacks have run.
     */
    private Context context;

    EncriptacioRSA(Context context){
        this.context = context;
    }

    //Llegeix la configuració de Firestore, l'encripta, la guarda a la cache i l'envia
    public void sendCryptedText(String fileName, String email){
        // Every ".txt" in the name is removed, not just a trailing one, e.g. "porta1.txt" gives
        // the document id "porta1".
        String nom = fileName.replace(".txt", "");
        FirebaseFirestore db = FirebaseFirestore.getInstance();

        // The read is asynchronous; nothing is shared until the listener below runs.
        db.collection("configuracions").document(email).collection("equips")
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            // Document ids are unique within a Firestore collection, so at most
                            // one document matches and at most one file is written and shared.
                            if (document.getId().equals(nom)) {
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    // The configuration is always 128 blocks, Block0..Block127,
                                    // the same count decryptFile expects.
                                    for (int i = 0; i < 128; i++) {
                                        jsonObject.put("Block" + i, new JSONArray((ArrayList<Long>) document.getData().get("Block" + i)));
                                    }

                                    // Re-sharing the same name overwrites the earlier cache file.
                                    File file = new File(context.getCacheDir(), fileName);
                                    FileOutputStream fos = new FileOutputStream(file);
                                    // The encrypted text is base64 and ":" only, so its UTF-8
                                    // bytes are plain ASCII.
                                    fos.write(encrypt(jsonObject.toString()).getBytes("UTF-8"));
                                    fos.close();

                                    Uri uri = FileProvider.getUriForFile(context, AUTHORITY, file);
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                                    // Lets the app chosen in the chooser read the cache file
                                    // through the content URI for as long as the intent is in use.
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    context.startActivity(Intent.createChooser(intent, context.getString(R.string.compartir_configuracio)));
                                } catch (Exception e) {
                                    // Any failure in building, encrypting, writing or sharing is
                                    // only logged, and nothing is shown to the user.
                                    Log.i(TAG, "Error encrypting file", e);
                                }
                            }
                        }
                    } else {
                        Log.d(TAG, "Error getting documents: ", task.getException());
                    }
                });
    }

    //Desencripta el text del fitxer i el guarda com a configuració de l'usuari
    public void decryptFile(String fileName, String text, String email){
        // Filled completely before any write, so a bad file never leaves a half-written
        // configuration.
        Map<String, List<Integer>> data = new HashMap<>();
        try {
            // A wrong key, bad padding, malformed base64 or non-JSON text all throw here and end
            // in the catch below.
            JSONObject joInfo = new JSONObject(decrypt(text));
            for (int j = 0; j < 128; j++) {
                JSONArray blockValues = joInfo.getJSONArray("Block" + j);
                // Only the first four values of each block are kept; a block with fewer than four
                // values, or a missing block, throws and the whole import is refused.
                data.put("Block" + j, Arrays.asList(blockValues.getInt(0), blockValues.getInt(1), blockValues.getInt(2), blockValues.getInt(3)));
            }
        } catch (Exception e) {
            Log.i(TAG, "Error decrypting file", e);
            // The user is told about a file that cannot be read, not one that cannot be stored; a
            // failed Firestore write below is only logged and sends no broadcast.
            sendBroadcast(ActivityLoad.ACTION_NO_FILE);
            return;
        }

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // set replaces the whole document, so an existing configuration with the same name loses
        // any fields it held besides the 128 blocks.
        db.collection("configuracions").document(email).collection("equips").document(fileName.replace(".txt", ""))
                .set(data)
                .addOnSuccessListener(aVoid -> {
                    Log.i(TAG, "DocumentSnapshot successfully written!");
                    sendBroadcast(ActivityLoad.ACTION_FILE_SENT);
                })
                .addOnFailureListener(e -> Log.i(TAG, "Error writing document", e));
    }

    // Posted, so that ActivityLoad (which calls from onCreate) has registered its receiver in
    // onResume before the broadcast goes out.
    private void sendBroadcast(String action){
        new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(new Intent(action)));
    }

    /**
     * Splits the UTF-8 bytes into chunks that fit one RSA block and joins their base64 forms with
     * ":", so input of any length can be encrypted.
     */
    private String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getPublicKey());
        byte[] dades = text.getBytes("UTF-8");
        StringBuilder sb = new StringBuilder();
        // Example: 600 bytes of JSON give chunks of 245, 245 and 110 bytes, so the result is three
        // base64 strings joined by two ":".
        for (int i = 0; i < dades.length; i += MIDA_BLOC) {
            if (i > 0) sb.append(SEPARADOR);
            // doFinal resets the cipher after each chunk, so the same instance can encrypt the
            // next one; NO_WRAP keeps each chunk free of line breaks.
            sb.append(Base64.encodeToString(cipher.doFinal(dades, i, Math.min(MIDA_BLOC, dades.length - i)), Base64.NO_WRAP));
        }
        return sb.toString();
    }

    /**
     * Inverse of encrypt; ":" is not in the base64 alphabet, so splitting on it recovers exactly
     * the chunks encrypt produced.
     */
    private String decrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getPrivateKey());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (String bloc : text.split(SEPARADOR)) {
            // All plaintext bytes are collected before any decoding into text, so a multi-byte
            // character cut across two chunks is still rebuilt correctly.
            baos.write(cipher.doFinal(Base64.decode(bloc, Base64.NO_WRAP)));
        }
        return baos.toString("UTF-8");
    }

    /**
     * The key is parsed again from the raw resource on every call; nothing is cached.
     */
    private PublicKey getPublicKey() throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(readKey(R.raw.rsa_public_key)));
    }

    private PrivateKey getPrivateKey() throws Exception {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(readKey(R.raw.rsa_private_key)));
    }

    //Les claus són una sola línia en base64
    private byte[] readKey(int resId) throws Exception {
        // Only the first line of the resource is read, so a key wrapped over several lines would
        // be cut short.
        BufferedReader br = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(resId)));
        String line = br.readLine();
        br.close();
        return Base64.decode(line, Base64.DEFAULT);
    }
}
