/*
 * Builds rows for the parameters named by R.string.F1 to F4, and on DUAL2H equipment F5 to F9, and
 * shows them through RecyclerAdapterDestello. Six parallel lists hold, per row, the name,
 * description, spinner string-array id, current value, seek bar maximum and more-info string id.
 * The lists are created empty, handed to the adapter, and then filled by initArrays, so the
 * adapter must keep reading those same list objects. Values are decoded from blocks 14, 15 and 6
 * of UtilsNfcDataHolder.
 */
package ixdatix.aerf.eu.aerfsetapp;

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

public class FragmentViewPagerDestello extends Fragment{
	private static final String TAG = "TEST - FrgVPagDestello";

	// FRAGMENT RESOURCES
	private RecyclerView recyclerViewsDestello;
	private RecyclerAdapterDestello recyclerAdapterDestello;
	private ArrayList<String> arrayParametresDestello;
	private ArrayList<String> arrayDescripcioDestello;
	private ArrayList<Integer> arrayStringsSpinners;
	private ArrayList<Integer> arrayDataDestello;
	private ArrayList<Integer> arraySeekBarMaxValue;

	private ArrayList<Integer> arrayMoreInfoDestello;
	
	// ONCREATEVIEW()
	// ################################################################################################################
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView()");
		View views = inflater.inflate(R.layout.fragment_view_pager_destello, container, false);

		// ARRAYS
		// #########################################################################################################

		arrayParametresDestello = new ArrayList<>();
		arrayDescripcioDestello = new ArrayList<>();
		arrayStringsSpinners = new ArrayList<>();
		arrayDataDestello = new ArrayList<>();
		arraySeekBarMaxValue = new ArrayList<>();
		arrayMoreInfoDestello=new ArrayList<>();

		// FRAGMENTS RECYCLER VIEW ADAPTER
		// #########################################################################################################

        recyclerViewsDestello = views.findViewById(R.id.recyclerViewDestello);
        // A fixed size lets the RecyclerView skip measuring itself again when its items change.
        recyclerViewsDestello.setHasFixedSize(true);
        recyclerAdapterDestello = new RecyclerAdapterDestello(getActivity(), arrayParametresDestello,
                arrayDescripcioDestello, arrayStringsSpinners, arrayDataDestello, arraySeekBarMaxValue, arrayMoreInfoDestello);
        recyclerViewsDestello.setAdapter(recyclerAdapterDestello);
        recyclerViewsDestello.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerViewsDestello.setItemAnimator(new DefaultItemAnimator());

		// ARRAYS
		// #########################################################################################################

		initArrays();

		return views;

	}
	
	// INITIALIZEARRAYS()
	// ################################################################################################################
	public void initArrays() {

        // Appends without clearing; every list must receive its entries in the same row order so
        // that index i describes a single row.
        arrayParametresDestello.add(getString(R.string.F1));
        arrayParametresDestello.add(getString(R.string.F2));
        arrayParametresDestello.add(getString(R.string.F3));
        arrayParametresDestello.add(getString(R.string.F4));

        arrayDescripcioDestello.add(getString(R.string.F1_funcio_obrir));
        arrayDescripcioDestello.add(getString(R.string.F2_funcio_oberta));
        arrayDescripcioDestello.add(getString(R.string.F3_funcio_tancar));
        arrayDescripcioDestello.add(getString(R.string.F4_predestello));

		// F1 to F3 use the no0_si1_intermitent2 array, F4 the no0_si1 array.
		arrayStringsSpinners.add(R.array.no0_si1_intermitent2);
		arrayStringsSpinners.add(R.array.no0_si1_intermitent2);
		arrayStringsSpinners.add(R.array.no0_si1_intermitent2);
		arrayStringsSpinners.add(R.array.no0_si1);

		// F1 is the high nibble of byte 1 of block 14 and F2 its two lowest bits; a byte of 0x21
		// gives 0x21 >> 4 = 2 and 0x21 & 0x03 = 1.
		arrayDataDestello.add(UtilsNfcDataHolder.getBlock(14)[1] >> 4);
		arrayDataDestello.add(UtilsNfcDataHolder.getBlock(14)[1]&0x03);
		// F3 and F4 come from byte 2 in the same way.
		arrayDataDestello.add(UtilsNfcDataHolder.getBlock(14)[2] >> 4);
		arrayDataDestello.add(UtilsNfcDataHolder.getBlock(14)[2]&0x03);

		// One maximum per row, 300 for each of F1 to F4.
		arraySeekBarMaxValue.add(300);
		arraySeekBarMaxValue.add(300);
		arraySeekBarMaxValue.add(300);
		arraySeekBarMaxValue.add(300);

		arrayMoreInfoDestello.add(R.string.F1_more_info);
		arrayMoreInfoDestello.add(R.string.F2_more_info);			
		arrayMoreInfoDestello.add(R.string.F3_more_info);			
		arrayMoreInfoDestello.add(R.string.F4_more_info);			

		// DUAL2H adds five rows, F5 to F9, to the name, description, value, maximum and more-info
		// lists but only four spinner ids, so the spinner list ends with eight entries against
		// nine in the others.
		if (UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.DUAL2H)) {
			arrayParametresDestello.add(getString(R.string.F5));
			arrayParametresDestello.add(getString(R.string.F6));
			arrayParametresDestello.add(getString(R.string.F7));
			arrayParametresDestello.add(getString(R.string.F8));
			arrayParametresDestello.add(getString(R.string.F9));

			arrayDescripcioDestello.add(getString(R.string.F5_funcio_luz_garaje));
			arrayDescripcioDestello.add(getString(R.string.F6_funcio_semafor));
			arrayDescripcioDestello.add(getString(R.string.F7_obrir_interior_semafor));
			arrayDescripcioDestello.add(getString(R.string.F8_obrir_exterior_semafor));
			arrayDescripcioDestello.add(getString(R.string.F9_temps_semafor));

			// Spinner ids for F5 to F8 in row order; F9 gets none.
			arrayStringsSpinners.add(R.array.impuls3seg0_temp1min1_temp2min2_temp4min3);
			arrayStringsSpinners.add(R.array.no0_normal1_regtrafic2);
			arrayStringsSpinners.add(R.array.canal10_canal21_canal32_canal43);
			arrayStringsSpinners.add(R.array.canal10_canal21_canal32_canal43);

			// F5 and F6 come from byte 2 of block 15, F7 and F8 from byte 3, each split into the
			// high nibble and the two lowest bits.
			arrayDataDestello.add(UtilsNfcDataHolder.getBlock(15)[2] >> 4);
			arrayDataDestello.add(UtilsNfcDataHolder.getBlock(15)[2]&0x03);
			arrayDataDestello.add(UtilsNfcDataHolder.getBlock(15)[3] >> 4);
			arrayDataDestello.add(UtilsNfcDataHolder.getBlock(15)[3]&0x03);
			// F9 combines two bytes of block 6 as byte 2 × 60 + byte 3; bytes 2 and 30 give 2 × 60
			// + 30 = 150, inside the maximum of 300 added for it below.
			arrayDataDestello.add(UtilsNfcDataHolder.getBlock(6)[2]*60+UtilsNfcDataHolder.getBlock(6)[3]);

			// Maximums for F5 to F9, again 300 each.
			arraySeekBarMaxValue.add(300);
			arraySeekBarMaxValue.add(300);
			arraySeekBarMaxValue.add(300);
			arraySeekBarMaxValue.add(300);
			arraySeekBarMaxValue.add(300);

			arrayMoreInfoDestello.add(R.string.F5_more_info);
			arrayMoreInfoDestello.add(R.string.F6_more_info);			
			arrayMoreInfoDestello.add(R.string.F7_more_info);			
			arrayMoreInfoDestello.add(R.string.F8_more_info);			
			arrayMoreInfoDestello.add(R.string.F9_more_info);			
		}
	}
}
