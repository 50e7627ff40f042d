/*
 * Shows a list of maintenance rows in a RecyclerView, where each row is a slider, a spinner, a
 * read-only counter or a counter with a reset button, chosen by getItemViewType from the row
 * position and its parameter label. All row data comes from parallel lists indexed by adapter
 * position, and arrayDataManteniment holds the current values, which the listeners edit in place.
 * User edits pass from the holder listeners into that list and then into NFC block data, through
 * setDataToHolderData, setDataToHolderData3Bytes or direct UtilsNfcDataHolder calls. A
 * per-position colored flag in UtilsNfcDataHolder keeps changed rows highlighted across rebinding.
 * A single userTouch flag, shared by every holder, separates user edits from the callbacks that
 * binding itself triggers.
 */
package ixdatix.aerf.eu.aerfsetapp;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class RecyclerAdapterManteniment extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final static String TAG = "TEST - RecycAdpMantenim";
    private Context context;
    /**
     * Parallel per-row lists: each list that a row's type reads must have an entry at that row's
     * adapter position. The adapter keeps the caller's references, so edits to
     * arrayDataManteniment also show in the caller's list.
     */
    private ArrayList<String> arrayParametres;
    private ArrayList<String> arrayDescripcio;
    /**
     * Array resource ids for spinner rows, passed to ArrayAdapter.createFromResource during
     * binding.
     */
    private ArrayList<Integer> arrayStringsSpinner;
    /**
     * Current value of each row: a spinner index, a slider progress or a raw counter value. The
     * spinner, slider and reset listeners overwrite entries here.
     */
    private ArrayList<Integer> arrayDataManteniment;
    /**
     * SeekBar maximum per row, read only for slider rows.
     */
    private ArrayList<Integer> arraySeekBarMaxValue;
    /**
     * String resource ids that the info button of each row shows in its dialog.
     */
    private ArrayList<Integer> arrayMoreInfoManteniment;

    /**
     * View type codes that getItemViewType returns and onCreateViewHolder matches; a code with no
     * match makes onCreateViewHolder return null.
     */
    private static final int TYPE_SPINNER = 0;
    private static final int TYPE_SLIDER = 1;
    private static final int TYPE_CONTADOR = 2;
    private static final int TYPE_CONTADOR_RESET = 3;
    private static final int ITEM_NO_VISIBLE = 4;


    /**
     * Milliseconds between repeated steps while an add or remove button is held down.
     */
    private final static int REPEAT_DELAY = 25;

    /**
     * Runs the RptUpdater chain; the no-argument constructor binds it to the looper of the thread
     * that creates the adapter.
     */
    private Handler repeatUpdateHandler = new Handler();

    /**
     * While true, each RptUpdater run steps the slider up and posts itself again; a long click on
     * the add button sets it, and the end of that touch clears it.
     */
    private boolean mAutoIncrement = false;

    /**
     * Counterpart of mAutoIncrement for the remove button, checked only when mAutoIncrement is
     * false.
     */
    private boolean mAutoDecrement = false;

    /**
     * Replaced with a new instance each time a holder is created; setDataToHolderData uses
     * whichever instance is current.
     */
    private  NfcCommands nfcCommands;
    /**
     * Shared by all holders. A touch on a spinner or seekbar sets it, and so do increment and
     * decrement; the listener that acts on it clears it, so selection and progress callbacks
     * caused by binding are not taken as user edits.
     */
    private boolean userTouch = false;

    /**
     * Keeps the list references as given; getItemCount takes the row count from arrayDescripcio.
     */
    RecyclerAdapterManteniment(Context context, ArrayList<String> arrayParametres, ArrayList<String> arrayDescripcio, ArrayList<Integer> arrayStringsSpinner, ArrayList<Integer> arrayDataManteniment, ArrayList<Integer> arraySeekBarMaxValue, ArrayList<Integer> arrayMoreInfoManteniment) {
        this.context=context;
        this.arrayParametres = arrayParametres;
        this.arrayDescripcio = arrayDescripcio;
        this.arrayStringsSpinner = arrayStringsSpinner;
        this.arrayDataManteniment = arrayDataManteniment;
        this.arraySeekBarMaxValue = arraySeekBarMaxValue;
        this.arrayMoreInfoManteniment = arrayMoreInfoManteniment;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        nfcCommands = new NfcCommands();
        Log.d(TAG,"onCreateViewHolder()");

        if (viewType == TYPE_SPINNER) {
            // It`s a Spinner
            View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.item_spinner, parent, false);


            return new ViewHolderSpinner(itemView);

        } else if (viewType == TYPE_SLIDER) {
            // It`s a Slider
            View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.item_temps, parent, false);


            return new ViewHolderSlider(itemView);
        } else if (viewType == TYPE_CONTADOR) {
            // It`s a Contador
            View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.item_contador, parent, false);


            return new ViewHolderContador(itemView);


        } else if (viewType == TYPE_CONTADOR_RESET) {
            // It`s a Contador with reset button
            View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.item_contador_reset, parent, false);


            return new ViewHolderContadorReset(itemView);
        } else if (viewType == ITEM_NO_VISIBLE) {
            // Inflates with the adapter's context instead of the parent's; the holder it returns
            // binds no data.
            View itemView = LayoutInflater
                    .from(context)
                    .inflate(R.layout.item_no_visible, parent, false);

            return new NothingViewHolder(itemView);
        }

        // Reached only for a view type outside the five codes.
        return null;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        Log.d(TAG,"onBindViewHolder()");
        // Each branch reads the row's entries from the lists by position and fills the holder; the
        // holder's listeners are set once in its constructor and find their row through
        // getLayoutPosition.
        if (holder instanceof ViewHolderSpinner) {
            ViewHolderSpinner  myHolder = (ViewHolderSpinner) holder;

            String contadorParametres = arrayParametres.get(position);
            String contadorDescripcio = arrayDescripcio.get(position);
            int spinnerStrings = arrayStringsSpinner.get(position);
            int spinnerDataManteniment = arrayDataManteniment.get(position);

            myHolder.textViewParametresSpinner.setText(contadorParametres);
            myHolder.textViewDescripcioSpinner.setText(contadorDescripcio);


            // A new ArrayAdapter is built on every bind, since a recycled holder may have shown a
            // row with a different array resource.
            myHolder.adaptadorSpinner = ArrayAdapter.createFromResource(context, spinnerStrings, android.R.layout.simple_spinner_item);
            myHolder.adaptadorSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            myHolder.spinner.setPrompt(contadorDescripcio);
            myHolder.spinner.setAdapter(myHolder.adaptadorSpinner);
            // setSelection can fire onItemSelected without a touch; with userTouch false, the
            // listener marks no new change and raises the writing-possible flag around its
            // setDataToHolderData call.
            myHolder.spinner.setSelection(spinnerDataManteniment);

        } else if (holder instanceof ViewHolderSlider) {
            // return TYPE_SLIDER
            ViewHolderSlider  myHolder = (ViewHolderSlider) holder;


            String contadorParametres = arrayParametres.get(position);
            String contadorDescripcio = arrayDescripcio.get(position);
            int sliderMaxValue = arraySeekBarMaxValue.get(position);
            int sliderProgress = arrayDataManteniment.get(position);


            myHolder.textViewParametresTemps.setText(contadorParametres);
            myHolder.textViewDescripcioTemps.setText(contadorDescripcio);
            // Max is set before progress so that the progress is not clipped to the previous row's
            // maximum.
            myHolder.seekBarTemps.setMax(sliderMaxValue);
            // setProgress calls onProgressChanged, which raises any value below 100 to 100.
            myHolder.seekBarTemps.setProgress(sliderProgress);
            myHolder.textViewTemps.setText(String.valueOf(sliderProgress));


        } else if (holder instanceof ViewHolderContador) {
            // return TYPE_CONTADOR
            ViewHolderContador myHolder = (ViewHolderContador) holder;

            String contadorParametres = arrayParametres.get(position);
            String contadorDescripcio = arrayDescripcio.get(position);
            int contadorDataManteniment = arrayDataManteniment.get(position);
            // Stays empty for rows that no case below fills, so those rows show no number.
            String contadorTotalText = "";


            myHolder.textViewParametreContador.setText(contadorParametres);
            myHolder.textViewDescripcioContador.setText(contadorDescripcio);

            // The text shown depends on the row position as well as on the parameter label. FRX
            // equipment has C5/C6 before D1-D3, so its rows from D1 on sit two places later.
            int row = position;
            if (UtilsNfcDataHolder.getEquip().endsWith("FRX") && row >= 6) row -= 2;
            // The cases also test the label, so a row whose shifted position matches but whose
            // label differs shows no text.
            switch (row) {

                case 6:

                    if (contadorParametres.equals(context.getString(R.string.D3))) {


                        myHolder.imageButtonMoreInfoContador.setVisibility(View.GONE);

                        // Byte.parseByte and %02x give the two lowercase hex digits of the value:
                        // 35 becomes "23" and is shown as "2.3", while -1 becomes "ff" and is
                        // shown as "-". Byte.parseByte throws NumberFormatException for values
                        // outside -128..127.
                        String numberDataStringHexa = String.format("%02x", Byte.parseByte(String.valueOf(contadorDataManteniment)));

                        if (numberDataStringHexa.equals("ff")){
                            contadorTotalText = "-";
                        } else {
                            contadorTotalText = numberDataStringHexa.substring(0,1)+ "." +numberDataStringHexa.substring(1,2) ;
                        }
                    }

                    break;

                case  5:
                case 4:

                    // D1 and D2 hold a packed month and year in one byte, which getReadableData
                    // turns into text; for example 49 gives "31", read as month 03 and the year
                    // coded by 1.
                    if (contadorParametres.equals(context.getString(R.string.D1)) || contadorParametres.equals(context.getString(R.string.D2))) {
                        String numberDataStringHexa = String.format("%02x", Byte.parseByte(String.valueOf(contadorDataManteniment)));
                        myHolder.imageButtonMoreInfoContador.setVisibility(View.GONE);
                        contadorTotalText = getReadableData(numberDataStringHexa);
                    }

                    break;

                case 2:
                // Row 2, the one the reset dialog adds the partial count into, shows its raw value
                // in decimal.
                contadorTotalText = String.valueOf(contadorDataManteniment);
                    break;

                default:
            }

            myHolder.textViewDescripcioContadorNumber.setText(contadorTotalText);


        } else if (holder instanceof ViewHolderContadorReset) {
            // return TYPE_CONTADOR_RESET
            ViewHolderContadorReset myHolder = (ViewHolderContadorReset) holder;

            String contadorResetParametres = arrayParametres.get(position);
            String contadorResetDescripcio = arrayDescripcio.get(position);
            int contadorResetMonts = arrayDataManteniment.get(position);
            String contadorTotalText = "";

            myHolder.textViewParametreContadorReset.setText(contadorResetParametres);
            myHolder.textViewDescripcioContadorReset.setText(contadorResetDescripcio);

            // Only row 1, the count that the reset button clears, shows a number here; this switch
            // uses the position without the row shift applied to plain counters.
            switch (position) {
                case 1:
                    contadorTotalText = String.valueOf(contadorResetMonts);
                    break;

                default:
            }

            myHolder.textViewDescripcioContadorResetNumber.setText(contadorTotalText);

        }
    }

    @Override
    public int getItemCount() {
        // arrayDescripcio sets the row count; the other lists read during binding need at least as
        // many entries.
        return arrayDescripcio.size();
    }




    @Override
    public int getItemViewType(int position) {

        // Read for every position, so arrayParametres must cover every row, even when the position
        // alone decides the type.
        String contadorParametres = arrayParametres.get(position);


        // Positions 0, 1 and 3 have fixed types; at any other position, the C5 and C6 labels make
        // a row a spinner. For example, position 2 with any other label is a plain counter.
        if (position == 0) {
            return TYPE_SLIDER;

        } else if (position == 1) {
            return TYPE_CONTADOR_RESET;

        } else if (position == 3  || contadorParametres.equals(context.getString(R.string.C5)) || contadorParametres.equals(context.getString(R.string.C6))) {
            return TYPE_SPINNER;
        } else {

            return TYPE_CONTADOR;
        }
    }



    /**
     * A row with a spinner of choices. Picking an entry stores its index in arrayDataManteniment
     * and passes it to setDataToHolderData, and the row is highlighted when the user changed the
     * value.
     */
    public class ViewHolderSpinner extends RecyclerView.ViewHolder {

        private final Spinner spinner;
        private final TextView textViewParametresSpinner;
        private final TextView textViewDescripcioSpinner;
        private final ImageButton imageButtonMoreInfoSpinner;
        private ArrayAdapter<CharSequence> adaptadorSpinner;
        private ConstraintLayout constraintLayout;


        private ViewHolderSpinner(final View itemView) {
            super(itemView);

            spinner = itemView.findViewById(R.id.spinner);
            textViewParametresSpinner = itemView.findViewById(R.id.textViewParametreSpinner);
            textViewDescripcioSpinner = itemView.findViewById(R.id.textViewDescripcioSpinner);
            imageButtonMoreInfoSpinner = itemView.findViewById(R.id.imageButtonMoreInfoSpinner);

            constraintLayout= itemView.findViewById(R.id.spinnerLayout1);


            // Swaps the info icon for the client-specific drawable when Utils reports that client.
            if (Utils.getCurrentClient() == Utils.FERROFLEX) {
                imageButtonMoreInfoSpinner.setImageResource(R.drawable.ic_action_more_info_frx);
            }

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedView, int position, long id) {

                    // With no touch before it, the selection came from binding, so the
                    // writing-possible flag is raised for this callback and lowered at its end.
                    if (!userTouch) {
                        UtilsNfcDataHolder.setIsWritingPossibleData(true);
                    }

                    // A row already marked as changed keeps its highlight after rebinding; any
                    // other row gets the default background and rounded layout back, which also
                    // clears a highlight left on a recycled view.
                    if (UtilsNfcDataHolder.getMantenimentIsSpinnerColored(getLayoutPosition())) {
                        userTouch = false;
                        Utils.changeBackgroundItem(context, constraintLayout, itemView);

                    }else {
                            itemView.setBackgroundColor(context.getResources().getColor(R.color.backgroud));
                        constraintLayout.setBackground(context.getResources().getDrawable(R.drawable.rounded_layout_parametres));
                    }


                    // A touch alone does not mark the row. Only a selection that differs from the
                    // stored value highlights it and sets the colored flag for this position, for
                    // example picking index 2 when the list holds 1.
                    if (userTouch) {
                        if (position != arrayDataManteniment.get(getLayoutPosition())) {
                            userTouch = false;
                            Utils.changeBackgroundItem(context, constraintLayout, itemView);
                            UtilsNfcDataHolder.setMantenimentIsSpinnerColored(true,getLayoutPosition());
                        }
                    }


                    // Stored after the comparison above, so the comparison still sees the old
                    // value.
                    arrayDataManteniment.set(getLayoutPosition(), position);

                    // The layout position picks the block target; only positions 3, 4 and 5 write
                    // anything.
                    setDataToHolderData(position, getLayoutPosition());
                    UtilsNfcDataHolder.setIsWritingPossibleData(false);

                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {

                }


            });

            spinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    userTouch = true;
                    // Returning false lets the spinner still handle the touch and open its list.
                    return false;
                }
            });

            imageButtonMoreInfoSpinner.setOnClickListener(view -> {
                // The info text is looked up at click time, from the row that the holder shows at
                // that moment.
                String moreInfoText = context.getString(arrayMoreInfoManteniment.get(getLayoutPosition()));

               Utils.alertDialogMoreInfo(context, moreInfoText);

            });

            Log.d(TAG,"ViewHolderContador");
        }
    }


    /**
     * Passes a spinner index to NfcCommands for the three positions that have a target. Positions
     * 4 and 5 pass the same block arguments, one through the low-nibble call and one through the
     * high-nibble call; any other position writes nothing.
     */
    private void setDataToHolderData(int positionSelected, int mantenimentPosition) {

        switch (mantenimentPosition) {

            case 3:
                nfcCommands.updateLowNibbleBlocks(positionSelected, 13, 2);
                break;

            case 4:
                nfcCommands.updateLowNibbleBlocks(positionSelected, 19, 3);
                break;

            case 5:
                nfcCommands.updateHighNibbleBlocks(positionSelected, 19, 3);
                break;
        }
    }


    /**
     * A row with a seekbar, its value text and add and remove buttons that step by tens; holding a
     * button down repeats the step through RptUpdater.
     */
    private class ViewHolderSlider extends RecyclerView.ViewHolder {
        private final SeekBar seekBarTemps;
        private final TextView textViewParametresTemps;
        private final TextView textViewDescripcioTemps;
        private final TextView textViewTemps;
        private final ImageButton buttonAdd;
        private final ImageButton buttonSub;
        private final ImageButton imageButtonMoreInfoTemps;
        private final ConstraintLayout constraintLayout;


        private ViewHolderSlider(View itemView) {
            super(itemView);
            seekBarTemps = itemView.findViewById(R.id.seekBarTemps);
            textViewParametresTemps = itemView.findViewById(R.id.textViewParametreTemps);
            textViewDescripcioTemps = itemView.findViewById(R.id.textViewDescripcioTemps);
            textViewTemps = itemView.findViewById(R.id.textViewTemps);
            buttonAdd = itemView.findViewById(R.id.buttonAdd);
            buttonSub = itemView.findViewById(R.id.buttonSub);
            imageButtonMoreInfoTemps = itemView.findViewById(R.id.imageButtonMoreInfoTemps);
            constraintLayout = itemView.findViewById(R.id.layout1);

            if (Utils.getCurrentClient() == Utils.FERROFLEX) {
                imageButtonMoreInfoTemps.setImageResource(R.drawable.ic_action_more_info_frx);
                buttonAdd.setImageResource(R.drawable.ic_action_add_frx);
                buttonSub.setImageResource(R.drawable.ic_action_remove_frx);

            }

            seekBarTemps.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                          // Sets a floor of 100; the setProgress call runs this listener again
                          // with 100 before the current call goes on with the same value.
                          if (progress < 100) {
                                seekBar.setProgress(100);
                                progress = 100;
                            }

                            // Only a change made by the user is written: the flag is cleared, then
                            // the text, the stored value and the NFC block data are updated and
                            // the row is marked changed. Progress set by binding changes none of
                            // these.
                            if (userTouch) {
                                userTouch = false;
                                textViewTemps.setText(String.valueOf(progress));
                                UtilsNfcDataHolder.setMantenimentIsSpinnerColored(true,getLayoutPosition());
                                arrayDataManteniment.set(getLayoutPosition(), progress);
                                setDataToHolderData3Bytes(progress, getLayoutPosition());
                            }

                            // Same highlight rule as for spinner rows: marked rows keep the
                            // changed look, and the others go back to the default.
                            if (UtilsNfcDataHolder.getMantenimentIsSpinnerColored(getLayoutPosition())) {
                                userTouch = false;
                                Utils.changeBackgroundItem(context, constraintLayout, itemView);
                            } else {
                                itemView.setBackgroundColor(context.getResources().getColor(R.color.backgroud));
                                constraintLayout.setBackground(context.getResources().getDrawable(R.drawable.rounded_layout_parametres));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    }
            );

            // Returning false keeps the seekbar's own drag handling; the flag set here is cleared
            // by the next onProgressChanged.
            seekBarTemps.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(true){
                        userTouch = true;
                    }
                    return false;
                }
            });


            buttonAdd.setOnClickListener(view -> increment());
            buttonSub.setOnClickListener(view -> decrement());

            imageButtonMoreInfoTemps.setOnClickListener(view -> {
                String moreInfoText = context.getString(arrayMoreInfoManteniment.get(getLayoutPosition()));

                Utils.alertDialogMoreInfo(context, moreInfoText);
            });

            Log.d(TAG, "ViewHolderSlider");



            // A long click sets the auto-increment flag and posts the first RptUpdater, which
            // posts itself again until the flag is cleared.
            buttonAdd.setOnLongClickListener(
                    new View.OnLongClickListener() {
                        public boolean onLongClick(View view) {
                            mAutoIncrement = true;
                            repeatUpdateHandler.post(new RptUpdater());
                            return false;
                        }
                    } );
            buttonAdd.setOnTouchListener( new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Clearing the flag on release or cancel stops the chain at its next run;
                    // returning false leaves the button's click and long-click handling in place.
                    if( (motionEvent.getAction()==MotionEvent.ACTION_UP
                            || motionEvent.getAction()==MotionEvent.ACTION_CANCEL)
                            && mAutoIncrement ){
                        mAutoIncrement = false;
                    }
                    return false;
                }
            });

            buttonSub.setOnLongClickListener(
                    new View.OnLongClickListener() {
                        public boolean onLongClick(View view) {
                            mAutoDecrement = true;
                            repeatUpdateHandler.post( new RptUpdater() );
                            return false;
                        }
                    } );
            buttonSub.setOnTouchListener( new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if( (motionEvent.getAction()==MotionEvent.ACTION_UP
                            || motionEvent.getAction()==MotionEvent.ACTION_CANCEL)
                            && mAutoDecrement ){
                        mAutoDecrement = false;
                    }
                    return false;
                }
            });

        }
        /**
         * Rounds the current progress down to a multiple of ten and adds ten, capped at the
         * seekbar maximum: 137 gives 140, and with a maximum of 155, 150 gives 155.
         */
        private void increment() {
            int progress = seekBarTemps.getProgress() / 10 * 10 + 10;
            int progressConform = 0;
            if (progress > seekBarTemps.getMax()) {
                progressConform = seekBarTemps.getMax();
            } else {
                progressConform = progress;
            }
            // Setting userTouch before setProgress makes onProgressChanged treat the step as a
            // user edit and write it.
            userTouch = true;
            seekBarTemps.setProgress(progressConform);
            Utils.changeBackgroundItem(context, constraintLayout, itemView);
            UtilsNfcDataHolder.setMantenimentIsSpinnerColored(true,getLayoutPosition());
        }

        /**
         * Steps down by ten but not below 100, then rounds down to a multiple of ten: 137 gives
         * 127 and then 120, and 105 gives 100.
         */
        private void decrement() {
            int progress = 100;
            if (seekBarTemps.getProgress() > 100 && seekBarTemps.getProgress() - 10 > 100) {
                progress = seekBarTemps.getProgress() - 10;
            }
            userTouch = true;
            seekBarTemps.setProgress(progress / 10 * 10);
            Utils.changeBackgroundItem(context, constraintLayout, itemView);
            UtilsNfcDataHolder.setMantenimentIsSpinnerColored(true,getLayoutPosition());
        }


        /**
         * Each run makes one step and posts a new runner after REPEAT_DELAY ms while either flag
         * is set; once both flags are false, the run does nothing and the chain ends.
         */
        class RptUpdater implements Runnable {
            public void run() {
                if( mAutoIncrement ){
                    increment();
                    repeatUpdateHandler.postDelayed( new RptUpdater(), REPEAT_DELAY  );
                }else if( mAutoDecrement ){
                    decrement();
                    repeatUpdateHandler.postDelayed( new RptUpdater(), REPEAT_DELAY  );
                }
            }
        }
    }



    /**
     * Writes the slider value through UtilsNfcDataHolder.setIntTo4ByteArrayBlocks with three
     * block/byte pairs; only position 0, which getItemViewType always makes the slider, has a
     * target.
     */
    private void setDataToHolderData3Bytes(int progress, int mantenimentPosition) {

          switch (mantenimentPosition){

              case 0:
                  UtilsNfcDataHolder.setIntTo4ByteArrayBlocks(progress, 16,0,16,1,16,2);
                  break;

            }
    }


    /**
     * A read-only counter row; onBindViewHolder sets its text, and its only listener opens the
     * info dialog.
     */
    private class ViewHolderContador extends RecyclerView.ViewHolder {
        private final TextView textViewParametreContador;
        private final TextView textViewDescripcioContador;
        private final TextView textViewDescripcioContadorNumber;
        private final ImageButton imageButtonMoreInfoContador;


        private ViewHolderContador(final View itemView) {
            super(itemView);


            textViewParametreContador = itemView.findViewById(R.id.textViewParametreContador);
            textViewDescripcioContador = itemView.findViewById(R.id.textViewDescripcioContador);
            textViewDescripcioContadorNumber = itemView.findViewById(R.id.textViewContadorNumber);
            imageButtonMoreInfoContador = itemView.findViewById(R.id.imageButtonMoreInfoContador);

            if (Utils.getCurrentClient() == Utils.FERROFLEX) {
                imageButtonMoreInfoContador.setImageResource(R.drawable.ic_action_more_info_frx);
            }


            imageButtonMoreInfoContador.setOnClickListener(view -> {
                String moreInfoText = context.getString(arrayMoreInfoManteniment.get(getLayoutPosition()));

                Utils.alertDialogMoreInfo(context, moreInfoText);

            });


            Log.i(TAG,"ViewHolderContador");

        }

    }

    /**
     * A counter row with a reset button that, after confirmation, moves the partial count into the
     * total.
     */
    private class ViewHolderContadorReset extends RecyclerView.ViewHolder {

        private final TextView textViewParametreContadorReset;
        private final TextView textViewDescripcioContadorReset;
        private final TextView textViewDescripcioContadorResetNumber;
        private final ImageButton imageButtonMoreInfoContadorReset;
        private final Button buttonReset;


        private ViewHolderContadorReset(final View itemView) {
            super(itemView);


            textViewParametreContadorReset = itemView.findViewById(R.id.textViewParametreContadorReset);
            textViewDescripcioContadorReset = itemView.findViewById(R.id.textViewDescripcioContadorReset);
            textViewDescripcioContadorResetNumber = itemView.findViewById(R.id.textViewContadorResetNumber);
            imageButtonMoreInfoContadorReset = itemView.findViewById(R.id.imageButtonMoreInfoContadorReset);
            buttonReset = itemView.findViewById(R.id.buttonReset);

            // Visibility depends on the value at index 1 when the holder is built, so a partial
            // count of zero shows no reset button.
            if (arrayDataManteniment.get(1) == 0) {
                buttonReset.setVisibility(View.GONE);
            } else {
                buttonReset.setVisibility(View.VISIBLE);
            }

            if (Utils.getCurrentClient() == Utils.FERROFLEX) {
                imageButtonMoreInfoContadorReset.setImageResource(R.drawable.ic_action_more_info_frx);
                buttonReset.setBackgroundResource(R.drawable.clear_button_frx);
            } else {
                buttonReset.setBackgroundResource(R.drawable.clear_button);
            }

            imageButtonMoreInfoContadorReset.setOnClickListener(view -> {
                String moreInfoText = context.getString(arrayMoreInfoManteniment.get(getLayoutPosition()));

                Utils.alertDialogMoreInfo(context, moreInfoText);

            });

            buttonReset.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("Vols posar a zero el comptador de maniobres parcial?");
                    builder.setPositiveButton(R.string.si, (dialog, which) -> {

                                    // Adds the partial count to the total and sets the partial to
                                    // zero, so 12 and 300 become 0 and 312; zero and the new total
                                    // are then written into their NFC block positions.
                                    int mans = arrayDataManteniment.get(1) + arrayDataManteniment.get(2);
                                    arrayDataManteniment.set(1,0);
                                    arrayDataManteniment.set(2,mans);

                                    UtilsNfcDataHolder.setByteToBlock((byte)0,16,3);

                                    UtilsNfcDataHolder.setByteToBlock((byte)0,17,0);
                                    UtilsNfcDataHolder.setByteToBlock((byte)0,17,1);

                                    UtilsNfcDataHolder.setIntTo4ByteArrayBlocks(0,16,3,17,0,17,1);

                                    // After the new total is stored, the context is asked to start
                                    // the write; it must implement
                                    // FragmentAdminViewPager.ButtonsInterface or the cast throws.
                                    // notifyDataSetChanged then rebinds every row to show the new
                                    // values.
                                    UtilsNfcDataHolder.setIntTo4ByteArrayBlocks(mans,17,2,17,3,18,0);
                                        ((FragmentAdminViewPager.ButtonsInterface)context).buttonWriteSelected();
                                        notifyDataSetChanged();

                                }
                            );
                    // Choosing no leaves both counts unchanged.
                    builder.setNegativeButton(R.string.no, (dialog, which) -> {
                        }
                    );
                    builder.create().show();
                }
            });
            Log.i(TAG,"ViewHolderContador");
        }


        }

    /**
     * An empty holder for the item_no_visible layout; onBindViewHolder has no branch for it, so
     * nothing is bound.
     */
    private class NothingViewHolder extends RecyclerView.ViewHolder {

        private NothingViewHolder(View itemView) {
            super(itemView);

        }
    }

    /**
     * Turns two hex digits into month/year text. A first digit from 1 to c gives months 01/ to
     * 12/, and a second digit from 0 to f picks one of sixteen consecutive years, so "c0" gives
     * "12/" plus the year for 0. Any other first digit, such as 0 or d, gives "-". The input needs
     * at least two characters.
     */
    private String getReadableData (String hexDate) {

        String firstNibble = hexDate.substring(0,1);
        String secondNibble = hexDate.substring(1,2);
        String month = ("-");
        String monthYear= "-";


        switch (firstNibble){
            case "1": month = "01/"; break;
            case "2": month = "02/"; break;
            case "3": month = "03/"; break;
            case "4": month = "04/"; break;
            case "5": month = "05/"; break;
            case "6": month = "06/"; break;
            case "7": month = "07/"; break;
            case "8": month = "08/"; break;
            case "9": month = "09/"; break;
            case "a":
            case "A": month = "10/"; break;
            case "B":
            case "b": month = "11/"; break;
            case "C":
            case "c": month = "12/"; break;
            default:
                // Unknown month: the whole date is shown as "-"
                month = "-";
                secondNibble = "-";
                break;
        }

        // When no case matches, as after the unknown-month default, monthYear keeps its starting
        // value "-".
        switch (secondNibble){
            case "0": monthYear = month + "2017"; break;
            case "1": monthYear = month + "2018"; break;
            case "2": monthYear = month + "2019"; break;
            case "3": monthYear = month + "2020"; break;
            case "4": monthYear = month + "2021"; break;
            case "5": monthYear = month + "2022"; break;
            case "6": monthYear = month + "2023"; break;
            case "7": monthYear = month + "2024"; break;
            case "8": monthYear = month + "2025"; break;
            case "9": monthYear = month + "2026"; break;
            case "a":
            case "A": monthYear = month + "2027"; break;
            case "B":
            case "b": monthYear = month + "2028"; break;
            case "C":
            case "c": monthYear = month + "2029"; break;
            case "D":
            case "d": monthYear = month + "2030"; break;
            case "E":
            case "e": monthYear = month + "2031"; break;
            case "F":
            case "f": monthYear = month + "2032"; break;
        }

        return monthYear;

    }
}
