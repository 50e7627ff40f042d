/*
 * Shows a list of parameter rows built from parallel lists, with position 8 as a
 * minutes-and-seconds slider and every other position as a spinner, and writes each change into
 * NFC block data. A spinner selection or slider move stores the new value in the shared data list
 * and passes it to nibble or byte setters in NfcCommands and UtilsNfcDataHolder. The write is
 * bracketed by UtilsNfcDataHolder.setIsWritingPossibleData, which is set to true only when no
 * touch preceded it. The userTouch flag is shared by all rows: a spinner's touch listener sets it
 * before the selection callback, and it decides whether a row is marked as changed. Holding the
 * add or subtract button runs a Handler loop that steps the slider every 25 ms until release.
 */
package ixdatix.aerf.eu.aerfsetapp;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class RecyclerAdapterDestello extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "TEST - RecycAdpDestello";
    private Context context;
    private ArrayList<String> arrayParametres;
    /**
     * All lists are indexed by adapter position, and the row count comes from this list, so every
     * other list must be at least as long.
     */
    private ArrayList<String> arrayDescripcio;
    private ArrayList<Integer> arrayStringsSpinner;
    private ArrayList<Integer> arrayDataDestello;
    private ArrayList<Integer> arraySeekBarMaxValue;
    private ArrayList<Integer> arrayMoreInfoDestello;
    private NfcCommands nfcCommands;
    private static final int TYPE_SLIDER = 1;
    private static final int TYPE_SPINNER = 0;
    /**
     * One flag for the whole adapter. Any spinner's touch sets it, and it is cleared inside a
     * spinner selection callback once the row is highlighted. The slider never clears it.
     */
    private boolean userTouch = false;
    /**
     * A Handler built without a Looper is bound to the thread that constructs the adapter, so
     * RptUpdater steps run on that thread.
     */
    private Handler repeatUpdateHandler = new Handler();
    /**
     * Set by a long press on add or subtract, and cleared on release or cancel. RptUpdater reads
     * them to decide whether to keep repeating.
     */
    private boolean mAutoIncrement = false;
    private boolean mAutoDecrement = false;

    /**
     * The lists are kept by reference, so set() calls on arrayDataDestello change the caller's
     * list too.
     */
    RecyclerAdapterDestello(Context context, ArrayList<String> parametres, ArrayList<String> descripcio,
                           ArrayList<Integer> stringsSpinner, ArrayList<Integer> data, ArrayList<Integer> maxValueSeekBar,
                            ArrayList<Integer> infoDestello) {
        this.context = context;
        this.arrayParametres = parametres;
        this.arrayDescripcio = descripcio;
        this.arrayStringsSpinner = stringsSpinner;
        this.arrayDataDestello = data;
        this.arraySeekBarMaxValue = maxValueSeekBar;
        this.arrayMoreInfoDestello = infoDestello;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A new instance is made for each holder. setDataToHolderData always uses the most recent
        // one.
        nfcCommands = new NfcCommands();
        RecyclerView.ViewHolder holder = null;
        Log.d(TAG, "onCreateViewHolder()");
        // The viewType comes from getItemViewType: position 8 gets the slider layout and all
        // others get the spinner layout.
        if (viewType == TYPE_SPINNER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_spinner, parent, false);
            holder = new ViewHolderSpinner(view);
        } else if (viewType == TYPE_SLIDER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_temps, parent, false);
            holder = new ViewHolderSlider(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder()");
        if (holder instanceof ViewHolderSpinner) {
            ViewHolderSpinner holderSpinner = (ViewHolderSpinner) holder;
            String parametres = arrayParametres.get(position);
            String descripcio = arrayDescripcio.get(position);
            int stringsSpinner = arrayStringsSpinner.get(position);
            int dataDestello = arrayDataDestello.get(position);
            holderSpinner.textViewParametresSpinner.setText(parametres);
            holderSpinner.textViewDescripcioSpinner.setText(descripcio);
            // A new adapter is built on every bind from the string-array resource id for this row,
            // because recycled holders may have shown a different row.
            holderSpinner.adaptadorSpinner = ArrayAdapter.createFromResource(context, stringsSpinner, android.R.layout.simple_spinner_item);
            holderSpinner.adaptadorSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            holderSpinner.spinner.setPrompt(descripcio);
            holderSpinner.spinner.setAdapter(holderSpinner.adaptadorSpinner);
            // Selecting the stored index fires onItemSelected without a touch, which re-stores and
            // rewrites the same value.
            holderSpinner.spinner.setSelection(dataDestello);
        } else if (holder instanceof ViewHolderSlider) {
            ViewHolderSlider holderSlider = (ViewHolderSlider) holder;
            String parametres = arrayParametres.get(position);
            String descripcio = arrayDescripcio.get(position);
            int maxValueSeekBar = arraySeekBarMaxValue.get(position);
            int dataDestello = arrayDataDestello.get(position);
            holderSlider.textViewParametresTemps.setText(parametres);
            holderSlider.textViewDescripcioTemps.setText(descripcio);
            // The max is set before the progress so the stored value is not clamped to the
            // previous row's range. For example, with the default max of 100, setting progress 300
            // first would keep only 100.
            holderSlider.seekBarTemps.setMax(maxValueSeekBar);
            holderSlider.seekBarTemps.setProgress(dataDestello);
        }
    }

    @Override
    public int getItemCount() {
        return arrayDescripcio.size();
    }

    private class ViewHolderSpinner extends RecyclerView.ViewHolder {

        private final Spinner spinner;
        private final TextView textViewParametresSpinner;
        private final TextView textViewDescripcioSpinner;
        private final ImageButton imageButtonMoreInfoSpinner;
        private ArrayAdapter<CharSequence> adaptadorSpinner;
        private ConstraintLayout constraintLayout;

        private ViewHolderSpinner(@NonNull View itemView) {
            super(itemView);
            spinner = itemView.findViewById(R.id.spinner);
            textViewParametresSpinner = itemView.findViewById(R.id.textViewParametreSpinner);
            textViewDescripcioSpinner = itemView.findViewById(R.id.textViewDescripcioSpinner);
            imageButtonMoreInfoSpinner = itemView.findViewById(R.id.imageButtonMoreInfoSpinner);
            constraintLayout = itemView.findViewById(R.id.spinnerLayout1);

            if (Utils.getCurrentClient() == Utils.FERROFLEX)
                imageButtonMoreInfoSpinner.setImageResource(R.drawable.ic_action_more_info_frx);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // A selection with no touch before it, such as the bind's setSelection, raises
                    // the writing flag. The flag is always lowered again at the end of this
                    // callback.
                    if (!userTouch) UtilsNfcDataHolder.setIsWritingPossibleData(true);
                    // Recycled holders keep their old background, so a row already recorded as
                    // changed is re-highlighted and any other row is reset to the default
                    // background.
                    if (UtilsNfcDataHolder.getDestelloIsSpinnerColored(getLayoutPosition())) {
                        userTouch = false;
                        Utils.changeBackgroundItem(context, constraintLayout, itemView);
                    } else {
                        itemView.setBackgroundColor(context.getResources().getColor(R.color.backgroud));
                        constraintLayout.setBackground(context.getResources().getDrawable(R.drawable.rounded_layout_parametres));
                    }
                    // Only a touched selection that differs from the stored value highlights the
                    // row and records it as changed. For example, stored 2 and picked 3 marks the
                    // row, while picking 2 again marks nothing new.
                    if (userTouch && position != arrayDataDestello.get(getLayoutPosition())) {
                        userTouch = false;
                        Utils.changeBackgroundItem(context, constraintLayout, itemView);
                        UtilsNfcDataHolder.setDestelloIsSpinnerColored(true, getLayoutPosition());
                    }
                    // The value is stored so later binds restore it, then written to the block
                    // nibble that this row's position maps to.
                    arrayDataDestello.set(getLayoutPosition(), position);
                    setDataToHolderData(position, getLayoutPosition());
                    UtilsNfcDataHolder.setIsWritingPossibleData(false);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            // Returning false leaves the touch unconsumed, so the spinner still opens its
            // dropdown.
            spinner.setOnTouchListener((view, motionEvent) -> {
                userTouch = true;
                return false;
            });

            Log.d(TAG, "ViewHolder");
            // The help text is a string resource id taken from the row's entry in
            // arrayMoreInfoDestello.
            imageButtonMoreInfoSpinner.setOnClickListener(v -> {
                Utils.alertDialogMoreInfo(context, context.getString(arrayMoreInfoDestello.get(getLayoutPosition())));
            });
        }
    }

    private class ViewHolderSlider extends RecyclerView.ViewHolder {

        private final SeekBar seekBarTemps;
        private final TextView textViewParametresTemps;
        private final TextView textViewDescripcioTemps;
        private final TextView textViewTemps;
        private final ImageButton buttonAdd;
        private final ImageButton buttonSub;
        private final ImageButton imageButtonMoreInfoTemps;

        private ViewHolderSlider(@NonNull View itemView) {
            super(itemView);
            seekBarTemps = itemView.findViewById(R.id.seekBarTemps);
            textViewParametresTemps = itemView.findViewById(R.id.textViewParametreTemps);
            textViewDescripcioTemps = itemView.findViewById(R.id.textViewDescripcioTemps);
            textViewTemps = itemView.findViewById(R.id.textViewTemps);
            buttonAdd = itemView.findViewById(R.id.buttonAdd);
            buttonSub = itemView.findViewById(R.id.buttonSub);
            imageButtonMoreInfoTemps = itemView.findViewById(R.id.imageButtonMoreInfoTemps);

            if (Utils.getCurrentClient() == Utils.FERROFLEX) {
                imageButtonMoreInfoTemps.setImageResource(R.drawable.ic_action_more_info_frx);
                buttonAdd.setImageResource(R.drawable.ic_action_add_frx);
                buttonSub.setImageResource(R.drawable.ic_action_remove_frx);
            }

            seekBarTemps.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress counts seconds. For example, 125 gives minutes 2 and seconds 5,
                    // shown as "2m 05s".
                    int minutes = progress / 60;
                    int seconds = progress - minutes * 60;
                    if (!userTouch) UtilsNfcDataHolder.setIsWritingPossibleData(true);
                        // This always writes index 8, the only position that getItemViewType makes
                        // a slider.
                        arrayDataDestello.set(8, progress);
                        textViewTemps.setText(minutes + "m " + String.format("%02d",seconds) + "s");
                        // Minutes and seconds are cast to bytes and go to block 6, bytes 2 and 3.
                        setDataToHolderData2Bytes(minutes, seconds, 8);
                        UtilsNfcDataHolder.setIsWritingPossibleData(false);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // A single tap moves one second. SeekBar.setProgress clamps the result to the 0..max
            // range.
            buttonAdd.setOnClickListener(v -> increment());
            buttonSub.setOnClickListener(v -> decrement());

            Log.d(TAG, "ViewHolder");
            imageButtonMoreInfoTemps.setOnClickListener(v ->
                    Utils.alertDialogMoreInfo(context, context.getString(arrayMoreInfoDestello.get(getLayoutPosition()))));

            // The loop starts by posting the first RptUpdater. Returning false leaves the press
            // unconsumed, so the click listener also fires on release and adds one more step.
            buttonAdd.setOnLongClickListener(v -> {
                mAutoIncrement = true;
                repeatUpdateHandler.post(new RptUpdater());
                return false;
            });

            // Clearing the flag on ACTION_UP or ACTION_CANCEL makes the next RptUpdater run stop
            // posting. Returning false keeps the button's normal click and long-press detection.
            buttonAdd.setOnTouchListener((v, event) -> {
                if( (event.getAction()==MotionEvent.ACTION_UP) || (event.getAction()==MotionEvent.ACTION_CANCEL) ) {
                    if (mAutoIncrement) {
                        mAutoIncrement = false;
                    }
                }
                return false;
            });

            buttonSub.setOnLongClickListener(v -> {
                mAutoDecrement = true;
                repeatUpdateHandler.post(new RptUpdater() );
                return false;
            });

            buttonSub.setOnTouchListener((v, event) -> {
                if( (event.getAction()==MotionEvent.ACTION_UP) || (event.getAction()==MotionEvent.ACTION_CANCEL) ) {
                    if (mAutoDecrement) {
                        mAutoDecrement = false;
                    }
                }
                return false;
            });
        }

        private void increment(){
            int progress = seekBarTemps.getProgress() + 1;
            seekBarTemps.setProgress(progress);
        }

        private void decrement (){
            int progress = seekBarTemps.getProgress() - 1;
            seekBarTemps.setProgress(progress);
        }

        /**
         * Each run takes one step and posts a fresh instance 25 ms later while its flag is true,
         * giving about 40 steps per second. Increment is checked before decrement.
         */
        class RptUpdater implements Runnable {
            public void run() {
                if( mAutoIncrement ){
                    increment();
                    repeatUpdateHandler.postDelayed( new RptUpdater(), 25 );
                } else if( mAutoDecrement ){
                    decrement();
                    repeatUpdateHandler.postDelayed( new RptUpdater(), 25 );
                }
            }
        }
    }

    /**
     * Maps spinner positions 0–7 to a block number and byte index, then to the high or low nibble
     * of that byte. Any other position writes nothing.
     */
    private void setDataToHolderData(int value, int holderItemPos) {
        switch (holderItemPos) {
            case 0:  // Blocks 14, nibbles alts bits 4-7
                nfcCommands.updateHighNibbleBlocks(value, 14, 1);
                break;
            case 1: // Blocks 14, bits 0-3
                nfcCommands.updateLowNibbleBlocks(value, 14, 1);
                break;
            case 2: // Blocks 14, byte 2, bits 4-7
                nfcCommands.updateHighNibbleBlocks(value, 14, 2);
                break;
            case 3:  // Blocks 14, byte 2, bits 0-3
                nfcCommands.updateLowNibbleBlocks(value, 14, 2);
                break;
            case 4: // Blocks 15, byte 2, bits 4-7
                nfcCommands.updateHighNibbleBlocks(value, 15, 2);
                break;
            case 5: // Blocks 15, byte 2, bits 0-3
                nfcCommands.updateLowNibbleBlocks(value, 15, 2);
                break;
            case 6:  // Blocks 15, byte 3, bits 4-7
                nfcCommands.updateHighNibbleBlocks(value, 15, 3);
                break;
            case 7:  // Blocks 15, byte 3, bits 0-3
                nfcCommands.updateLowNibbleBlocks(value, 15, 3);
                break;
        }
    }

    /**
     * Only position 8, the slider, is written. Any other position is ignored.
     */
    private void setDataToHolderData2Bytes(int min, int sec, int holderItemPos) {
        if (holderItemPos == 8) {
            UtilsNfcDataHolder.setByteToBlock((byte) min, 6, 2);
            UtilsNfcDataHolder.setByteToBlock((byte) sec, 6, 3);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Row 8 is the time slider; all other rows are spinners.
        if (position == 8) {
            return TYPE_SLIDER;
        } else {
            return TYPE_SPINNER;
        }
    }
}
