/*
 * Builds the encoder settings page: a fragment inflates a list, hands five parallel lists to
 * RecyclerAdapterEncoder, then fills them in initArrays. Each row is one parameter and takes the
 * entry at the same index from every list: a label, a description, a spinner array resource, a
 * current value cut out of stored NFC blocks, and a help-text resource. Which rows appear, and
 * which spinner arrays they use, depends on the equipment type from UtilsNfcDataHolder.getEquip().
 * The values come from blocks 13, 14 and 15 of that holder.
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

public class FragmentViewPagerEncoder extends Fragment
{
    private static final String TAG = "TEST - FrgVPagerEncoder";

    private ArrayList<String> arrayParametresEncoder;
    private ArrayList<String> arrayDescripcioEncoder;
    /**
     * Array resource ids, not strings; each one names the option list for one row's spinner.
     */
    private ArrayList<Integer> arrayStringsSpinners;
    /**
     * Current setting per row, taken from bits of the stored blocks; the values masked with 0x03
     * lie in 0 to 3.
     */
    private ArrayList<Integer> arrayDataEncoder;
    /**
     * String resource ids, left unresolved, unlike the labels and descriptions, which are fetched
     * with getString.
     */
    private ArrayList<Integer> arrayMoreInfoEncoder;
    private RecyclerView recyclerViewsEncoder;
    private RecyclerAdapterEncoder recyclerAdapterEncoder;

    public FragmentViewPagerEncoder() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");

        View rootView = inflater.inflate(R.layout.fragment_view_pager_encoder, container, false);

        // Fresh lists on each view creation, so a recreated view starts empty instead of showing
        // every row twice.
        arrayParametresEncoder = new ArrayList<>();
        arrayDescripcioEncoder = new ArrayList<>();
        arrayStringsSpinners = new ArrayList<>();
        arrayDataEncoder = new ArrayList<>();
        arrayMoreInfoEncoder = new ArrayList<>();

        recyclerViewsEncoder = rootView.findViewById(R.id.recyclerViewEncoder);
        // Tells RecyclerView that item changes do not alter its own size, so it can skip
        // re-measuring itself.
        recyclerViewsEncoder.setHasFixedSize(true);     //mejor rendimiento ??
        recyclerAdapterEncoder = new RecyclerAdapterEncoder(getActivity(), arrayParametresEncoder, arrayDescripcioEncoder, arrayStringsSpinners, arrayDataEncoder, arrayMoreInfoEncoder);
        recyclerViewsEncoder.setAdapter(recyclerAdapterEncoder);
        recyclerViewsEncoder.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerViewsEncoder.setItemAnimator(new DefaultItemAnimator());

        // The lists are filled only after they have been passed to the adapter, and before the
        // view is returned.
        initArrays();

        return rootView;
    }

    /**
     * Appends rows in a fixed order: E1 to E3 for every type, then the optional E4 and E5 or the
     * DUAL2H set E4 to E6. For POWER_VAR that gives five rows (E1 to E5), POWER four (E1, E2, E3,
     * E5), POWER_VAR_FRX four (E1 to E4), POWER_FRX three and DUAL2H six. It needs the lists that
     * onCreateView creates, and each call appends another full set.
     */
    public void initArrays()
    {
        arrayParametresEncoder.add(getString(R.string.E1));
        arrayParametresEncoder.add(getString(R.string.E2));
        arrayParametresEncoder.add(getString(R.string.E3));

        arrayDescripcioEncoder.add(getString(R.string.E1_tipus));
        arrayDescripcioEncoder.add(getString(R.string.E2_paro_intermig));
        arrayDescripcioEncoder.add(getString(R.string.E3_rele_paro_intermig));

        // Of E1 to E3, only the first spinner's options depend on the type. One of these two
        // checks supplies that entry, which keeps it at the same index as E1.
        if (UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_VAR) || UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER) || UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.DUAL2H))
            arrayStringsSpinners.add(R.array.noencoder0_kostal1_gfa2_sirem3);
        if (UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_VAR_FRX) || UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_FRX))
            arrayStringsSpinners.add(R.array.kostal0_gfa1_sirem2);

        arrayStringsSpinners.add(R.array.no0_simemoritza1);
        arrayStringsSpinners.add(R.array.no0_rele11_rele22);

        // Two parameters share one byte of the block: upper nibble and lowest two bits
        arrayDataEncoder.add(UtilsNfcDataHolder.getBlock(13)[3] >> 4);
        // With the byte at 0x52, E1 gets 5 from the shift and E2 gets 2 from the mask; bits 2 and
        // 3 are not read.
        arrayDataEncoder.add(UtilsNfcDataHolder.getBlock(13)[3] & 0x03);
        // E3 uses only the upper nibble of block 14, byte 0.
        arrayDataEncoder.add(UtilsNfcDataHolder.getBlock(14)[0] >> 4);

        arrayMoreInfoEncoder.add(R.string.E1_more_info);
        arrayMoreInfoEncoder.add(R.string.E2_more_info);
        arrayMoreInfoEncoder.add(R.string.E3_more_info);


        // Only the two variable types get E4; its value is the low two bits of block 15, byte 0.
        if (UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_VAR) || UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_VAR_FRX))
        {
            arrayParametresEncoder.add(getString(R.string.E4));
            arrayDescripcioEncoder.add(getString(R.string.E4_paro_suave));

            // POWER_VAR and POWER_VAR_FRX read the same E4 value but offer it through different
            // option arrays.
            if (UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_VAR))
                arrayStringsSpinners.add(R.array.curt0_mig1_llarg2);
            else
                arrayStringsSpinners.add(R.array.curt0_mig1_migllarg2_llarg3);

            arrayDataEncoder.add(UtilsNfcDataHolder.getBlock(15)[0] & 0x03);
            arrayMoreInfoEncoder.add(R.string.E4_more_info_paro_suave);
        }

        // E5 reads the upper nibble of the same block 15 byte 0 that E4 masks, so for POWER_VAR
        // both rows come from one byte.
        if(UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_VAR) || UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER))
        {
            arrayParametresEncoder.add(getString(R.string.E5_INHIBICION));
            arrayDescripcioEncoder.add(getString(R.string.E5_inhibicion_foto_abrir));
            arrayStringsSpinners.add(R.array.no0_si1);
            arrayDataEncoder.add(UtilsNfcDataHolder.getBlock(15)[0] >> 4);
            arrayMoreInfoEncoder.add(R.string.E5_more_info);
        }

        // DUAL2H gives E4 to E6 other meanings and reads them from block 15, bytes 0 and 1.
        if(UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.DUAL2H))
        {
            arrayParametresEncoder.add(getString(R.string.E4));
            arrayParametresEncoder.add(getString(R.string.E5));
            arrayParametresEncoder.add(getString(R.string.E6));

            arrayDescripcioEncoder.add(getString(R.string.E4_funcio_electrocerradura));
            arrayDescripcioEncoder.add(getString(R.string.E5_golpe_de_inversion));
            arrayDescripcioEncoder.add(getString(R.string.E6_golpe_de_ariete));

            arrayStringsSpinners.add(R.array.impulsalobrir0_impulsalobrirtancar1_electroimanactiuportaobertaotancada2);
            arrayStringsSpinners.add(R.array.no0_si1);
            arrayStringsSpinners.add(R.array.no0_si1);

            arrayDataEncoder.add(UtilsNfcDataHolder.getBlock(15)[0] & 0x03);
            // E5 and E6 split byte 1 into its upper nibble and its low two bits, as E1 and E2 do
            // with block 13, byte 3.
            arrayDataEncoder.add(UtilsNfcDataHolder.getBlock(15)[1] >> 4);
            arrayDataEncoder.add(UtilsNfcDataHolder.getBlock(15)[1] & 0x03);

            arrayMoreInfoEncoder.add(R.string.E4_more_info_funcio_electrocerradura);
            arrayMoreInfoEncoder.add(R.string.E5_more_info);
            arrayMoreInfoEncoder.add(R.string.E6_more_info);
        }

    }
}
