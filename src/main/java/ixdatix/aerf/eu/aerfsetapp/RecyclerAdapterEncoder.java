/*
 * Shows encoder parameter rows as spinners built from parallel lists, and writes each selection
 * into an NFC block nibble through NfcCommands. Whether a row is shown depends on the value of row
 * 0 and on the equipment model in UtilsNfcDataHolder. Hidden rows are bound to an empty
 * placeholder layout, and a new value in row 0 rebinds the other rows so their visibility is
 * recomputed. A touch listener sets the adapter-wide userTouch flag before the selection callback,
 * which then highlights the row and records it in UtilsNfcDataHolder as changed.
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

public class RecyclerAdapterEncoder extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "TEST - RecycAdpEncoder";
    private Context context;
    private ArrayList<String> arrayParametres;
    private ArrayList<String> arrayDescripcio;
    private ArrayList<Integer> arrayStringsSpinner;
    private ArrayList<Integer> arrayDataEncoder;
    private ArrayList<Integer> arrayMoreInfoEncoder;
    /**
     * One flag shared by every row. A spinner touch sets it, and a selection callback clears it
     * once the row is highlighted.
     */
    private boolean userTouch = false;
    private boolean isInvisible = false;
    /**
     * These are the view types returned by getItemViewType and checked in onCreateViewHolder.
     */
    private static final int  ITEM_NO_VISIBLE = 0;
    private static final int ITEM_VISIBLE = 1;

    private NfcCommands nfcCommands;

    RecyclerAdapterEncoder(Context context, ArrayList<String> parametres, ArrayList<String> descripcio,
                           ArrayList<Integer> stringsSpinner, ArrayList<Integer> data, ArrayList<Integer> infoEncoder) {
        this.context = context;
        this.arrayParametres = parametres;
        this.arrayDescripcio = descripcio;
        this.arrayStringsSpinner = stringsSpinner;
        this.arrayDataEncoder = data;
        this.arrayMoreInfoEncoder = infoEncoder;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A new instance is made per holder. The spinner holders write through whichever instance
        // is current.
        nfcCommands = new NfcCommands();
        Log.i(TAG, "onCreateViewHolder()");
        if (viewType == ITEM_VISIBLE) {
            // Visible rows use the spinner layout, and hidden rows use the item_no_visible layout.
            View view= LayoutInflater.from(context).inflate(R.layout.item_spinner, parent, false);
            return new ViewHolder(view);
        } else if (viewType == ITEM_NO_VISIBLE) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_no_visible, parent, false);
            return new NothingViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Placeholder holders have no views to fill, so binding them does nothing.
        if (holder instanceof ViewHolder) {
            ViewHolder holderSpinner = (ViewHolder) holder;
            String parametres = arrayParametres.get(position);
            String descripcio = arrayDescripcio.get(position);
            int stringsSpinner = arrayStringsSpinner.get(position);
            int dataEncoder = arrayDataEncoder.get(position);
            holderSpinner.textViewParametre.setText(parametres);
            holderSpinner.textViewDescripcio.setText(descripcio);
            holderSpinner.adaptadorSpinner = ArrayAdapter.createFromResource(context, stringsSpinner, android.R.layout.simple_spinner_item);
            holderSpinner.adaptadorSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            holderSpinner.spinner.setPrompt(descripcio);
            holderSpinner.spinner.setAdapter(holderSpinner.adaptadorSpinner);
            // Selecting the stored index fires onItemSelected without a touch, which re-stores and
            // rewrites the same value.
            holderSpinner.spinner.setSelection(dataEncoder);
        }
        Log.i(TAG, "onBindViewHolder()");
    }

    @Override
    public int getItemCount() {
        return arrayDescripcio.size();
    }

    /**
     * This holder stands in for rows that getItemViewType hides.
     */
    private class NothingViewHolder extends RecyclerView.ViewHolder {

        private NothingViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        private final Spinner spinner;
        private final TextView textViewDescripcio;
        private final TextView textViewParametre;
        private final ImageButton imageButtonMoreInfoSpinner;
        private ArrayAdapter<CharSequence> adaptadorSpinner;
        private ConstraintLayout constraintLayout;

        private ViewHolder(@NonNull View itemView) {
            super(itemView);
            spinner = itemView.findViewById(R.id.spinner);
            textViewDescripcio = itemView.findViewById(R.id.textViewDescripcioSpinner);
            textViewParametre = itemView.findViewById(R.id.textViewParametreSpinner);
            imageButtonMoreInfoSpinner = itemView.findViewById(R.id.imageButtonMoreInfoSpinner);
            constraintLayout = itemView.findViewById(R.id.spinnerLayout1);

            if (Utils.getCurrentClient() == Utils.FERROFLEX)
                imageButtonMoreInfoSpinner.setImageResource(R.drawable.ic_action_more_info_frx);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // An untouched selection, such as the one from binding, raises the writing
                    // flag. The flag is lowered again at the end of the callback.
                    if (!userTouch) UtilsNfcDataHolder.setIsWritingPossibleData(true);
                    // Only an untouched selection restores the highlight of a row already recorded
                    // as changed. A touched selection first resets the row to the default
                    // background, and the next check re-highlights it if the value differs.
                    if (!userTouch && UtilsNfcDataHolder.getEncoderIsSpinnerColored(getLayoutPosition())) {
                        userTouch = false;
                        Utils.changeBackgroundItem(context, constraintLayout, itemView);
                    } else {
                        itemView.setBackgroundColor(context.getResources().getColor(R.color.backgroud));
                        constraintLayout.setBackground(context.getResources().getDrawable(R.drawable.rounded_layout_parametres));
                    }
                    // For example, stored 0 and picked 1 highlights the row and records it.
                    // Picking the stored value again leaves the row plain.
                    if (userTouch && position != arrayDataEncoder.get(getLayoutPosition())) {
                        userTouch = false;
                        Utils.changeBackgroundItem(context, constraintLayout, itemView);
                        UtilsNfcDataHolder.setEncoderIsSpinnerColored(true, getLayoutPosition());
                    }
                    // The other rows are hidden or shown by arrayDataEncoder[0], so a new value in
                    // row 0 rebinds them.
                    if (getLayoutPosition() == 0 && position != arrayDataEncoder.get(0)) notifyItemRangeChanged(1, getItemCount() - 1);
                    // The value is stored only after the row-0 comparison above, because that
                    // comparison needs the old value.
                    arrayDataEncoder.set(getLayoutPosition(), position);
                    setDataToHolderData(position, getLayoutPosition());
                    UtilsNfcDataHolder.setIsWritingPossibleData(false);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            spinner.setOnTouchListener((view, motionEvent) -> {
                userTouch = true;
                return false;
            });

            Log.i(TAG, "ViewHolder");
            imageButtonMoreInfoSpinner.setOnClickListener(v ->
                    Utils.alertDialogMoreInfo(context, context.getString(arrayMoreInfoEncoder.get(getLayoutPosition()))));
        }
        /**
         * On any equipment other than DUAL2H, the row whose parameter text equals the
         * E5_INHIBICION string writes block 15, byte 0, high nibble, whatever its position. Other
         * rows map by position, and positions above 5 write nothing.
         */
        private void setDataToHolderData(int value, int holderItemPos) {
            // E5 of POWER and POWER VAR is read from block 15, byte 0, bits 4-7
            if (!UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.DUAL2H) && arrayParametres.get(holderItemPos).equals(context.getString(R.string.E5_INHIBICION))) {
                nfcCommands.updateHighNibbleBlocks(value, 15, 0);
                return;
            }
            switch (holderItemPos) {
                case 0:  // Blocks 13, nibbles alts bits 4-7
                    nfcCommands.updateHighNibbleBlocks(value, 13, 3);
                    break;
                case 1: // Blocks 13, bits 0-3
                    nfcCommands.updateLowNibbleBlocks(value, 13, 3);
                    break;
                case 2: // Blocks 14, byte 0, bits 4-7
                    nfcCommands.updateHighNibbleBlocks(value, 14, 0);
                    break;
                case 3:  // Blocks 15, byte 0, bits 0-3
                    nfcCommands.updateLowNibbleBlocks(value, 15, 0);
                    break;
                case 4: // Blocks 15, byte 1, bits 4-7
                    nfcCommands.updateHighNibbleBlocks(value, 15, 1);
                    break;
                case 5: // Blocks 15, byte 1, bits 0-3
                    nfcCommands.updateLowNibbleBlocks(value, 15, 1);
                    break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
       // Positions 0 and 2 are always shown; the rest only when the first value is set or the equipment is a POWER FRX model
       if (position == 0 || position == 2 || arrayDataEncoder.get(0)!=0
               || UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_FRX)
               || UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_VAR_FRX)) {
            return ITEM_VISIBLE;
        } else {
            return ITEM_NO_VISIBLE;
        }
    }


}
