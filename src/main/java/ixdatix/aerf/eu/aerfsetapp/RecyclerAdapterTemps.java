/*
 * Shows a list of timing parameters as rows, each with a slider, plus and minus buttons and an
 * info button, and writes each chosen value into byte blocks held by UtilsNfcDataHolder. The
 * adapter gets parallel lists indexed by row position, and getItemViewType reads block 13 to
 * decide which rows get the editing layout and which get an empty one. Binding, user-driven slider
 * changes, taps and held buttons all lead to updateTextViewTemps. That method formats the value by
 * row position, stores it back in arrayDataTemps and splits it into one or two bytes at fixed
 * block offsets. Row colouring follows a per-position flag that is set when the user changes a
 * value and is read again on every bind and every progress change.
 */
package ixdatix.aerf.eu.aerfsetapp;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class RecyclerAdapterTemps extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final static String TAG = "TEST - RecyclAdapTemps";
    /**
     * The six lists are parallel: each is read with the same row position, so each must hold at
     * least getItemCount() entries. They are kept by reference, so the caller's arrayDataTemps
     * sees every value written back here.
     */
    private ArrayList<String> arrayParametres, arrayDescripcioTemps;
    private ArrayList<Integer> arraySeekBarMaxValue, arraySeekBarMinValue, arrayDataTemps, arrayMoreInfoTemps;
    /**
     * View-type codes returned by getItemViewType and handled in onCreateViewHolder; hidden rows
     * inflate item_no_visible instead of the editing layout.
     */
    private static final int ITEM_VISIBLE = 1;
    private static final int ITEM_NO_VISIBLE = 0;

    private Context context;

    /**
     * Created with no looper argument, so it binds to the looper of the thread that builds the
     * adapter; RptUpdater posts its repeated steps to it.
     */
    private Handler repeatUpdateHandler = new Handler();
    /**
     * Shared by every row: a long press on any plus or minus button sets one of these, and
     * RptUpdater keeps stepping until a touch-up or cancel on that button clears it.
     */
    private boolean mAutoIncrement = false;
    private boolean mAutoDecrement = false;

    /**
     * One flag for the whole adapter: any slider's touch listener sets it, and the next
     * onProgressChanged clears it, so a value is saved and the row marked only after a touch.
     */
    private boolean userTouch = false; // true significa que l'usuari ha tocat el seekBar

    /**
     * Package-private; the context is used for inflating rows, looking up strings and reading
     * colours and drawables.
     */
    RecyclerAdapterTemps( Context context, ArrayList<String> arrayParametres, ArrayList<String> arrayDescripcioTemps,
                          ArrayList<Integer> arraySeekBarMaxValue, ArrayList<Integer> arrayDataTemps,
                          ArrayList<Integer> arraySeekBarMinValue, ArrayList<Integer> arrayMoreInfoTemps ) {

        this.context = context;
        this.arrayParametres = arrayParametres;
        this.arrayDescripcioTemps = arrayDescripcioTemps;
        this.arraySeekBarMaxValue = arraySeekBarMaxValue;
        this.arrayDataTemps = arrayDataTemps;
        this.arraySeekBarMinValue = arraySeekBarMinValue;
        this.arrayMoreInfoTemps = arrayMoreInfoTemps;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.i(TAG, "onCreateViewHolder()");
        // The type comes from getItemViewType for the same position: ITEM_VISIBLE builds the
        // editable row holder, ITEM_NO_VISIBLE a holder with nothing to bind.
        if (viewType == ITEM_VISIBLE) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_temps, parent, false);
            return new ViewHolder(view);
        } else if (viewType == ITEM_NO_VISIBLE) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_no_visible, parent, false);
            return new NothingViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        // Comprova si el holder és del tipus visible (els ítems no visibles no tenen dades)
        if (holder instanceof ViewHolder) {

            Log.i(TAG, "onBindViewHolder()");

            final ViewHolder viewHolder = (ViewHolder) holder;

            String descripcioTemps = arrayDescripcioTemps.get(position);
            String parametres = arrayParametres.get(position);

            // Valors màxims, mínims i actuals dels SeekBars
            int seekBarMaxValue = arraySeekBarMaxValue.get(position);
            int dataTemps = arrayDataTemps.get(position);
            int seekBarMinValue = arraySeekBarMinValue.get(position);

            // adjunta els valors als TextViews i als SeekBars
            viewHolder.textViewParametre.setText(parametres);
            viewHolder.textViewDescripcioTemps.setText(descripcioTemps);

            // The range is set before setProgress below, so a value above the previous row's
            // maximum is not cut down to that old maximum.
            viewHolder.seekBarTemps.setMax(seekBarMaxValue);

            // en cas que la dada llegida sigui menor que el mínim, el valor torna al mínim
            if(dataTemps < seekBarMinValue) {
                dataTemps = seekBarMinValue;
            }
            // A recycled row whose progress stays the same gets no callback, so its colour is set here
            if (UtilsNfcDataHolder.getTempsIsSliderColored(position)) Utils.changeBackgroundItem(context, viewHolder.layout, viewHolder.itemView);
            else {
                viewHolder.itemView.setBackgroundColor(context.getResources().getColor(R.color.backgroud));
                viewHolder.layout.setBackground(context.getResources().getDrawable(R.drawable.rounded_layout_parametres));
            }
            // If the value differs, this fires onProgressChanged, which saves data only when
            // userTouch is set; the explicit update below also covers rows whose value did not
            // change.
            viewHolder.seekBarTemps.setProgress(dataTemps);
            UtilsNfcDataHolder.setIsWritingPossibleData(true); // així es pot actualitzar a setDataToHolder
            viewHolder.updateTextViewTemps( dataTemps, position );
            // Lowered straight after, so the flag is true only while the bind-time update runs.
            UtilsNfcDataHolder.setIsWritingPossibleData(false);
        }
    }

    // decideix si l'ítem es mostra o s'oculta
    @Override
    public int getItemViewType(int position) {

        // bits alts del byte 3 del bloc 13
        int speedAdjustBits = UtilsNfcDataHolder.getBlock(13)[3] >> 4;

        // For a block value from 0 to 15 the shift gives 0; for example, 0x20 gives 2.
        String parametre = arrayParametres.get(position);

        // Rows are matched by their displayed text against the t2, t3, t5 and t6 strings: t2 and
        // t3 appear only when speedAdjustBits is 0, t5 and t6 are always hidden, and every other
        // row is shown.
        if(parametre.equals(context.getString(R.string.t2)) || parametre.equals(context.getString(R.string.t3))){
            if (speedAdjustBits == 0){
                return ITEM_VISIBLE;
            }
            else{
                return ITEM_NO_VISIBLE;
            }

        }
        else if(parametre.equals(context.getString(R.string.t5)) || parametre.equals(context.getString(R.string.t6))){
            return ITEM_NO_VISIBLE;
        }
        else {
            return ITEM_VISIBLE;
        }
    }

    // Torna el tamany de la llista
    @Override
    public int getItemCount() {
        // The count comes from the description list alone; the other lists are read at the same
        // positions and must be no shorter.
        return arrayDescripcioTemps.size();
    }

    /**
     * Holds the views of one editable row and wires up its slider and buttons. Each handler looks
     * up its row with getLayoutPosition() when it runs, so a holder reused for another position
     * edits the right entry.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {

        private final SeekBar seekBarTemps;
        private final TextView textViewParametre; // mostra el parametre
        private final TextView textViewDescripcioTemps; // mostra el text descriptiu del parametre
        private final TextView textViewTemps; // mostra el valor del parametre en segons o minuts
        private final ImageButton buttonAdd; // botó per incrementar el valor del SeekBar
        private final ImageButton buttonSub; // botó per disminuir el valor del SeekBar
        private final ImageButton imageButtonMoreInfoTemps; // icona per informar
        private final ConstraintLayout layout; // layout que conté el seekBar i altres texts

         private ViewHolder(View itemView) {

             super(itemView);

             Log.i(TAG, "ViewHolder" );

             // busca els valors
             seekBarTemps = itemView.findViewById(R.id.seekBarTemps);
             textViewParametre = itemView.findViewById(R.id.textViewParametreTemps);
             textViewDescripcioTemps = itemView.findViewById(R.id.textViewDescripcioTemps);
             textViewTemps = itemView.findViewById(R.id.textViewTemps);

             buttonAdd = itemView.findViewById(R.id.buttonAdd);
             buttonSub = itemView.findViewById(R.id.buttonSub);

             imageButtonMoreInfoTemps = itemView.findViewById(R.id.imageButtonMoreInfoTemps);

             layout = itemView.findViewById(R.id.layout1);

            // For this client value, the info, add and remove buttons switch to an alternate icon
            // set; otherwise the layout's own icons stay.
            if (Utils.getCurrentClient() == Utils.FERROFLEX) {
                imageButtonMoreInfoTemps.setImageResource( R.drawable.ic_action_more_info_frx );
                buttonAdd.setImageResource( R.drawable.ic_action_add_frx );
                buttonSub.setImageResource( R.drawable.ic_action_remove_frx );
            }

             seekBarTemps.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                 public void onStartTrackingTouch(SeekBar bar) {
                 }

                 public void onStopTrackingTouch(SeekBar bar) {
                 }

                 // Crida el mètode just després d'haver canviat el valor del SeekBar
                 public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

                     // Runs for both user and programmatic changes. A value under the row minimum
                     // is pushed back up: with a minimum of 4, a drag to 1 sets the bar to 4 and
                     // carries on with 4.
                     int minValue = arraySeekBarMinValue.get(getLayoutPosition());

                     // evitem que es puguin triar valors per sota el mínim
                     if( progress < minValue ) {
                         bar.setProgress( minValue );
                         progress = minValue;
                     }

                     // només actualitza dades i colors si l'usuari ha tocat la barra
                     if( userTouch ) {

                         // Cleared before saving, so only a change that follows a touch event is
                         // treated as the user's. The position is then marked as coloured, and
                         // later binds read that mark.
                         userTouch = false;

                         Utils.changeBackgroundItem( context, layout, itemView );

                         UtilsNfcDataHolder.setTempsIsSliderColored( true, getLayoutPosition() );
                         updateTextViewTemps( progress, getLayoutPosition() );
                     }

                     // Applies the stored colour state on every change, including programmatic
                     // ones, so a recycled row shows the colour its current position last
                     // recorded.
                     if(UtilsNfcDataHolder.getTempsIsSliderColored(getLayoutPosition())) {
                         userTouch = false;

                         Utils.changeBackgroundItem(context, layout, itemView);
                     }
                     else {
                         itemView.setBackgroundColor(context.getResources().getColor(R.color.backgroud));
                         layout.setBackground(context.getResources().getDrawable(R.drawable.rounded_layout_parametres));
                     }
                 }
             });

             // identifiquem que l'usuari ha tocat el seekBar
             seekBarTemps.setOnTouchListener(( v, event ) -> {
                 userTouch = true;
                 // Returning false lets the SeekBar still handle the touch and move its thumb.
                 return false;
             });


             // A single tap moves the value by one step; see increment and decrement.
             buttonAdd.setOnClickListener(view -> increment());

             buttonSub.setOnClickListener(view -> decrement());

             // mentre es manté premut el botó, el valor s'incrementa repetidament
             buttonAdd.setOnLongClickListener(view -> {
                 // Starts the repeat loop from this holder; returning false leaves the long click
                 // unconsumed.
                 mAutoIncrement = true;
                 repeatUpdateHandler.post(new RptUpdater());
                 return false;
             });

             // atura l'increment automàtic quan es deixa anar el botó
             buttonAdd.setOnTouchListener((v, event) -> {

                 // Lifting or cancelling the touch clears the flag, and the next RptUpdater run
                 // then stops posting.
                 if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && mAutoIncrement)
                     mAutoIncrement = false;

                 return false;
             });

             buttonSub.setOnLongClickListener(view -> {
                 mAutoDecrement = true;
                 repeatUpdateHandler.post(new RptUpdater());
                 return false;
             });

             buttonSub.setOnTouchListener((v, event) -> {
                 if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && mAutoDecrement)
                     mAutoDecrement = false;
                 return false;
             });

             imageButtonMoreInfoTemps.setOnClickListener(view -> {
                 // arrayMoreInfoTemps holds string resource IDs, which are resolved here to give
                 // the row's dialog text.
                 Utils.alertDialogMoreInfo( context, context.getString(arrayMoreInfoTemps.get(getLayoutPosition())));
             });
         }


        /**
         * Steps up by one, capped at the slider maximum: with a maximum of 240 and progress 240,
         * it stays at 240. It saves the value and marks the row itself, because onProgressChanged
         * does that only when userTouch is set.
         */
        private void increment() {

            int progress = seekBarTemps.getProgress() + 1;

            if( progress > seekBarTemps.getMax() ){
                progress = seekBarTemps.getMax();
            }

            seekBarTemps.setProgress( progress );

            updateTextViewTemps( progress, getLayoutPosition() );

            Utils.changeBackgroundItem( context, layout, itemView );

            UtilsNfcDataHolder.setTempsIsSliderColored( true, getLayoutPosition() );


        }

        /**
         * Steps down by one but not below the row minimum: with a minimum of 4, progress 5 gives 4
         * and progress 4 stays at 4. Like increment, it saves the value and marks the row coloured
         * itself.
         */
        private void decrement() {

            int minValue = arraySeekBarMinValue.get(getLayoutPosition());

            // evitem que es puguin triar valors per sota el mínim
            int progress;
            if( seekBarTemps.getProgress() > minValue ) {
                progress = seekBarTemps.getProgress() - 1;;
            } else {
                progress = minValue;
            }

            seekBarTemps.setProgress(progress);

            updateTextViewTemps( progress, getLayoutPosition() );


            Utils.changeBackgroundItem( context, layout, itemView );

            UtilsNfcDataHolder.setTempsIsSliderColored( true, getLayoutPosition() );

        }

        // mostra el valor amb el format de l'ítem i el desa al holder de dades
        private void updateTextViewTemps( final int progress, int itemPos) {

            // Quarter-second units: progress 10 shows as 2.5s.
            double timeStringSeconds = (double)progress / 4;

            // Splits the value into minutes and remaining seconds: progress 125 gives 2 and 5,
            // shown as 2m 05s.
            int Minuts = progress / 60;
            int Seconds = progress - Minuts * 60;

            // Writes the value back so the shared list holds each row's current setting.
            arrayDataTemps.set(itemPos, progress);

            // The format and the byte layout depend only on the row position, so the list order
            // must match these cases. Positions 3 to 5 use quarter seconds in one byte, 12 to 16
            // use whole seconds in one byte, and the rest use minutes plus seconds in two bytes.
            switch (itemPos) {
                case 3:
                case 4:
                case 5:
                    textViewTemps.setText( timeStringSeconds + "s" );
                    setDataToHolderData1Bytes( progress, itemPos);
                    break;
                case 0:
                case 1:
                case 2:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                // Unlisted positions, such as 17 or more, also fall here;
                // setDataToHolderData2Bytes has no case for them, so only the text and
                // arrayDataTemps change.
                default:
                    textViewTemps.setText( Minuts + "m " + String.format( "%02d", Seconds ) + "s" );
                    setDataToHolderData2Bytes( Minuts, Seconds, itemPos);
                    break;
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    // Whole seconds: progress 30 shows as 30s.
                    textViewTemps.setText( progress + "s" );
                    setDataToHolderData1Bytes( progress, itemPos);
                    break;
            }

        }

        private void setDataToHolderData1Bytes( final int progress, int itemPos ) {

            // Only the low eight bits are kept: progress 200 becomes the byte -56, which carries
            // the same bits as 200. Positions without a case below write nothing.
            byte data = (byte) progress;

            switch (itemPos) {
                case 3:
                    UtilsNfcDataHolder.setByteToBlock(data, 9, 2); // 0x09 - 0d09
                    break;
                case 4:
                    UtilsNfcDataHolder.setByteToBlock(data, 9, 3); // 0x09 - 0d09
                    break;
                case 5:
                    UtilsNfcDataHolder.setByteToBlock(data, 10, 0); // 0x0A - 0d10
                    break;
                case 12:
                    UtilsNfcDataHolder.setByteToBlock(data, 11, 1); // 0x0B - 0d11
                    break;
                case 13:
                    UtilsNfcDataHolder.setByteToBlock(data, 11, 2); // 0x0B - 0d11
                    break;
                case 14:
                    UtilsNfcDataHolder.setByteToBlock(data, 11, 3); // 0x0B - 0d11
                    break;
                case 15:
                    UtilsNfcDataHolder.setByteToBlock(data, 6, 0); // 0x06 - 0d06
                    break;
                case 16:
                    UtilsNfcDataHolder.setByteToBlock(data, 6, 1); // 0x06 - 0d06
                    break;

            }

        }

        // desa minuts i segons en dos bytes consecutius del bloc corresponent
        private void setDataToHolderData2Bytes(int Minutes, int Seconds, int itemPos) {

            // Minutes go in the first byte and seconds in the next one; position 7 spans the end
            // of block 10 and the start of block 11. Seconds arrive in the range 0 to 59 because
            // of the split in updateTextViewTemps.
            switch (itemPos) {
                case 0:
                    UtilsNfcDataHolder.setByteToBlock((byte) Minutes, 8, 0);
                    UtilsNfcDataHolder.setByteToBlock((byte) Seconds, 8, 1);
                    break;
                case 1:
                    UtilsNfcDataHolder.setByteToBlock((byte) Minutes, 8, 2);
                    UtilsNfcDataHolder.setByteToBlock((byte) Seconds, 8, 3);
                    break;
                case 2:
                    UtilsNfcDataHolder.setByteToBlock((byte) Minutes, 9, 0);
                    UtilsNfcDataHolder.setByteToBlock((byte) Seconds, 9, 1);
                    break;
                case 6:
                    UtilsNfcDataHolder.setByteToBlock((byte) Minutes, 10, 1);
                    UtilsNfcDataHolder.setByteToBlock((byte) Seconds, 10, 2);
                    break;
                case 7:
                    UtilsNfcDataHolder.setByteToBlock((byte) Minutes, 10, 3);
                    UtilsNfcDataHolder.setByteToBlock((byte) Seconds, 11, 0);
                    break;
                case 8:
                    UtilsNfcDataHolder.setByteToBlock((byte) Minutes, 4, 0);
                    UtilsNfcDataHolder.setByteToBlock((byte) Seconds, 4, 1);
                    break;
                case 9:
                    UtilsNfcDataHolder.setByteToBlock((byte) Minutes, 4, 2);
                    UtilsNfcDataHolder.setByteToBlock((byte) Seconds, 4, 3);
                    break;
                case 10:
                    UtilsNfcDataHolder.setByteToBlock((byte) Minutes, 5, 0);
                    UtilsNfcDataHolder.setByteToBlock((byte) Seconds, 5, 1);
                    break;
                case 11:
                    UtilsNfcDataHolder.setByteToBlock((byte) Minutes, 5, 2);
                    UtilsNfcDataHolder.setByteToBlock((byte) Seconds, 5, 3);
                    break;
            }

        }

        /**
         * Each run does one step and posts a fresh instance 25 ms later, so a held button moves
         * the value about 40 steps per second. When both flags are false it posts nothing and the
         * loop ends; if both are set, increment wins.
         */
        class RptUpdater implements Runnable {
            public void run() {
                if(mAutoIncrement){
                    increment();
                    repeatUpdateHandler.postDelayed( new RptUpdater(), 25 );
                } else if(mAutoDecrement){
                    decrement();
                    repeatUpdateHandler.postDelayed( new RptUpdater(), 25 );
                }
            }
        }
    }

    /**
     * Holder for hidden rows; it has no views to fill, so onBindViewHolder skips it.
     */
    private class NothingViewHolder extends RecyclerView.ViewHolder {
        private NothingViewHolder(View itemView) {
            super(itemView);

        }
    }

}
