/*
 * Builds the pager page that lists configurable functions, reading each function's current setting
 * from the tag data held in UtilsNfcDataHolder. onCreateView creates five empty parallel lists,
 * hands them to RecyclerAdapterFuncions and then calls initArrays. initArrays appends one entry
 * per row to every list: label, description, spinner string array, decoded current value and
 * more-info string. Which rows appear depends on the equipment type from
 * UtilsNfcDataHolder.getEquip() and on Utils.getCurrentClient(). When the pager marks the page
 * visible, setUserVisibleHint asks the adapter to redraw.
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

public class FragmentViewPagerFuncions extends Fragment {

    private static final String TAG = "TEST - FrgVPagerFuncion";

    /**
     * Row labels. Index i in this list and in the four lists below describes the same function
     * row, so every branch of initArrays must append to all five lists by the same count.
     */
    private ArrayList<String> arrayParametresFuncions;
    /**
     * Description text for each row, resolved with getString at the time initArrays runs.
     */
    private ArrayList<String> arrayDescripcioFuncions;
    private ArrayList<Integer> arrayStringsSpinners;    //es un array que tiene en cada posición el array de strings del spinner de cada función
    /**
     * Current value of each row, decoded from the tag blocks in UtilsNfcDataHolder. Most entries
     * are either the high nibble or the low two bits of one byte.
     */
    private ArrayList<Integer> arrayDataFuncions;
    private ArrayList<Integer> arrayStringsMoreInfoFuncions;    //array de integers que apuntan al string more_info de cada funcion

    private RecyclerView recyclerViewsFuncions;
    private RecyclerAdapterFuncions recyclerAdapterFuncions;

    /**
     * In this class it is used only by the DUAL2H branch of initArrays, to convert the four block
     * 21 values.
     */
    private NfcCommands nfcCommands;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(TAG, "onAttach()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_view_pager_funcions, container, false);
        // Created before initArrays runs, because the DUAL2H branch calls convertValue31To20 on
        // it.
        nfcCommands = new NfcCommands();

        arrayParametresFuncions = new ArrayList<>();
        arrayDescripcioFuncions = new ArrayList<>();
        arrayStringsSpinners = new ArrayList<>();
        arrayDataFuncions = new ArrayList<>();
        arrayStringsMoreInfoFuncions = new ArrayList<>();

        //configure recycler view
        recyclerViewsFuncions = view.findViewById(R.id.recyclerViewFuncions);
        recyclerViewsFuncions.setHasFixedSize(true);
        // The adapter receives the lists while they are still empty; initArrays fills them only
        // after the adapter and layout manager are set.
        recyclerAdapterFuncions = new RecyclerAdapterFuncions(getActivity(), arrayParametresFuncions, arrayDescripcioFuncions, arrayStringsSpinners,
                arrayDataFuncions, arrayStringsMoreInfoFuncions);
        recyclerViewsFuncions.setAdapter(recyclerAdapterFuncions);
        recyclerViewsFuncions.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerViewsFuncions.setItemAnimator(new DefaultItemAnimator());

        // Runs inside onCreateView because getString needs the fragment attached to its context
        // and the lists must already exist. A call made before onCreateView would reach null
        // lists.
        initArrays();

        return view;
    }


    /**
     * The pager may mark the page visible before onCreateView has set recyclerAdapterFuncions;
     * then there is nothing to redraw yet.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && recyclerAdapterFuncions != null) {
            Log.i(TAG, "isVisibleToUser");
            recyclerAdapterFuncions.notifyDataSetChanged();
        }

    }


    /**
     * Appends rows in display order: A1–A6, the equipment-specific A7/A8, b1–b7, b8 for the
     * standard client, then b9 plus H1–H9 for DUAL2H. It only appends, so a second call on the
     * same view would list every row twice.
     */
    public void initArrays() {

        arrayParametresFuncions.add(getString(R.string.A1));
        arrayParametresFuncions.add(getString(R.string.A2));
        arrayParametresFuncions.add(getString(R.string.A3));
        arrayParametresFuncions.add(getString(R.string.A4));
        arrayParametresFuncions.add(getString(R.string.A5));
        arrayParametresFuncions.add(getString(R.string.A6));

        arrayDescripcioFuncions.add(getString(R.string.A1_p_alternatiu));
        arrayDescripcioFuncions.add(getString(R.string.A2_inversio_obrir));
        arrayDescripcioFuncions.add(getString(R.string.A3_home_present));
        arrayDescripcioFuncions.add(getString(R.string.A4_fotocelula_cseg1));
        arrayDescripcioFuncions.add(getString(R.string.A5_cseg1_banda_tancar));
        arrayDescripcioFuncions.add(getString(R.string.A6_cseg1_banda_obrir));

        arrayStringsSpinners.add(R.array.pobrir0_palt1);
        arrayStringsSpinners.add(R.array.no0_si1);
        arrayStringsSpinners.add(R.array.no0_altancar1_alobrir2_sempre3);
        arrayStringsSpinners.add(R.array.para0_paraisegueix1);
        arrayStringsSpinners.add(R.array.paraiinverteixaltancar0_paraiinverteix1segaltancar1);
        arrayStringsSpinners.add(R.array.res0_paraiinverteix1segalobrir1);

        // Each block 12 byte holds two settings: the high nibble for one row and the low two bits
        // for the next. For a byte 0x21, >> 4 gives 2 for A1 and & 3 gives 1 for A2.
        arrayDataFuncions.add(UtilsNfcDataHolder.getBlock(12)[0] >> 4);
        arrayDataFuncions.add(UtilsNfcDataHolder.getBlock(12)[0] & 3);
        arrayDataFuncions.add(UtilsNfcDataHolder.getBlock(12)[1] >> 4);
        arrayDataFuncions.add(UtilsNfcDataHolder.getBlock(12)[1] & 3);
        arrayDataFuncions.add(UtilsNfcDataHolder.getBlock(12)[2] >> 4);
        arrayDataFuncions.add(UtilsNfcDataHolder.getBlock(12)[2] & 3);

        arrayStringsMoreInfoFuncions.add(R.string.A1_more_info);
        arrayStringsMoreInfoFuncions.add(R.string.A2_more_info);
        arrayStringsMoreInfoFuncions.add(R.string.A3_more_info);
        arrayStringsMoreInfoFuncions.add(R.string.A4_more_info);
        arrayStringsMoreInfoFuncions.add(R.string.A5_more_info);
        arrayStringsMoreInfoFuncions.add(R.string.A6_more_info);

        // POWER and POWER_VAR add two rows, A7 and A8. A7 takes the high nibble of block 14 byte 3
        // and A8 the low two bits of block 14 byte 0.
        if ((UtilsNfcDataHolder.getEquip()).equals(UtilsNfcDataHolder.POWER) || (UtilsNfcDataHolder.getEquip()).equals(UtilsNfcDataHolder.POWER_VAR)) {
            arrayParametresFuncions.add(getString(R.string.A7));
            arrayParametresFuncions.add(getString(R.string.A8));
            arrayDescripcioFuncions.add(getString(R.string.A7_fotocelula1_banda));
            arrayDescripcioFuncions.add(getString(R.string.A8_contactes_porta));

            arrayStringsSpinners.add(R.array.contacte0_resistiu1);
            arrayStringsSpinners.add(R.array.no0_nc1);

            arrayStringsMoreInfoFuncions.add(R.string.A7_more_info);
            arrayStringsMoreInfoFuncions.add(R.string.A8_more_info);

            arrayDataFuncions.add(UtilsNfcDataHolder.getBlock(14)[3] >> 4);
            arrayDataFuncions.add(UtilsNfcDataHolder.getBlock(14)[0] & 3);
        }

        // DUAL2H adds a single A7 row with its own description and spinner array. It reads the
        // same block 14 byte 3 high nibble as the POWER branch.
        if ((UtilsNfcDataHolder.getEquip()).equals(UtilsNfcDataHolder.DUAL2H)) {
            arrayParametresFuncions.add(getString(R.string.A7));
            arrayDescripcioFuncions.add(getString(R.string.A7_cierre_automatico));

            arrayStringsSpinners.add(R.array.no0_si1);

            arrayDataFuncions.add(UtilsNfcDataHolder.getBlock(14)[3] >> 4);

            arrayStringsMoreInfoFuncions.add(R.string.A7_more_info);
        }

        arrayParametresFuncions.add(getString(R.string.b1));
        arrayParametresFuncions.add(getString(R.string.b2));
        arrayParametresFuncions.add(getString(R.string.b3));
        arrayParametresFuncions.add(getString(R.string.b4));
        arrayParametresFuncions.add(getString(R.string.b5));
        arrayParametresFuncions.add(getString(R.string.b6));
        arrayParametresFuncions.add(getString(R.string.b7));

        arrayDescripcioFuncions.add(getString(R.string.b1_cseg_porta_oberta));
        arrayDescripcioFuncions.add(getString(R.string.b2_pobrir_porta_oberta));
        arrayDescripcioFuncions.add(getString(R.string.b3_banda_i7_on));
        arrayDescripcioFuncions.add(getString(R.string.b4_banda_radio));  //banda / radio
        arrayDescripcioFuncions.add(getString(R.string.b5_tancament_per_cseg));
        arrayDescripcioFuncions.add(getString(R.string.b6_inhibicio_foto));
        arrayDescripcioFuncions.add(getString(R.string.b7_inhibicio_foto_arranc));

        // b1 to b4 share one spinner array. Their values differ only by source, taken in order
        // from block 12 byte 3 and block 13 byte 0.
        arrayStringsSpinners.add(R.array.noresettbaut0_si1);
        arrayStringsSpinners.add(R.array.noresettbaut0_si1);
        arrayStringsSpinners.add(R.array.noresettbaut0_si1);
        arrayStringsSpinners.add(R.array.noresettbaut0_si1);
        arrayStringsSpinners.add(R.array.no0_immediat1_retardat3segons2);
        arrayStringsSpinners.add(R.array.no0_si1);
        arrayStringsSpinners.add(R.array.no0_si1);

        arrayDataFuncions.add(UtilsNfcDataHolder.getBlock(12)[3] >> 4);
        arrayDataFuncions.add(UtilsNfcDataHolder.getBlock(12)[3] & 3);
        arrayDataFuncions.add(UtilsNfcDataHolder.getBlock(13)[0] >> 4);
        arrayDataFuncions.add(UtilsNfcDataHolder.getBlock(13)[0] & 3);
        arrayDataFuncions.add(UtilsNfcDataHolder.getBlock(13)[1] >> 4);
        arrayDataFuncions.add(UtilsNfcDataHolder.getBlock(13)[1] & 3);
        // b7 takes only the high nibble of block 13 byte 2; the maintenance page reads the low two
        // bits of that byte as C4.
        arrayDataFuncions.add(UtilsNfcDataHolder.getBlock(13)[2] >> 4);

        arrayStringsMoreInfoFuncions.add(R.string.b1_more_info);
        arrayStringsMoreInfoFuncions.add(R.string.b2_more_info);
        arrayStringsMoreInfoFuncions.add(R.string.b3_more_info);
        arrayStringsMoreInfoFuncions.add(R.string.b4_more_info);
        arrayStringsMoreInfoFuncions.add(R.string.b5_more_info);
        arrayStringsMoreInfoFuncions.add(R.string.b6_more_info);
        arrayStringsMoreInfoFuncions.add(R.string.b7_more_info);


        // b8 appears only when the current client equals Utils.ESTANDARD. Its value is the low two
        // bits of block 14 byte 3, whose high nibble feeds A7.
        if (Utils.getCurrentClient() == Utils.ESTANDARD) {
            arrayParametresFuncions.add(getString(R.string.b8));
            arrayDescripcioFuncions.add(getString(R.string.b8_test_fotocelula));
            arrayStringsSpinners.add(R.array.no0_siactiuon1_siactiuoff2);
            arrayDataFuncions.add(UtilsNfcDataHolder.getBlock(14)[3] & 3);
            arrayStringsMoreInfoFuncions.add(R.string.b8_more_info);
        }

        // In this block the label, description and more-info lists get b9 first and then H1–H9,
        // ten entries each. The spinner and value lists also get ten entries, and the first of
        // each belongs to b9. Keeping these counts equal keeps the rows aligned.
        if ((UtilsNfcDataHolder.getEquip()).equals(UtilsNfcDataHolder.DUAL2H)) {
            arrayParametresFuncions.add(getString(R.string.b9));
            arrayDescripcioFuncions.add(getString(R.string.b9_test_fotocelula_1));
            arrayStringsMoreInfoFuncions.add(R.string.b9_more_info);

            arrayParametresFuncions.add(getString(R.string.H1));
            arrayParametresFuncions.add(getString(R.string.H2));
            arrayParametresFuncions.add(getString(R.string.H3));
            arrayParametresFuncions.add(getString(R.string.H4));
            arrayParametresFuncions.add(getString(R.string.H5));
            arrayParametresFuncions.add(getString(R.string.H6));
            arrayParametresFuncions.add(getString(R.string.H7));
            arrayParametresFuncions.add(getString(R.string.H8));
            arrayParametresFuncions.add(getString(R.string.H9));

            arrayDescripcioFuncions.add(getString(R.string.H1_tipus_motor));
            arrayDescripcioFuncions.add(getString(R.string.H2_paro_suave));
            arrayDescripcioFuncions.add(getString(R.string.H3_potenciometre_força));
            arrayDescripcioFuncions.add(getString(R.string.H4_potenciometre_amortiguacio));
            arrayDescripcioFuncions.add(getString(R.string.H5_potenciometre_sensibilitat_encoder));
            arrayDescripcioFuncions.add(getString(R.string.H6_potenciometre_sensibilitat_encoder_amortiguacio));
            arrayDescripcioFuncions.add(getString(R.string.H7_obrir_peatonal));
            arrayDescripcioFuncions.add(getString(R.string.H8_presostato_M1));
            arrayDescripcioFuncions.add(getString(R.string.H9_presostato_M2));

            arrayStringsMoreInfoFuncions.add(R.string.H1_more_info);
            arrayStringsMoreInfoFuncions.add(R.string.H2_more_info);
            arrayStringsMoreInfoFuncions.add(R.string.H3_more_info);
            arrayStringsMoreInfoFuncions.add(R.string.H4_more_info);
            arrayStringsMoreInfoFuncions.add(R.string.H5_more_info);
            arrayStringsMoreInfoFuncions.add(R.string.H6_more_info);
            arrayStringsMoreInfoFuncions.add(R.string.H7_more_info);
            arrayStringsMoreInfoFuncions.add(R.string.H8_more_info);
            arrayStringsMoreInfoFuncions.add(R.string.H9_more_info);

            arrayStringsSpinners.add(R.array.no0_siactiuon1_siactiuoff2);
            arrayStringsSpinners.add(R.array.electromecanic0_hidraulic1);
            arrayStringsSpinners.add(R.array.no0_si1);
            arrayStringsSpinners.add(R.array.percentatge);
            arrayStringsSpinners.add(R.array.percentatge);
            arrayStringsSpinners.add(R.array.percentatge);
            arrayStringsSpinners.add(R.array.percentatge);
            arrayStringsSpinners.add(R.array.no0_1fulla1_1fullatemport2);
            arrayStringsSpinners.add(R.array.no0_si1);
            arrayStringsSpinners.add(R.array.no0_si1);

            // b9 reads the high nibble of block 15 byte 0. H1 and H2 then split block 20 byte 3
            // into its high nibble and its low two bits.
            arrayDataFuncions.add(UtilsNfcDataHolder.getBlock(15)[0] >> 4);
            arrayDataFuncions.add(UtilsNfcDataHolder.getBlock(20)[3] >> 4);
            arrayDataFuncions.add(UtilsNfcDataHolder.getBlock(20)[3] & 3);
            // H3 to H6 use the four bytes of block 21 whole, each passed through
            // convertValue31To20 instead of being split into nibbles. Their spinner is the
            // percentatge array.
            arrayDataFuncions.add(nfcCommands.convertValue31To20(UtilsNfcDataHolder.getBlock(21)[0]));
            arrayDataFuncions.add(nfcCommands.convertValue31To20(UtilsNfcDataHolder.getBlock(21)[1]));
            arrayDataFuncions.add(nfcCommands.convertValue31To20(UtilsNfcDataHolder.getBlock(21)[2]));
            arrayDataFuncions.add(nfcCommands.convertValue31To20(UtilsNfcDataHolder.getBlock(21)[3]));
            // H7 to H9 go back to nibble and two-bit decoding, on block 22 bytes 0 and 1.
            arrayDataFuncions.add(UtilsNfcDataHolder.getBlock(22)[0] >> 4);
            arrayDataFuncions.add(UtilsNfcDataHolder.getBlock(22)[0] & 3);
            arrayDataFuncions.add(UtilsNfcDataHolder.getBlock(22)[1] >> 4);

        }
    }

}
