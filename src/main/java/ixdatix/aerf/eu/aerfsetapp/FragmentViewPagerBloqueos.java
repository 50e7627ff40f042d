/*
 * Builds rows for the parameters named by R.string.I1 to I4, plus I6 on DUAL2H equipment, and
 * shows them through RecyclerAdapterBloqueos. Five parallel lists hold, per row, the name, the
 * description, a spinner string-array id, the current value and a more-info string id, so entry i
 * of each list belongs to row i. The lists are created empty, handed to the adapter, and only then
 * filled by initArrays, so the adapter must keep reading those same list objects. Current values
 * are decoded from block 22 of UtilsNfcDataHolder.
 */
package ixdatix.aerf.eu.aerfsetapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class FragmentViewPagerBloqueos extends Fragment{

	private static final String TAG = "TEST - FrgVPagDestello";

	// FRAGMENT RESOURCES
	private RecyclerView recyclerViewsBloqueos;
	private RecyclerAdapterBloqueos recyclerAdapterBloqueos;
	private ArrayList<String> arrayParametresBloqueos;
	private ArrayList<String> arrayDescripcioBloqueos;
	private ArrayList<Integer> arrayDataBloqueos;
	private ArrayList<Integer> arrayStringsSpinners;
	private ArrayList<Integer> arrayMoreInfoBloqueos;

	// ONCREATEVIEW()
	// ################################################################################################################
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View views = inflater.inflate(R.layout.fragment_view_pager_bloqueos, container, false);

		// ARRAYS
		// #########################################################################################################
		arrayParametresBloqueos = new ArrayList<>();
		arrayDescripcioBloqueos = new ArrayList<>();
		arrayStringsSpinners = new ArrayList<>();
		arrayDataBloqueos = new ArrayList<>();
		arrayMoreInfoBloqueos=new ArrayList<>();


		
        // RECYCLERVIEW
		// #########################################################################################################
        recyclerViewsBloqueos = views.findViewById(R.id.recyclerViewBloqueos);
        // A fixed size lets the RecyclerView skip measuring itself again when its items change.
        recyclerViewsBloqueos.setHasFixedSize(true);
        recyclerAdapterBloqueos = new RecyclerAdapterBloqueos(getActivity(),arrayParametresBloqueos, 
        		arrayDescripcioBloqueos, arrayStringsSpinners, arrayDataBloqueos, arrayMoreInfoBloqueos);
        recyclerViewsBloqueos.setAdapter(recyclerAdapterBloqueos);
        recyclerViewsBloqueos.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerViewsBloqueos.setItemAnimator(new DefaultItemAnimator());

		// INITIALIZE ARRAYS
		// #########################################################################################################

        initArrays();

		return views;

	}
	
	// INITIALIZEARRAYS()
	// ################################################################################################################
	public void initArrays() {

        // Adds to the lists without clearing them, so each call appends another set of rows;
        // onCreateView calls it once, after making new empty lists.
        arrayParametresBloqueos.add(getString(R.string.I1));
        arrayParametresBloqueos.add(getString(R.string.I2));
        arrayParametresBloqueos.add(getString(R.string.I3));
        arrayParametresBloqueos.add(getString(R.string.I4));

        arrayDescripcioBloqueos.add(getString(R.string.I1_pulsadors));
        arrayDescripcioBloqueos.add(getString(R.string.I2_targeta_radio));
        arrayDescripcioBloqueos.add(getString(R.string.I3_programacions));
        arrayDescripcioBloqueos.add(getString(R.string.I4_quadre));

		// All four rows use the no0_si1 spinner array.
		arrayStringsSpinners.add(R.array.no0_si1);
		arrayStringsSpinners.add(R.array.no0_si1);
		arrayStringsSpinners.add(R.array.no0_si1);
		arrayStringsSpinners.add(R.array.no0_si1);

		// I1 takes the high nibble of byte 2 of block 22 and I2 its two lowest bits; a byte of
		// 0x12 gives 0x12 >> 4 = 1 and 0x12 & 0x03 = 2. Bits 2 and 3 are read by neither.
		arrayDataBloqueos.add(UtilsNfcDataHolder.getBlock(22)[2] >> 4);
		arrayDataBloqueos.add(UtilsNfcDataHolder.getBlock(22)[2]&0x03);
		// I3 and I4 are decoded from byte 3 in the same way.
		arrayDataBloqueos.add(UtilsNfcDataHolder.getBlock(22)[3] >> 4);
		arrayDataBloqueos.add(UtilsNfcDataHolder.getBlock(22)[3]&0x03);

		arrayMoreInfoBloqueos.add(R.string.I1_more_info);
		arrayMoreInfoBloqueos.add(R.string.I2_more_info);			
		arrayMoreInfoBloqueos.add(R.string.I3_more_info);			
		arrayMoreInfoBloqueos.add(R.string.I4_more_info);			

		// On DUAL2H a fifth name, description and more-info entry are added but no spinner id or
		// value, so those two lists stay at four entries while the other three hold five.
		if (UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.DUAL2H)) {
			arrayParametresBloqueos.add(getString(R.string.I6));

			arrayDescripcioBloqueos.add(getString(R.string.I6_password));

			arrayMoreInfoBloqueos.add(R.string.I6_more_info);			
		}
	}
}
