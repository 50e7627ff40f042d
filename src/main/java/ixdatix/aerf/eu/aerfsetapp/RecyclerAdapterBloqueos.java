/*
 * Binds a list of lock-setting rows to two row kinds: position 4 shows a counter whose number
 * comes from UtilsNfcDataHolder, and every other position shows a spinner filled from a
 * string-array resource with its selected index taken from arrayDataBloqueos. The parallel lists
 * passed to the constructor are read by adapter position. When a spinner selection fires, its
 * listener restores or marks the row colour, stores the new index back into arrayDataBloqueos and
 * forwards it to NfcCommands as a nibble update for rows 0 to 3. A single userTouch flag, set by
 * any spinner's touch listener, tells user changes apart from selections applied during binding.
 */
package ixdatix.aerf.eu.aerfsetapp;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class RecyclerAdapterBloqueos extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "TEST - RecycAdpBloqueos";
    /**
     * Parallel lists indexed by adapter position; arrayStringsSpinner holds string-array resource
     * IDs, arrayDataBloqueos the selected index of each row and arrayMoreInfoBloqueos string
     * resource IDs for the info dialog.
     */
    private ArrayList<String> arrayParametres, arrayDescripcio;
    private ArrayList<Integer> arrayStringsSpinner;
    private ArrayList<Integer> arrayDataBloqueos, arrayMoreInfoBloqueos;
    /**
     * Shared by all holders, so a touch on one spinner sets it for every row until a selection
     * handler clears it.
     */
    private boolean userTouch = false;
    private Context context;
    private NfcCommands nfcCommands;
    /**
     * Only TYPE_SPINNER and TYPE_CONTADOR are returned by getItemViewType.
     */
    private static final int TYPE_SPINNER = 0;
    private static final int TYPE_CONTADOR = 2;
    private static final int TYPE_SLIDER = 1;

    RecyclerAdapterBloqueos(Context context, ArrayList<String> param, ArrayList<String> desc,
                            ArrayList<Integer> stringsSpinner, ArrayList<Integer> dataBloqueos,
                            ArrayList<Integer> moreInfoBloqueos) {

        this.context = context;
        // The caller's lists are stored by reference, so index changes written by the spinner
        // listener show up in the caller's arrayDataBloqueos list.
        arrayParametres = param;
        arrayDescripcio = desc;
        arrayStringsSpinner = stringsSpinner;
        arrayDataBloqueos = dataBloqueos;
        arrayMoreInfoBloqueos = moreInfoBloqueos;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Replaced on each holder creation; setDataToHolderData always uses whichever instance was
        // created last.
        nfcCommands = new NfcCommands();
        Log.d(TAG, "onCreateViewHolder()");

        // The view type comes from getItemViewType, so position 4 inflates item_contador and any
        // other position inflates item_spinner.
        if (viewType == TYPE_SPINNER) {
            // Set the view to the layout resource
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_spinner, parent, false);
            // Return a new holder instance
            return new ViewHolderSpinner(itemView);

        } else if (viewType == TYPE_CONTADOR) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contador, parent, false);

            // Return a new holder instance
            return new ViewHolderContador(itemView);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof ViewHolderSpinner) {

            final ViewHolderSpinner holderSpinner = (ViewHolderSpinner) holder;

            // Objectes a modificar-los en la seva respectiva posició (position)
            final String parametre = arrayParametres.get(position);
            final String descripcio = arrayDescripcio.get(position);
            final int stringsSpinner = arrayStringsSpinner.get(position);
            final int dataSpinner = arrayDataBloqueos.get(position);

            // Emmplenar els valors als respectius propietats de cada element de cada posició

            holderSpinner.textViewParametres.setText(parametre);
            holderSpinner.textViewDescripcio.setText(descripcio);

            // Rebuilt on every bind because a recycled holder may now show a row with a different
            // string array.
            holderSpinner.adaptadorSpinner = ArrayAdapter.createFromResource(context, stringsSpinner, android.R.layout.simple_spinner_item);

            holderSpinner.adaptadorSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            holderSpinner.spinner.setPrompt(descripcio);
            holderSpinner.spinner.setAdapter(holderSpinner.adaptadorSpinner);
            // Applies the stored index, so the listener later sees a position equal to
            // arrayDataBloqueos for this row and does not mark the row as changed.
            holderSpinner.spinner.setSelection(dataSpinner);

        } else if (holder instanceof ViewHolderContador) {

            final ViewHolderContador holderContador = (ViewHolderContador) holder;

            final String parametreContador = arrayParametres.get(position);
            final String descripcioContador = arrayDescripcio.get(position);

            holderContador.textViewParametreContador.setText(parametreContador);
            holderContador.textViewDescripcioContador.setText(descripcioContador);

            // The counter row shows this holder value instead of any entry from arrayDataBloqueos.
            holderContador.textViewDescripcioContadorNumber.setText(UtilsNfcDataHolder.getStringPasswordI6());
        }

        Log.d(TAG, "onBindViewHolder()");
    }

    @Override
    public int getItemCount() {
        // The description list sets the count, so the other lists need at least as many entries or
        // get(position) throws IndexOutOfBoundsException.
        return arrayDescripcio.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Example: position 3 returns TYPE_SPINNER and position 4 returns TYPE_CONTADOR.
        if (position == 4)
            return TYPE_CONTADOR;
        else
            return TYPE_SPINNER;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////// ViewHolder Contador ////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////


    private class ViewHolderContador extends RecyclerView.ViewHolder {

        private final TextView textViewParametreContador;
        private final TextView textViewDescripcioContador;
        private final TextView textViewDescripcioContadorNumber;
        private final ImageButton imageButtonMoreInfoContador;

        private ViewHolderContador(View v) {
            super(v);

            textViewParametreContador = v.findViewById(R.id.textViewParametreContador);
            textViewDescripcioContador = v.findViewById(R.id.textViewDescripcioContador);
            textViewDescripcioContadorNumber = v.findViewById(R.id.textViewContadorNumber);
            imageButtonMoreInfoContador = v.findViewById(R.id.imageButtonMoreInfoContador);

            // For one client value the info icon is swapped for an alternative drawable.
            if (Utils.getCurrentClient() == Utils.FERROFLEX)
                imageButtonMoreInfoContador.setImageResource(R.drawable.ic_action_more_info_frx);

            imageButtonMoreInfoContador.setOnClickListener(v1 -> {

                // getLayoutPosition is read at click time, so the dialog text matches the row
                // currently shown by this recycled holder.
                Utils.alertDialogMoreInfo(context, context.getString(
                        arrayMoreInfoBloqueos.get(getLayoutPosition())));
            });
            Log.i(TAG, "ViewHolderContador");
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////// ViewHolder Spinner /////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////


    private class ViewHolderSpinner extends RecyclerView.ViewHolder {

        private final Spinner spinner;
        private ArrayAdapter<CharSequence> adaptadorSpinner;
        private final TextView textViewParametres;
        private final TextView textViewDescripcio;
        private final ImageButton imageButtonMoreInfoSpinner;
        private ConstraintLayout constraintLayout;

        private ViewHolderSpinner(final View itemView) {
            super(itemView);

            spinner = itemView.findViewById(R.id.spinner);
            textViewParametres = itemView.findViewById(R.id.textViewParametreSpinner);
            textViewDescripcio = itemView.findViewById(R.id.textViewDescripcioSpinner);
            imageButtonMoreInfoSpinner = itemView.findViewById(R.id.imageButtonMoreInfoSpinner);
            constraintLayout = itemView.findViewById(R.id.spinnerLayout1);

            if (Utils.getCurrentClient() == Utils.FERROFLEX)
                imageButtonMoreInfoSpinner.setImageResource(R.drawable.ic_action_more_info_frx);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, final int position,
                                           long id) {

                    // A recycled view keeps the last row's background, so it is first reapplied
                    // from the saved coloured flag for this row, or reset to the default look.
                    if (UtilsNfcDataHolder.getBloqueosIsSpinnerColored(getLayoutPosition())) {
                        userTouch = false;
                        Utils.changeBackgroundItem(context, constraintLayout, itemView);
                    } else {
                        itemView.setBackgroundColor(context.getResources().getColor(R.color.backgroud));
                        constraintLayout.setBackground(context.getResources().getDrawable(R.drawable.rounded_layout_parametres));
                    }

                    // Pintar el fons del contingut quan l'usuari l'ha tocat (userTouch) i ha canviat el valor
                    if (userTouch && position != arrayDataBloqueos.get(getLayoutPosition())) {
                        // Reached only after a touch that changed the value; for example, stored
                        // index 1 and a user pick of 2 colours the row and saves that, while
                        // re-picking 1 does not.
                        userTouch = false;
                        Utils.changeBackgroundItem(context, constraintLayout, itemView);

                        // Guardar que aquest spinner s'ha de pintar
                        UtilsNfcDataHolder.setBloqueosIsSpinnerColored(true, getLayoutPosition());
                    }

                    // userTouch is still true only when a touch left the value unchanged on an
                    // uncoloured row; every other selection raises this flag for the update below.
                    if (!userTouch) {
                        UtilsNfcDataHolder.setIsWritingPossibleData(true);
                    }

                    // Stored before the NFC update so the list and the spinner agree, and so a
                    // later bind restores this index.
                    arrayDataBloqueos.set(getLayoutPosition(), position);

                    setDataToHolderData(position, getLayoutPosition());

                    // Cleared unconditionally, so the flag is raised only while
                    // setDataToHolderData runs.
                    UtilsNfcDataHolder.setIsWritingPossibleData(false);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Returning false leaves the event to the spinner, so its dropdown still opens while
            // the touch is recorded.
            spinner.setOnTouchListener((v, event) -> {
                userTouch = true;
                return false;
            });
            Log.d(TAG, "ViewHolder");

            imageButtonMoreInfoSpinner.setOnClickListener(v -> {
                Utils.alertDialogMoreInfo(context, context.getString(arrayMoreInfoBloqueos.get(getLayoutPosition())));
            });
        }

        /**
         * position is the chosen spinner index and localPosition the row; rows 0 and 1 write the
         * high and low nibble with (22, 2), rows 2 and 3 do the same with (22, 3), and other rows
         * write nothing. Example: row 1 with index 5 calls updateLowNibbleBlocks(5, 22, 2).
         */
        private void setDataToHolderData(int position, final int localPosition) {

            switch (localPosition) {

                case 0:
                    nfcCommands.updateHighNibbleBlocks(position, 22, 2);
                    break;

                case 1:
                    nfcCommands.updateLowNibbleBlocks(position, 22, 2);
                    break;

                case 2:
                    nfcCommands.updateHighNibbleBlocks(position, 22, 3);
                    break;

                case 3:
                    nfcCommands.updateLowNibbleBlocks(position, 22, 3);
                    break;
            }
        }
    }

}
