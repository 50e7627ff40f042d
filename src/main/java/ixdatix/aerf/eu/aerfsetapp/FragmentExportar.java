/*
 * Saves the device configuration held by UtilsNfcDataHolder, 128 blocks of four values each, to
 * Firestore as a document in configuracions/<user email>/equips, named by the text the user types.
 * Whenever the screen resumes, or the save button is pressed, with neither an NFC tag nor a BLE
 * connection present, a dialog warns and its OK button leaves the screen. A save click validates
 * the name, reads the ids already stored, and either writes at once or asks whether to overwrite;
 * declining saves under the first free name of the form name(n). saveFile performs the write
 * behind a progress dialog and goes back on success.
 */
package ixdatix.aerf.eu.aerfsetapp;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentExportar extends Fragment {
    private static final String TAG="TEST - FragmentExportar";
    /**
     * Taken from getContext() in onCreateView; every dialog, toast and progress call in this class
     * uses it, so the view must be created before any of them run.
     */
    Context context;
    /**
     * Shared progress dialog from CShowProgress.getInstance(); saveFile shows it before the write
     * and both write callbacks hide it again.
     */
    CShowProgress progressBar;
    FloatingActionButton floatingActionButtonGuardar;
    EditText editTextEquip;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context=getContext();
        progressBar=CShowProgress.getInstance();
        View view=inflater.inflate(R.layout.fragment_exportar,container,false);
        // Empties the container of views left by a previous screen; the new view is inflated with
        // attachToRoot false, so the fragment system adds it afterwards.
        container.removeAllViews();//y anadimos una vista sin child
        ((ActivityMain) getActivity()).getSupportActionBar().setTitle(getString(R.string.exportar_dades));

        floatingActionButtonGuardar= view.findViewById(R.id.floatingActionButtonGuardar);
        editTextEquip=view.findViewById(R.id.editTextEquip);


        floatingActionButtonGuardar.setOnClickListener(view1 -> {

            // With both a tag and a BLE link absent, only the warning dialog appears and nothing
            // is saved.
            if(!UtilsNfcDataHolder.getIsTag() && !UtilsBleDataHolder.getIsConnected()){
                isNoTag();
            }else {
                if (!validateForm()) {
                    return;
                }
                FirebaseFirestore db = FirebaseFirestore.getInstance();

                // Without a signed-in user the click ends here with no message; the user's email
                // is the key of the Firestore document that holds the configurations.
                final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if(user==null) return;
                String currentEmail = user.getEmail();
                CollectionReference equipsRef = db.collection("configuracions").document(currentEmail).collection("equips");
                // Filled with every existing id so the overwrite dialog can search for a free name
                // without a second query.
                ArrayList<String> arrayNoms = new ArrayList<>();
                equipsRef.get().addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        boolean sobreescriure = false;
                        // The name is read again when the query completes, so it is the text
                        // present at that moment, not at the click.
                        String equip = editTextEquip.getText().toString();
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            Log.d(TAG, document.getId() + " => " + document.getData());
                            arrayNoms.add(document.getId());
                            // Exact, case-sensitive match: with an id "Line" stored, typing "Line"
                            // asks to overwrite, while typing "line" saves directly.
                            if (equip.equals(document.getId())) sobreescriure = true;

                        }
                        if (sobreescriure) {
                            showAlertDialog(equip,arrayNoms);
                        } else {
                            //guardar el document
                            saveFile(equip);
                        }
                    } else {
                        Log.d(TAG, "Error getting documents: ", task.getException());
                        // On a failed query the user sees the error text and nothing is written.
                        Toast.makeText(context, task.getException().getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Checked again on each resume, so coming back with the device gone shows the warning and
        // leaves the screen.
        isNoTag();//mostra avis si no hi ha tag

    }
    /**
     * Does nothing while a BLE device or NFC tag is present; otherwise the dialog's only button
     * calls onBackPressed, closing this screen.
     */
    public void isNoTag(){
        //Alerta que ha d un dispositiu o NFC o BLE connectat
        if(UtilsBleDataHolder.getIsConnected() || UtilsNfcDataHolder.getIsTag()){

        }else{//no te conectat a l equip
            //inflate a dialog over this fragment with warning
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getString(R.string.no_hi_ha_tag));
            builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                getActivity().onBackPressed();
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }
    /**
     * Builds a JSON object with keys "Block0" to "Block127", each holding the first four values of
     * that block from UtilsNfcDataHolder, the same layout saveFile writes to Firestore.
     */
    public JSONObject getJSONObjectFromEeprom() throws JSONException {
        JSONObject jsonObject=new JSONObject();
        for (int i=0;i<128;i++) {
            JSONArray arrayBlock = new JSONArray();
            arrayBlock.put(UtilsNfcDataHolder.getBlock(i)[0]);
            arrayBlock.put(UtilsNfcDataHolder.getBlock(i)[1]);
            arrayBlock.put(UtilsNfcDataHolder.getBlock(i)[2]);
            arrayBlock.put(UtilsNfcDataHolder.getBlock(i)[3]);

            jsonObject.put("Block" + i,arrayBlock);
        }
        return jsonObject;
    }
    /**
     * Rejects an empty name, and one with "/", which Firestore would read as a path; the text is
     * used as a Firestore document id as typed.
     */
    private boolean validateForm() {
        boolean result = true;
        if (TextUtils.isEmpty(editTextEquip.getText().toString())) {
            editTextEquip.setError((getString(R.string.required)));
            result = false;
        } else if (editTextEquip.getText().toString().contains("/")) {
            editTextEquip.setError(getString(R.string.nom_sense_barra));
            result = false;
        } else {
            // Clears an error left from an earlier failed attempt once the name is acceptable.
            editTextEquip.setError(null);
        }


        return result;
    }
    /**
     * Reads the blocks at call time, so after the overwrite dialog the saved data is whatever the
     * holder has when the user answers.
     */
    private void saveFile( String equip){
        FirebaseFirestore db = FirebaseFirestore.getInstance();

        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // With no user this returns before the progress dialog is shown, so nothing is left to
        // hide.
        if(user==null) return;
        String currentEmail = user.getEmail();
        Map<String, List<Integer>> data=new HashMap<>();
        // Keys run from Block0 to Block127; each value is a four-element list of that block's
        // entries cast to int.
        for (int j=0;j<128;j++) {
            data.put("Block"+j , Arrays.asList((int)UtilsNfcDataHolder.getBlock(j)[0], (int)UtilsNfcDataHolder.getBlock(j)[1],
                    (int)UtilsNfcDataHolder.getBlock(j)[2], (int)UtilsNfcDataHolder.getBlock(j)[3]
            ));
        }
        // The progress dialog is hidden when the write ends; a failure is shown to the user.
        progressBar.showProgress(context,context.getString(R.string.copy_config));
        // set replaces any document with this id completely, which is how answering yes to the
        // overwrite question replaces the old configuration.
        db.collection("configuracions").document(currentEmail).collection("equips").document(equip)
                .set(data)
                .addOnSuccessListener(aVoid -> {
                    Log.i(TAG, "DocumentSnapshot successfully written!");
                    progressBar.hideProgress();
                    Toast.makeText(context, context.getString(R.string.guardat_ok), Toast.LENGTH_LONG).show();
                    // Leaves the screen once the write is confirmed, unless the user already has.
                    if (isAdded()) getActivity().onBackPressed();
                })
                .addOnFailureListener(e -> {
                    Log.i(TAG, "Error writing document", e);
                    progressBar.hideProgress();
                    Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                });
    }
    private void showAlertDialog(File file, File configDir) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getString(R.string.sobreescriure_fitxer));
        builder.setPositiveButton(getString(R.string.si), (dialog, which) -> {
        });
        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> {
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Shown when the typed name already exists: yes overwrites that document, no saves a copy
     * under a new name.
     */
    private void showAlertDialog(String equip,ArrayList<String>arrayNoms) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getString(R.string.sobreescriure_fitxer));
        builder.setPositiveButton(getString(R.string.si), (dialog, which) -> {
            saveFile(equip);

        });
        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> {
            //busca el primer nom lliure de la forma equip(n)
            boolean sobreescriure=true;
            // Tries equip(1), equip(2) and so on, taking the first not in arrayNoms: with names A,
            // A(1) and A(2) stored, typing A tries A(1) and A(2), both taken, then saves as A(3).
            // The loop ends because the list is finite and each match raises the counter.
            int comptador=1;
            String nomLliure=equip;
            while (sobreescriure){
                nomLliure=equip + "(" + comptador +")";
                sobreescriure=false;
                for(int i=0;i<arrayNoms.size();i++){
                    if(arrayNoms.get(i).equals(nomLliure)) {
                        comptador++;
                        sobreescriure=true;

                        break;
                    }
                }
            }
            saveFile(nomLliure);

        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
