/*
 * Shows a list of error rows, each pairing a parameter string with a description string taken from
 * two parallel lists at the same index. The RecyclerView gets the row count from getItemCount,
 * builds holders from item_error in onCreateViewHolder, and onBindViewHolder copies the pair at
 * each position into the holder's two text views.
 */
package ixdatix.aerf.eu.aerfsetapp;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class RecyclerAdapterErrors extends RecyclerView.Adapter<RecyclerAdapterErrors.ViewHolder> {

    private final static String TAG = "TEST - RecycAdpErrors";
    private NfcCommands nfcCommands;
    private Context context;
    private ArrayList<String> arrayParametres;
    private ArrayList<String> arrayDescripcio;


    /**
     * Only the list references are stored, so later changes by the caller reach the rows once the
     * adapter is told to refresh.
     */
    public RecyclerAdapterErrors(Context context, ArrayList<String> parametres, ArrayList<String> descripcio) {
        this.context=context;
        this.arrayParametres=parametres;
        this.arrayDescripcio=descripcio;
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView textViewDescripcio;
        private final TextView textViewParametre;

        public ViewHolder(View itemView) {
            super(itemView);
            textViewDescripcio = itemView.findViewById(R.id.textViewDescripcioError);
            textViewParametre = itemView.findViewById(R.id.textViewParametreError);
            Log.i(TAG,"ViewHolder");
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_error, parent, false);
        ViewHolder mViewHolder = new ViewHolder(view);
        Log.i(TAG,"onCreateViewHolder()");
        return mViewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // The row count comes from descripcio, so parametres must be at least as long as
        // descripcio or this get() throws IndexOutOfBoundsException.
        String parametre = arrayParametres.get(position);
        String descripcio = arrayDescripcio.get(position);

        holder.textViewParametre.setText(parametre);
        holder.textViewDescripcio.setText(descripcio);
        Log.i(TAG,"onBindViewHolder()");

    }

    @Override
    public int getItemCount() {

        return arrayDescripcio.size();
    }
}
