/*
 * Lists function settings as spinner rows and turns each spinner choice into an update of tag data
 * blocks. Each row index selects, from parallel lists, its name, its description, the string-array
 * resource holding its choices, its current index and its more-info string. getItemViewType hides
 * some rows depending on block 8 and on the third row's value, and onCreateViewHolder inflates
 * either a spinner row or an empty item_no_visible row to match. When a selection fires, the
 * holder's listener colours a row the user changed, stores the new index, and passes it to
 * setDataToHolderDataDual or setDataToHolderDataPower, which map the row to a block number and a
 * position on nfcCommands or UtilsNfcDataHolder.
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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class RecyclerAdapterFuncions extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "TEST - RecycAdpFuncions";
    private static final int ITEM_NO_VISIBLE = 0;
    private static final int ITEM_VISIBLE = 1;

    /**
     * Replaced on every onCreateViewHolder call; listeners read this field when they fire, so
     * every row writes through the most recently created instance.
     */
    private NfcCommands nfcCommands;
    /**
     * Shared by all rows: any spinner touch sets it, and onItemSelected clears it once a changed
     * row is coloured, so selections not preceded by a touch, such as the one set while binding,
     * are not marked as user edits.
     */
    private boolean userTouch = false;
    private Context context;

    private ArrayList<String> arrayParametresFuncions;
    private ArrayList<String> arrayDescripcioFuncions;
    private ArrayList<Integer> arrayStringsSpinner;
    /**
     * Current selected index per row; getItemViewType reads entry 2 and the spinner listener
     * overwrites entries as the user picks values.
     */
    private ArrayList<Integer> arrayDataFuncions;
    private ArrayList<Integer> arrayStringsMoreInfoFuncions;

    /**
     * Every list must cover all rows of parametresfuncions, and dataFuncions needs at least three
     * entries because getItemViewType always reads index 2.
     */
    RecyclerAdapterFuncions(Context context, ArrayList<String> parametresfuncions, ArrayList<String> descripcioFuncions, ArrayList<Integer> stringsSpinnerFuncions, ArrayList<Integer> dataFuncions, ArrayList<Integer> stringsMoreInfo) {
        this.context=context;
        this.arrayParametresFuncions=parametresfuncions;
        this.arrayDescripcioFuncions=descripcioFuncions;
        this.arrayStringsSpinner = stringsSpinnerFuncions;
        this.arrayDataFuncions = dataFuncions;
        this.arrayStringsMoreInfoFuncions=stringsMoreInfo;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        nfcCommands = new NfcCommands();
        Log.i(TAG, "onCreateViewHolder()");
        if (viewType == ITEM_VISIBLE) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_spinner, parent, false);
            return new ViewHolder(view);

        } else if (viewType == ITEM_NO_VISIBLE) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_no_visible, parent, false);
            return new NothingViewHolder(view);
        }
        // Not reached with the types getItemViewType returns, since it only yields ITEM_VISIBLE or
        // ITEM_NO_VISIBLE.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Hidden rows use NothingViewHolder and get no data bound.
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            String parametre = arrayParametresFuncions.get(position);
            String descripcio = arrayDescripcioFuncions.get(position);
            int stringsSpinner = arrayStringsSpinner.get(position);
            int dada = arrayDataFuncions.get(position);

            viewHolder.textViewParametresFuncions.setText(parametre);
            viewHolder.textViewDescripcioFuncions.setText(descripcio);
            // stringsSpinner is a string-array resource id, and its entries become this row's
            // choices.
            viewHolder.adaptadorSpinnerFuncions = ArrayAdapter.createFromResource(context, stringsSpinner, android.R.layout.simple_spinner_item);
            viewHolder.adaptadorSpinnerFuncions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            viewHolder.spinner.setPrompt(descripcio);
            viewHolder.spinner.setAdapter(viewHolder.adaptadorSpinnerFuncions);
            // The listener is already attached in the holder constructor, so if this selection
            // reaches onItemSelected, userTouch is still false at that point and the touch-based
            // colouring is skipped.
            viewHolder.spinner.setSelection(dada);
        }
        Log.i(TAG,"onBindViewHolder()");

    }

    @Override
    public int getItemViewType(int position) {

        // Combines the first two bytes of block 8, e.g. bytes 1 and 30 give 1*60+30 = 90; only a
        // total of 0 hides b1-b4.
        int totalAJT = UtilsNfcDataHolder.getBlock(8)[0] * 60 + UtilsNfcDataHolder.getBlock(8)[1];
        String parametre = arrayParametresFuncions.get(position);

        // Items are hidden depending on block 8 and on the value of the third function
        if (parametre.equals(context.getString(R.string.b1)) && totalAJT == 0 ||
                parametre.equals(context.getString(R.string.b2)) && totalAJT == 0 ||
                parametre.equals(context.getString(R.string.b3)) && totalAJT == 0 ||
                parametre.equals(context.getString(R.string.b4)) && totalAJT == 0 ||
                parametre.equals(context.getString(R.string.A4)) && (arrayDataFuncions.get(2) == 1 || arrayDataFuncions.get(2) == 3) ||
                parametre.equals(context.getString(R.string.A5)) && arrayDataFuncions.get(2) == 3 ||
                parametre.equals(context.getString(R.string.A6)) && arrayDataFuncions.get(2) != 0 ||
                parametre.equals(context.getString(R.string.A7)) && arrayDataFuncions.get(2) == 3) {
            // Worked cases for the third row's value: 0 hides none of A4-A7, 1 hides A4 and A6, 2
            // hides only A6, and 3 hides A4, A5, A6 and A7.
            return ITEM_NO_VISIBLE;
        } else {
            return ITEM_VISIBLE;
        }
    }

    @Override
    public int getItemCount() {
        return arrayParametresFuncions.size();
    }

    /**
     * Holder for hidden rows; keeping them as real positions lets the layout position still index
     * every parallel list.
     */
    private class NothingViewHolder extends RecyclerView.ViewHolder {
        private NothingViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        private final Spinner spinner;
        private final TextView textViewParametresFuncions;
        private final TextView textViewDescripcioFuncions;
        private ArrayAdapter<CharSequence> adaptadorSpinnerFuncions;
        private final ImageButton imageButtonMoreInfoSpinner;
        private ConstraintLayout constraintLayout;

        private ViewHolder(final View itemView) {
            super(itemView);

            spinner = itemView.findViewById(R.id.spinner);
            textViewDescripcioFuncions = itemView.findViewById(R.id.textViewDescripcioSpinner);
            textViewParametresFuncions = itemView.findViewById(R.id.textViewParametreSpinner);
            imageButtonMoreInfoSpinner = itemView.findViewById(R.id.imageButtonMoreInfoSpinner);
            constraintLayout = itemView.findViewById(R.id.spinnerLayout1);

            // Only the more-info icon depends on the client; the rest of the row is the same for
            // all clients.
            if (Utils.getCurrentClient() == Utils.FERROFLEX) {
                imageButtonMoreInfoSpinner.setImageResource(R.drawable.ic_action_more_info_frx);

            }

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Marks writing as possible for the rest of this callback when the selection
                    // did not follow a touch; the flag is cleared again after the block update.
                    if (userTouch == false) {
                        UtilsNfcDataHolder.setIsWritingPossibleData(true);
                    }

                    // A row already marked as coloured keeps the changed look and clears
                    // userTouch, so the check below cannot mark it a second time; other rows get
                    // the default background and rounded layout back.
                    if (UtilsNfcDataHolder.getFuncionsIsSpinnerColored(getLayoutPosition())) {
                        userTouch = false;
                        Utils.changeBackgroundItem(context, constraintLayout, itemView);
                    } else {
                        itemView.setBackgroundColor(context.getResources().getColor(R.color.backgroud));
                        constraintLayout.setBackground(context.getResources().getDrawable(R.drawable.rounded_layout_parametres));
                    }

                    // Must run before the new index is stored, because it compares the choice with
                    // the previous index to decide whether the user changed the value.
                    if (userTouch && position != arrayDataFuncions.get(getLayoutPosition())) {
                        userTouch = false;
                        Utils.changeBackgroundItem(context, constraintLayout, itemView);
                        UtilsNfcDataHolder.setFuncionsIsSpinnerColored(true, getLayoutPosition());
                    }

                    // The new index is stored before the tag blocks are updated, so later calls to
                    // getItemViewType() see it; a new value of the third function changes which of
                    // A4-A7 show.
                    if (getLayoutPosition() == 2 && position != arrayDataFuncions.get(2)) notifyItemRangeChanged(3, getItemCount() - 3);
                    // getLayoutPosition() is used as the list index, which holds only because
                    // hidden rows still occupy their positions.
                    arrayDataFuncions.set(getLayoutPosition(), position);

                    // DUAL2H equipment uses its own row-to-block map; every other equipment uses
                    // the power map.
                    if (UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.DUAL2H)) {
                        setDataToHolderDataDual(position, getLayoutPosition());
                    }else {
                        // FRX equipment has no A7/A8 rows, so its rows from b1 on sit two places earlier
                        int row = getLayoutPosition();
                        if (UtilsNfcDataHolder.getEquip().endsWith("FRX") && row >= 6) row += 2;
                        // e.g. on FRX equipment, row 6 becomes 8, so it writes the high nibble of
                        // block 12 position 3 instead of block 14 position 3.
                        setDataToHolderDataPower(position, row);
                    }


                    UtilsNfcDataHolder.setIsWritingPossibleData(false);

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Returning false lets the touch still reach the spinner, so it opens normally while
            // userTouch records that the next selection came from the user.
            spinner.setOnTouchListener((v, event) -> {
                userTouch = true;
                return false;
            });

            Log.i(TAG, "ViewHolder");

            // The row index picks a string resource id from arrayStringsMoreInfoFuncions, which is
            // resolved to text for the dialog.
            imageButtonMoreInfoSpinner.setOnClickListener(v -> Utils.alertDialogMoreInfo(context, context.getString(arrayStringsMoreInfoFuncions.get(getLayoutPosition()))));
        }

        /**
         * Maps a power-equipment row to one nibble: rows 0-5 fill block 12 positions 0-2, high
         * then low; rows 8-9 fill block 12 position 3; rows 10-14 fill block 13 positions 0-2,
         * with only the high nibble at position 2; rows 6, 7 and 15 go to block 14. Rows above 15
         * write nothing.
         */
        private void setDataToHolderDataPower(int spinnerPosition, int holderItemPos) {

            switch (holderItemPos) {

                case 0:
                    nfcCommands.updateHighNibbleBlocks(spinnerPosition, 12, 0);
                    break;
                case 1:
                    nfcCommands.updateLowNibbleBlocks(spinnerPosition, 12, 0);
                    break;
                case 2:
                    nfcCommands.updateHighNibbleBlocks(spinnerPosition, 12, 1);
                    break;
                case 3:
                    nfcCommands.updateLowNibbleBlocks(spinnerPosition, 12, 1);
                    break;
                case 4:
                    nfcCommands.updateHighNibbleBlocks(spinnerPosition, 12, 2);
                    break;
                case 5:
                    nfcCommands.updateLowNibbleBlocks(spinnerPosition, 12, 2);
                    break;
                case 6:
                    nfcCommands.updateHighNibbleBlocks(spinnerPosition, 14, 3);
                    break;
                case 7:
                    nfcCommands.updateLowNibbleBlocks(spinnerPosition, 14, 0);
                    break;
                case 8:
                    nfcCommands.updateHighNibbleBlocks(spinnerPosition, 12, 3);
                    break;
                case 9:
                    nfcCommands.updateLowNibbleBlocks(spinnerPosition, 12, 3);
                    break;
                case 10:
                    nfcCommands.updateHighNibbleBlocks(spinnerPosition, 13, 0);
                    break;
                case 11:
                    nfcCommands.updateLowNibbleBlocks(spinnerPosition, 13, 0);
                    break;
                case 12:
                    nfcCommands.updateHighNibbleBlocks(spinnerPosition, 13, 1);
                    break;
                case 13:
                    nfcCommands.updateLowNibbleBlocks(spinnerPosition, 13, 1);
                    break;
                case 14:
                    nfcCommands.updateHighNibbleBlocks(spinnerPosition, 13, 2);
                    break;
                case 15:
                    nfcCommands.updateLowNibbleBlocks(spinnerPosition, 14,3);
                    break;
            }
        }


        /**
         * Matches the power map for rows 0-6 but has no block 14 position 0 row, so rows 7-13
         * equal power rows 8-14 shifted one place earlier. Rows 14-24 then reach block 14 position
         * 3, block 15, block 20 position 3, all four positions of block 21 and block 22; rows
         * above 24 write nothing.
         */
        private void setDataToHolderDataDual(int spinnerPosition, int holderItemPos) {

            switch (holderItemPos) {

                case 0:
                    nfcCommands.updateHighNibbleBlocks(spinnerPosition, 12, 0);
                    break;
                case 1:
                    nfcCommands.updateLowNibbleBlocks(spinnerPosition, 12, 0);
                    break;
                case 2:
                    nfcCommands.updateHighNibbleBlocks(spinnerPosition, 12, 1);
                    break;
                case 3:
                    nfcCommands.updateLowNibbleBlocks(spinnerPosition, 12, 1);
                    break;
                case 4:
                    nfcCommands.updateHighNibbleBlocks(spinnerPosition, 12, 2);
                    break;
                case 5:
                    nfcCommands.updateLowNibbleBlocks(spinnerPosition, 12, 2);
                    break;
                case 6:
                    nfcCommands.updateHighNibbleBlocks(spinnerPosition, 14, 3);
                    break;
                case 7:
                    nfcCommands.updateHighNibbleBlocks(spinnerPosition, 12, 3);
                    break;
                case 8:
                    nfcCommands.updateLowNibbleBlocks(spinnerPosition, 12, 3);
                    break;
                case 9:
                    nfcCommands.updateHighNibbleBlocks(spinnerPosition, 13, 0);
                    break;
                case 10:
                    nfcCommands.updateLowNibbleBlocks(spinnerPosition, 13, 0);
                    break;
                case 11:
                    nfcCommands.updateHighNibbleBlocks(spinnerPosition, 13, 1);
                    break;
                case 12:
                    nfcCommands.updateLowNibbleBlocks(spinnerPosition, 13, 1);
                    break;
                case 13:
                    nfcCommands.updateHighNibbleBlocks(spinnerPosition, 13, 2);
                    break;
                case 14:
                    nfcCommands.updateLowNibbleBlocks(spinnerPosition, 14, 3);
                    break;
                case 15:
                    nfcCommands.updateHighNibbleBlocks(spinnerPosition, 15, 0);
                    break;
                case 16:
                    nfcCommands.updateHighNibbleBlocks(spinnerPosition, 20, 3);
                    break;
                case 17:
                    nfcCommands.updateLowNibbleBlocks(spinnerPosition, 20, 3);
                    break;
                case 18:
                    // Rows 18-21 pass the index through convertValue20To31 and store the result
                    // with setByteToBlock instead of a nibble update, one row per position of
                    // block 21.
                    UtilsNfcDataHolder.setByteToBlock(nfcCommands.convertValue20To31(spinnerPosition), 21, 0);
                    break;
                case 19:
                    UtilsNfcDataHolder.setByteToBlock(nfcCommands.convertValue20To31(spinnerPosition), 21, 1);
                    break;
                case 20:
                    UtilsNfcDataHolder.setByteToBlock(nfcCommands.convertValue20To31(spinnerPosition), 21, 2);
                    break;
                case 21:
                    UtilsNfcDataHolder.setByteToBlock(nfcCommands.convertValue20To31(spinnerPosition), 21, 3);
                    break;
                case 22:
                    nfcCommands.updateHighNibbleBlocks(spinnerPosition, 22, 0);
                    break;
                case 23:
                    nfcCommands.updateLowNibbleBlocks(spinnerPosition, 22, 0);
                    break;
                case 24:
                    nfcCommands.updateHighNibbleBlocks(spinnerPosition, 22, 1);
                    break;
            }
        }
    }


}
