/*
 * Builds a scrollable list of timing parameters for the device held in UtilsNfcDataHolder, one row
 * per parameter. onCreateView inflates the layout, creates six empty parallel lists, hands them to
 * a RecyclerAdapterTemps and then calls initArrays to fill them. initArrays fills all six lists
 * from string resources, fixed slider limits and bytes read through UtilsNfcDataHolder.getBlock.
 * The same index in every list describes the same row, and the lists grow from six rows to
 * seventeen when the device is DUAL2H.
 */
package ixdatix.aerf.eu.aerfsetapp;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class FragmentViewPagerTemps extends Fragment {
    private static final String TAG = "TEST - FrgVPagerTemps";

    /**
     * Rows are stacked vertically by a LinearLayoutManager in onCreateView.
     */
    private RecyclerView recyclerViewsTemps;
    /**
     * Per-row titles from the t1..tH string resources, one entry per row.
     */
    private ArrayList<String> arrayParametres;
    private ArrayList<String> arrayDescripcioTemps;
    /**
     * Upper and lower slider limits per row, in the same units as arrayDataTemps.
     */
    private ArrayList<Integer> arraySeekBarMaxValue;
    private ArrayList<Integer> arraySeekBarMinValue;
    /**
     * Current value per row, decoded from the tag blocks in initArrays.
     */
    private ArrayList<Integer> arrayDataTemps;
    /**
     * Holds string resource ids rather than text, unlike the two String lists.
     */
    private ArrayList<Integer> arrayMoreInfoTemps;
    private RecyclerAdapterTemps recyclerAdapterTemps;

    /**
     * The Android framework recreates fragments through a public no-argument constructor, so this
     * one must stay.
     */
    public FragmentViewPagerTemps(){
        // Fragment Constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(TAG, "onAttach()");
    }

    public View onCreateView(LayoutInflater Inflater, ViewGroup Container, Bundle SavedInstanceState) {
        Log.i(TAG, "onCreateView()");

        View fView = Inflater.inflate(R.layout.fragment_view_pager_temps, Container, false);

        // New lists are created on every onCreateView, so each recreated view starts from empty
        // lists rather than rows left by an earlier view.
        arrayParametres = new ArrayList<String>();
        arrayDescripcioTemps = new ArrayList<String>();
        arraySeekBarMaxValue = new ArrayList<Integer>();
        arraySeekBarMinValue = new ArrayList<Integer>();
        arrayDataTemps = new ArrayList<Integer>();
        arrayMoreInfoTemps = new ArrayList<Integer>();

        recyclerViewsTemps = fView.findViewById(R.id.recyclerViewTemps);

        // Declares that the RecyclerView's own size does not depend on how many rows the adapter
        // has.
        recyclerViewsTemps.setHasFixedSize(true);
        // The argument order is labels, descriptions, max, current value, min, more-info ids,
        // which differs from the order of the fields; swapping min and data here would mix up
        // limits and values.
        recyclerAdapterTemps = new RecyclerAdapterTemps(getActivity(), arrayParametres, arrayDescripcioTemps,
                arraySeekBarMaxValue, arrayDataTemps, arraySeekBarMinValue, arrayMoreInfoTemps);
        recyclerViewsTemps.setAdapter(recyclerAdapterTemps);
        recyclerViewsTemps.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerViewsTemps.setItemAnimator(new DefaultItemAnimator());

        // The lists are given to the adapter while still empty and filled here afterwards, with no
        // notify call in between.
        initArrays();

        // GENERATE VIEW
        return fView;
    }

    /**
     * Appends six common rows, then eleven more for DUAL2H, keeping all six lists the same length
     * in the same row order. Adding a parameter means adding one entry to each list at the same
     * position.
     */
    public void initArrays(){
        arrayParametres.clear();
        arrayDescripcioTemps.clear();
        arraySeekBarMaxValue.clear();
        arraySeekBarMinValue.clear();
        arrayDataTemps.clear();

        arrayParametres.add(getString(R.string.t1));
        arrayParametres.add(getString(R.string.t2));
        arrayParametres.add(getString(R.string.t3));
        arrayParametres.add(getString(R.string.t4));
        arrayParametres.add(getString(R.string.t5));
        arrayParametres.add(getString(R.string.t6));

        arrayDescripcioTemps.add(getString(R.string.t1_temps_b_auto));
        // Rows 2 and 3 use different description texts for DUAL2H than for every other device
        // type.
        if(UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.DUAL2H)) {
            arrayDescripcioTemps.add(getString(R.string.t2_temps_obrir));
            arrayDescripcioTemps.add(getString(R.string.t3_temps_tancar));
        }else{
            arrayDescripcioTemps.add(getString(R.string.t2_temps_obrir_power));
            arrayDescripcioTemps.add(getString(R.string.t3_temps_tancar_power));
        }
        arrayDescripcioTemps.add(getString(R.string.t4_temps_inversio));
        arrayDescripcioTemps.add(getString(R.string.t5_temps_inhibicio));
        arrayDescripcioTemps.add(getString(R.string.t6_temps_inhicio_arranc_foto));

        // Maximums of 900 for the first three rows; a value packed as 15 * 60 + 0 reaches exactly
        // 900.
        arraySeekBarMaxValue.add(900);
        arraySeekBarMaxValue.add(900);
        arraySeekBarMaxValue.add(900);
        arraySeekBarMaxValue.add(12);
        arraySeekBarMaxValue.add(255);
        arraySeekBarMaxValue.add(28);

        arraySeekBarMinValue.add(0);
        arraySeekBarMinValue.add(1);
        arraySeekBarMinValue.add(1);
        // Row 4 may go down to 0 only on POWER_FRX or POWER_VAR_FRX; all other devices keep a
        // minimum of 1.
        if(UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_FRX) || (UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_VAR_FRX))){
            arraySeekBarMinValue.add(0);
        }else {
            arraySeekBarMinValue.add(1);
        }
        arraySeekBarMinValue.add(1);
        arraySeekBarMinValue.add(1);

        // Pairs of bytes are combined as first * 60 + second, for example bytes 2 and 30 give 2 *
        // 60 + 30 = 150. Block 8 bytes 0 and 1 give row 1, bytes 2 and 3 give row 2.
        arrayDataTemps.add(UtilsNfcDataHolder.getBlock(8)[0]*60 + UtilsNfcDataHolder.getBlock(8)[1]);
        arrayDataTemps.add(UtilsNfcDataHolder.getBlock(8)[2]*60 + UtilsNfcDataHolder.getBlock(8)[3]);
        arrayDataTemps.add(UtilsNfcDataHolder.getBlock(9)[0]*60 + UtilsNfcDataHolder.getBlock(9)[1]);
        // Rows 4 to 6 are single bytes (block 9 bytes 2 and 3, block 10 byte 0), masked with 0xFF
        // so each value falls in 0..255, matching the 255 maximum on row 5.
        arrayDataTemps.add(UtilsNfcDataHolder.getBlock(9)[2] & 0xFF);
        arrayDataTemps.add(UtilsNfcDataHolder.getBlock(9)[3] & 0xFF);
        arrayDataTemps.add(UtilsNfcDataHolder.getBlock(10)[0] & 0xFF);

        // Every row gets an entry here too, so the more-info list stays as long as the other
        // lists.
        arrayMoreInfoTemps.add(R.string.t1_more_info);
        arrayMoreInfoTemps.add(R.string.t2_more_info);
        arrayMoreInfoTemps.add(R.string.t3_more_info);
        arrayMoreInfoTemps.add(R.string.t4_more_info);
        arrayMoreInfoTemps.add(R.string.t5_more_info);
        arrayMoreInfoTemps.add(R.string.t6_more_info);

        // DUAL 2H
        if(UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.DUAL2H)){
            // The eleven DUAL2H rows follow the six common ones, giving seventeen rows in total.
            arrayParametres.add(getString(R.string.t7));
            arrayParametres.add(getString(R.string.t8));
            arrayParametres.add(getString(R.string.t9));
            arrayParametres.add(getString(R.string.tA));
            arrayParametres.add(getString(R.string.tB));
            arrayParametres.add(getString(R.string.tC));
            arrayParametres.add(getString(R.string.tD));
            arrayParametres.add(getString(R.string.tE));
            arrayParametres.add(getString(R.string.tF));
            arrayParametres.add(getString(R.string.tG));
            arrayParametres.add(getString(R.string.tH));

            arrayDescripcioTemps.add(getString(R.string.t7_temps_obrir_M2));
            arrayDescripcioTemps.add(getString(R.string.t8_temps_tancar_M2));
            arrayDescripcioTemps.add(getString(R.string.t9_temps_amortiguacio_obrir_M1));
            arrayDescripcioTemps.add(getString(R.string.tA_temps_amortiguacio_tancar_M1));
            arrayDescripcioTemps.add(getString(R.string.tB_temps_amortiguacio_obrir_M2));
            arrayDescripcioTemps.add(getString(R.string.tC_temps_amortiguacio_tancar_M2));
            arrayDescripcioTemps.add(getString(R.string.tD_temps_desfassatge_M1));
            arrayDescripcioTemps.add(getString(R.string.tE_temps_desfassatge_M2));
            arrayDescripcioTemps.add(getString(R.string.tF_temps_obrir_1_fulla));
            arrayDescripcioTemps.add(getString(R.string.tG_temps_inhibicio_presostato_M1));
            arrayDescripcioTemps.add(getString(R.string.tH_temps_inhibicio_presostato_M2));

            // Six paired values capped at 300, then three single-byte rows capped at 30, 30 and
            // 60, and two more capped at 30.
            arraySeekBarMaxValue.add(300);
            arraySeekBarMaxValue.add(300);
            arraySeekBarMaxValue.add(300);
            arraySeekBarMaxValue.add(300);
            arraySeekBarMaxValue.add(300);
            arraySeekBarMaxValue.add(300);
            arraySeekBarMaxValue.add(30);
            arraySeekBarMaxValue.add(30);
            arraySeekBarMaxValue.add(60);
            arraySeekBarMaxValue.add(30);
            arraySeekBarMaxValue.add(30);

            // Only the seventh and eighth DUAL2H rows allow 0; the rest start at 1.
            arraySeekBarMinValue.add(1);
            arraySeekBarMinValue.add(1);
            arraySeekBarMinValue.add(1);
            arraySeekBarMinValue.add(1);
            arraySeekBarMinValue.add(1);
            arraySeekBarMinValue.add(1);
            arraySeekBarMinValue.add(0);
            arraySeekBarMinValue.add(0);
            arraySeekBarMinValue.add(1);
            arraySeekBarMinValue.add(1);
            arraySeekBarMinValue.add(1);

            // The second pair spans two blocks, taking block 10 byte 3 times 60 plus block 11 byte
            // 0. The next four pairs come from blocks 4 and 5.
            arrayDataTemps.add(UtilsNfcDataHolder.getBlock(10)[1]*60 + UtilsNfcDataHolder.getBlock(10)[2]);
            arrayDataTemps.add(UtilsNfcDataHolder.getBlock(10)[3]*60 + UtilsNfcDataHolder.getBlock(11)[0]);
            arrayDataTemps.add(UtilsNfcDataHolder.getBlock(4)[0]*60 + UtilsNfcDataHolder.getBlock(4)[1]);
            arrayDataTemps.add(UtilsNfcDataHolder.getBlock(4)[2]*60 + UtilsNfcDataHolder.getBlock(4)[3]);
            arrayDataTemps.add(UtilsNfcDataHolder.getBlock(5)[0]*60 + UtilsNfcDataHolder.getBlock(5)[1]);
            arrayDataTemps.add(UtilsNfcDataHolder.getBlock(5)[2]*60 + UtilsNfcDataHolder.getBlock(5)[3]);
            // The last five rows are single bytes taken with a plain cast: block 11 bytes 1 to 3,
            // then block 6 bytes 0 and 1.
            arrayDataTemps.add((int) UtilsNfcDataHolder.getBlock(11)[1]);
            arrayDataTemps.add((int) UtilsNfcDataHolder.getBlock(11)[2]);
            arrayDataTemps.add((int) UtilsNfcDataHolder.getBlock(11)[3]);
            arrayDataTemps.add((int) UtilsNfcDataHolder.getBlock(6)[0]);
            arrayDataTemps.add((int) UtilsNfcDataHolder.getBlock(6)[1]);

            // These eleven ids line up with the eleven DUAL2H rows added above, in the same order.
            arrayMoreInfoTemps.add(R.string.t7_more_info);
            arrayMoreInfoTemps.add(R.string.t8_more_info);
            arrayMoreInfoTemps.add(R.string.t9_more_info);
            arrayMoreInfoTemps.add(R.string.tA_more_info);
            arrayMoreInfoTemps.add(R.string.tB_more_info);
            arrayMoreInfoTemps.add(R.string.tC_more_info);
            arrayMoreInfoTemps.add(R.string.tD_more_info);
            arrayMoreInfoTemps.add(R.string.tE_more_info);
            arrayMoreInfoTemps.add(R.string.tF_more_info);
            arrayMoreInfoTemps.add(R.string.tG_more_info);
            arrayMoreInfoTemps.add(R.string.tH_more_info);
        }
    }
}
