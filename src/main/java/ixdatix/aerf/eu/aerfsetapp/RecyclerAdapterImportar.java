/*
 * Lists saved installation names and lets the user load, delete or share each one. A tap on a row
 * asks for confirmation, then fills 128 four-byte blocks in the static UtilsNfcDataHolder. Rows at
 * positions 0 and 1 are read from a one-line JSON file in a per-user private directory; every
 * other row is read from a Firestore document under configuracions/<email>/equips. openFragment
 * then resets the holder's flags, picks the device type from the first byte of block 0 and asks
 * ActivityMain to show FragmentAdminViewPager. Delete removes the Firestore document before
 * dropping the row; share checks connectivity before handing the file name to EncriptacioRSA.
 */
package ixdatix.aerf.eu.aerfsetapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecyclerAdapterImportar extends RecyclerView.Adapter<RecyclerAdapterImportar.ViewHolder> {

    private static final String TAG = "TEST - RecycAdpImportar";

    /**
     * Used to inflate rows, build dialogs, read strings and system services, and it is cast to
     * ActivityMain in openFragment, so it must be that activity.
     */
    private Context context;
    /**
     * The caller's list is stored as given, so a successful delete also removes the name from the
     * caller's list; its size alone sets getItemCount.
     */
    private ArrayList<String> arrayNoms;
    /**
     * Read by position in parallel with arrayNoms, so it must be at least as long as arrayNoms for
     * every bound position.
     */
    private ArrayList<Boolean> arrayIsSelected;
    /**
     * Used as the Firestore document id when loading and as the address passed to the share step;
     * the delete path reads the signed-in user's email instead.
     */
    private String currentEmail;

    RecyclerAdapterImportar(Context context, ArrayList<String> arrayNoms, ArrayList<Boolean> arrayIsSelected, String currentEmail){
        this.context = context;
        this.arrayNoms = arrayNoms;
        this.arrayIsSelected = arrayIsSelected;
        this.currentEmail = currentEmail;
    }

    @Override
    public RecyclerAdapterImportar.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        // attachToRoot is false because the RecyclerView itself adds the row to its parent.
        View view = LayoutInflater.from(context).inflate(R.layout.item_file, parent, false);
        ViewHolder holder = new ViewHolder(view);
        Log.i(TAG, "onCreateViewHolder()");
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerAdapterImportar.ViewHolder holder, int position){

        String name = arrayNoms.get(position);
        boolean isSelected = arrayIsSelected.get(position);

        //Subministra la informació al TextView
        holder.textViewNom.setText(name);

        //No podre esborrar plantilles originals
        if(name.equals("POWER DEFAULT") || name.equals("POWER VAR DEFAULT") || name.equals("DUAL2H DEFAULT")){
            holder.imageButtonDelete.setVisibility(View.GONE);
            holder.imageButtonShare.setVisibility(View.GONE);
        } else {
            holder.imageButtonDelete.setVisibility(View.VISIBLE);
            holder.imageButtonShare.setVisibility(View.VISIBLE);
        }


        Log.i(TAG, "onBindViewHolder()");

    }

    @Override
    public int getItemCount(){
        return arrayNoms.size();
    }

    //Avisa que no hi ha connexió a internet
    public void showNoConnection(){
        // Title-only dialog whose OK button only dismisses it; shared by both no-network branches
        // of the share button.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getString(R.string.no_internet));


        builder.setPositiveButton(context.getString(R.string.ok), (dialog, which) -> {
        });

        builder.show();
    }

    /**
     * Fades the view out, swaps in the new drawable only when the fade-out ends so the change is
     * hidden, then fades it back in.
     */
    public void imageViewAnimatedChange(Context c, final ImageView v, final Drawable new_image) {
        final Animation animation_out = AnimationUtils.loadAnimation(c, android.R.anim.fade_out);
        final Animation anim_in  = AnimationUtils.loadAnimation(c, android.R.anim.fade_in);
        animation_out.setAnimationListener(new Animation.AnimationListener(){
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) {
                v.setImageDrawable(new_image);
                anim_in.setAnimationListener(new Animation.AnimationListener(){
                    @Override public void onAnimationStart(Animation animation) {}
                    @Override public void onAnimationRepeat(Animation animation) {}
                    @Override public void onAnimationEnd(Animation animation) {}
                });
                v.startAnimation(anim_in);
            }
        });
        v.startAnimation(animation_out);
    }


    /**
     * Inner, not static, so its listeners can reach context, arrayNoms, currentEmail, openFragment
     * and the notify methods of the adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        private final TextView textViewNom;
        private final ImageButton imageButtonDelete;
        private final ImageButton imageButtonShare;


        private ViewHolder(View itemView){
            super(itemView);
            Log.i(TAG, "ViewHolder");

            textViewNom = itemView.findViewById(R.id.textViewFileName);
            imageButtonDelete = itemView.findViewById(R.id.imageButtonDelete);
            imageButtonShare = itemView.findViewById(R.id.imageButtonShare);

            // The whole row is the load target; the delete and share buttons have their own
            // listeners.
            itemView.setOnClickListener(v -> {
                AlertDialog.Builder adb = new AlertDialog.Builder(context);
                adb.setMessage(context.getString(R.string.vols_carregar_aquesta_instalacio));
                adb.setPositiveButton(context.getString(R.string.si), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The position is read when Yes is pressed, not when the row was tapped;
                        // it only picks the source, and the row's text picks the record.
                        if(getAdapterPosition()<2){//El 0 i el 1 són els DEFAULTS de POWER i de POWER VAR en arxiu intern
                            // The row text plus ".txt" names the file inside the directory
                            // returned by getMyFile.
                            String file_name = textViewNom.getText().toString()+".txt";

                            try {
                                File baseDir = getMyFile();

                                File yourFile = new File(baseDir, file_name);
                                FileInputStream fis = new FileInputStream(yourFile);
                                DataInputStream in = new DataInputStream(fis);
                                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                                StringBuilder sb = new StringBuilder();

                                // Only the first line is read, so the whole JSON object must sit
                                // on a single line.
                                sb.append(br.readLine());
                                br.close();
                                in.close();
                                fis.close();

                                // Expects keys "Block0" to "Block127", each an array of at least
                                // four numeric strings; a missing key or bad number throws into
                                // the catch below.
                                JSONObject joInfo = new JSONObject(sb.toString());

                                // This flag is set before the blocks are copied in and cleared
                                // again by openFragment(), or by the catch below if parsing fails
                                // part way, after only some of the blocks have been replaced.
                                UtilsNfcDataHolder.setIsWritingPossibleData(true);

                                for(int i = 0; i<128 ; i++){
                                    byte[] bDades = new byte[4];
                                    JSONArray blockValues = joInfo.getJSONArray("Block" + i);

                                    // The int-to-byte cast keeps the low 8 bits, so "255" becomes
                                    // -1 and "16" stays 16; a value such as "256" wraps to 0
                                    // without error.
                                    bDades[0] = (byte) Integer.parseInt(blockValues.getString(0));
                                    bDades[1] = (byte) Integer.parseInt(blockValues.getString(1));
                                    bDades[2] = (byte) Integer.parseInt(blockValues.getString(2));
                                    bDades[3] = (byte) Integer.parseInt(blockValues.getString(3));

                                    UtilsNfcDataHolder.setBlock(bDades, i);
                                }

                                // Reached only after all 128 blocks parsed; openFragment clears
                                // the writing flag set above.
                                openFragment();


                            } catch (Exception e) {
                                // Any failure (missing file, bad JSON, missing block, non-number)
                                // lands here: blocks copied before the failure stay in the holder,
                                // the flag is cleared and a toast is shown.
                                Log.i(TAG, context.getString(R.string.error_al_llegir_fitxer_intern));
                                UtilsNfcDataHolder.setIsWritingPossibleData(false);
                                Toast.makeText(context, context.getString(R.string.error_al_llegir_fitxer_intern), Toast.LENGTH_LONG).show();
                            }

                        }else {//Arxius de Firestore
                            // Fetches every document in the user's equips collection and scans for
                            // the one whose id equals the row text; nothing happens if none
                            // matches.
                            FirebaseFirestore db = FirebaseFirestore.getInstance();

                            db.collection("configuracions").document(currentEmail).collection("equips")
                                    .get()
                                    .addOnCompleteListener(task -> {
                                        if (task.isSuccessful()) {
                                            String cerca = textViewNom.getText().toString();
                                            for (QueryDocumentSnapshot document : task.getResult()) {
                                                Log.d(TAG, document.getId() + " => " + document.getData());

                                                if (document.getId().equals(cerca)) {

                                                    byte[] bDades = new byte[4];

                                                    for (int i = 0; i<128 ; i++){
                                                        // Firestore returns whole numbers as Long, so each
                                                        // block field must be a list of at least four
                                                        // numbers; a missing field gives null and the get
                                                        // throws inside this listener.
                                                        ArrayList<Long> blockValues = (ArrayList<Long> ) document.getData().get("Block" + i);

                                                        // byteValue keeps the low 8 bits, e.g. 200 becomes
                                                        // -56 and 129 becomes -127.
                                                        bDades[0] = blockValues.get(0).byteValue();
                                                        bDades[1] = blockValues.get(1).byteValue();
                                                        bDades[2] = blockValues.get(2).byteValue();
                                                        bDades[3] = blockValues.get(3).byteValue();

                                                        UtilsNfcDataHolder.setBlock(bDades, i);
                                                    }

                                                    // Document ids are unique within a collection, so
                                                    // this runs at most once per fetch.
                                                    openFragment();

                                                }
                                            }


                                        } else {
                                            // A failed fetch is only logged; the user sees no
                                            // message.
                                            Log.d(TAG, "Error getting documents: ", task.getException());
                                        }
                                    });
                        }
                    }
                });
                // No only closes the dialog.
                adb.setNegativeButton(context.getString(R.string.no), (dialog, which) -> {
                });
                AlertDialog ad = adb.create();
                ad.show();

            });

            imageButtonDelete.setOnClickListener(v -> {
                AlertDialog.Builder adb = new AlertDialog.Builder(context);
                adb.setMessage(context.getString(R.string.vols_esborrar_la_instalacio));
                adb.setPositiveButton(context.getString(R.string.si), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The path uses the signed-in user's email at the time of the click, not
                        // the adapter's currentEmail field.
                        String currentEmail = FirebaseAuth.getInstance().getCurrentUser().getEmail();

                        FirebaseFirestore db = FirebaseFirestore.getInstance();

                        CShowProgress pd = CShowProgress.getInstance();

                        // The progress indicator stays up until one of the two listeners below
                        // hides it.
                        pd.showProgress(context, context.getString(R.string.deleting));

                        // The name is captured now so the success callback can find the row by
                        // name rather than by a position that may have shifted.
                        String nom = textViewNom.getText().toString();
                        db.collection("configuracions").document(currentEmail).collection("equips")
                                .document(nom)
                                .delete()
                                .addOnSuccessListener(aVoid -> {
                                    Log.d(TAG, "DocumentSnapshot successfully deleted!");
                                    // The row is found by the deleted name when the delete
                                    // succeeds, as rows may have moved since the tap.
                                    int position = arrayNoms.indexOf(nom);
                                    if (position >= 0) {
                                        arrayNoms.remove(position);
                                        notifyItemRemoved(position);
                                        // Rebinds the rows after the removed one so their
                                        // positions and contents stay current.
                                        notifyItemRangeChanged(position, arrayNoms.size());
                                    }

                                    pd.hideProgress();

                                })
                                .addOnFailureListener(e -> {
                                    Log.w(TAG, "Error deleting document", e);
                                    // On failure the row is kept, since the document may still
                                    // exist.
                                    pd.hideProgress();
                                });

                    }
                });
                adb.setNegativeButton(context.getString(R.string.no), (dialog, which) -> {
                });
                AlertDialog ad = adb.create();
                ad.show();

            });

            imageButtonShare.setOnClickListener(v -> {
                // A null active network and a network that is not connected are both treated as
                // offline.
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); //Revisam si hi ha connexió a internet
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    if (activeNetwork.isConnected()) {
                        // The adapter position picks the name here, so a tap during a removal
                        // animation reads whichever name now sits at that index.
                        String file_name = arrayNoms.get(getAdapterPosition())+".txt";
                        new EncriptacioRSA(context).sendCryptedText(file_name, currentEmail);
                    }else{
                        showNoConnection();
                    }

                } else {
                    showNoConnection(); //Surt un missatge que no tens connexió
                }

            });

        }



    }

    //Funció que obra el FragAdminViewpager
    private void openFragment(){
        //flags
        UtilsNfcDataHolder.setIsWritingPossibleData(false);
        // Marks the data as tag content and clears the first-time, reading and writing states
        // before the admin screen opens.
        UtilsNfcDataHolder.setIsTag(true);
        UtilsNfcDataHolder.setIsFirstTime(false);
        UtilsNfcDataHolder.setIsReading(false);
        UtilsNfcDataHolder.setIsWriting(false);

        // The first byte of block 0 selects the device type: 0x00 POWER, 0x01 POWER_VAR, 0x02
        // DUAL2H, and as signed bytes -128 (0x80) POWER_FRX and -127 (0x81) POWER_VAR_FRX; any
        // other value gives "UKNOWN".
        if(UtilsNfcDataHolder.getBlock(0)[0] == 0x00){
            UtilsNfcDataHolder.setEquip(UtilsNfcDataHolder.POWER);
        }else if(UtilsNfcDataHolder.getBlock(0)[0] == 0x01){
            UtilsNfcDataHolder.setEquip(UtilsNfcDataHolder.POWER_VAR);
        }else if(UtilsNfcDataHolder.getBlock(0)[0] == 0x02){
            UtilsNfcDataHolder.setEquip(UtilsNfcDataHolder.DUAL2H);
        }else if(UtilsNfcDataHolder.getBlock(0)[0] == -128){
            UtilsNfcDataHolder.setEquip(UtilsNfcDataHolder.POWER_FRX);
        }else if(UtilsNfcDataHolder.getBlock(0)[0] == -127){
            UtilsNfcDataHolder.setEquip(UtilsNfcDataHolder.POWER_VAR_FRX);
        }else{
            UtilsNfcDataHolder.setEquip("UKNOWN");
        }

        ((ActivityMain) context).openFragment(new FragmentAdminViewPager());
    }

    //Per obtenir la carpeta interna del sistema Android privada per l'app
    // (en Context.MODE_PRIVATE) amb FirebaseUser
    private File getMyFile() {

        // Returns the app-private directory named after the signed-in user's email, which getDir
        // creates if it does not exist; returns null when no user is signed in.
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if(currentUser != null){//Per evitar excepcions
            String email = currentUser.getEmail();
            ContextWrapper cw = new ContextWrapper(context);
            return cw.getDir(email, Context.MODE_PRIVATE);
        }else{
            return null;
        }

    }

}
