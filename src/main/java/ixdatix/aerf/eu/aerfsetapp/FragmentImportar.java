/*
 * Lists the signed-in user's saved configurations for import. On every resume it finds the swipe
 * layout and list through the activity, builds fresh name and selection lists, and hands those
 * same list objects to a new RecyclerAdapterImportar, so filling them later and calling
 * notifyDataSetChanged updates the screen. initArrays writes two default configuration files from
 * raw resources into a private directory named after the email, then reads the document ids in
 * configuracions/<email>/equips. On success the list shows the two default entries first, then
 * each id, every one unselected; swipe-to-refresh empties both lists and runs initArrays again.
 */
package ixdatix.aerf.eu.aerfsetapp;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class FragmentImportar extends Fragment {
    private static final String TAG="TEST - FragmentImportar";
    Context context;
    CShowProgress progressBar;
    /**
     * Parallel to arrayIsSelected: item i's name and its selection flag sit at the same index, and
     * the adapter receives these same list objects.
     */
    private ArrayList<String> arrayNoms; //llista d arxius fitxers aerf
    private ArrayList<Boolean> arrayIsSelected; //llista de les posicions seleccionades
    private FirebaseAuth mAuth;
    File configDir;
    SwipeRefreshLayout swipeLayout;
    private FirebaseUser user;
    private String currentEmail;

    private RecyclerView recyclerViewsImportar;
    private RecyclerAdapterImportar recyclerAdapterImportar;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context=getContext();
        progressBar=CShowProgress.getInstance();
        View view=inflater.inflate(R.layout.fragment_importar,container,false);
        container.removeAllViews();//y anadimos una vista sin child

        ((ActivityMain) getActivity()).getSupportActionBar().setTitle(getString(R.string.importar_dades));


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Found through the activity rather than the inflated view, so these views must be in the
        // activity's hierarchy by the time onResume runs.
        swipeLayout = getActivity().findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(R.color.colorAccent);
        arrayIsSelected=new ArrayList<>();
        arrayNoms=new ArrayList<>();
        mAuth = FirebaseAuth.getInstance();
        user = mAuth.getCurrentUser();
        // With no user signed in there is no email, and initArrays returns at once.
        currentEmail = user == null ? null : user.getEmail();

        initArrays();
        recyclerViewsImportar=getActivity().findViewById(R.id.recyclerViewImportar);
        recyclerViewsImportar.setHasFixedSize(true);
        recyclerAdapterImportar=new RecyclerAdapterImportar(context,arrayNoms,arrayIsSelected,currentEmail);
        recyclerViewsImportar.setAdapter(recyclerAdapterImportar);
        recyclerViewsImportar.setLayoutManager(new LinearLayoutManager(context));
        // The same list is set up again on every resume, and needs one divider only.
        if (recyclerViewsImportar.getItemDecorationCount() == 0) recyclerViewsImportar.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        recyclerViewsImportar.setItemAnimator(new DefaultItemAnimator());


        swipeLayout.setOnRefreshListener(() -> {
            // Both lists are emptied and the adapter told before the reload, so no stale rows
            // remain; the swipe spinner stops at once while the progress dialog covers the query.
            arrayIsSelected.clear();
            arrayNoms.clear();
            recyclerAdapterImportar.notifyDataSetChanged();
            swipeLayout.setRefreshing(false);
            initArrays();
        });
    }
    public void initArrays(){
        // With no user there is no email for the directory or the Firestore path, so nothing is
        // loaded and the list stays empty.
        if (user == null) return;
        ContextWrapper cw = new ContextWrapper(context);
        configDir = cw.getDir(currentEmail, Context.MODE_PRIVATE);

        afegirConfigDefault(configDir,currentEmail);
        if(context.getFilesDir().list().length<0) return;

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        CollectionReference equipsRef = db.collection("configuracions").document(currentEmail).collection("equips");
        progressBar.showProgress(context,context.getString(R.string.loading));

        equipsRef.get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // These names match the files afegirConfigDefault writes: "POWER" gives the file
                // "POWER DEFAULT.txt", listed here as "POWER DEFAULT".
                arrayNoms.add("POWER DEFAULT");
                arrayNoms.add("POWER VAR DEFAULT");
                arrayIsSelected.add(false);
                arrayIsSelected.add(false);
                for (QueryDocumentSnapshot document : task.getResult()) {
                    Log.d(TAG, document.getId() + " => " + document.getData());
                    arrayNoms.add(document.getId());
                    arrayIsSelected.add(false);

                }
                recyclerAdapterImportar.notifyDataSetChanged();
                progressBar.hideProgress();

            } else {
                Log.d(TAG, "Error getting documents: ", task.getException());
                progressBar.hideProgress();
                // On failure both lists stay empty and the error text is shown.
                Toast.makeText(context, task.getException().getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * For each of the two names, paired by index with a raw resource, writes <name> DEFAULT.txt
     * into dir, replacing any earlier copy because FileOutputStream truncates by default. Only the
     * first line of the resource is written. An exception for one file is logged and the next file
     * is still tried.
     */
    public void afegirConfigDefault( File dir, String email){
        //copia les configuracions per defecte des de raw al directori de l usuari
        String[] nomsEquip={"POWER","POWER VAR"};
        int[] arxiu={R.raw.power,R.raw.power_var};
        for(int i=0;i<nomsEquip.length;i++){
            try {
                File file=new File(dir,nomsEquip[i]+" DEFAULT.txt");
                FileOutputStream fos = new FileOutputStream(file);
                InputStream fraw =getResources().openRawResource(arxiu[i]);
                String s=new BufferedReader(new InputStreamReader(fraw)).readLine();//obte el contingut del raw
                fraw.close();
                // An empty resource makes readLine return null; the exception from getBytes is
                // caught below and only logged.
                fos.write(s.getBytes());
                fos.close();

            }catch (Exception e){
                Log.e("Ficheros", "Error al leer fichero desde recurso raw");
            }

        }
        if(email!=null) {
            ContextWrapper cw = new ContextWrapper(context);
            cw.getDir(email, Context.MODE_PRIVATE);
        }



    }


}
