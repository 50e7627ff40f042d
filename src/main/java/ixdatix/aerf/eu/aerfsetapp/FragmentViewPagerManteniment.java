/*
 * Builds the maintenance page of the pager from the tag data in UtilsNfcDataHolder: the manoeuvre
 * counts, the action taken at the limit, two optional rows and three block 20 values. onCreateView
 * creates six empty parallel lists, passes them to RecyclerAdapterManteniment and calls
 * initArrays, which appends one entry per row to every list. The extra rows C5 and C6 appear only
 * for POWER_FRX and POWER_VAR_FRX equipment. That equipment test is repeated for each list, so all
 * six lists grow by the same count.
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

public class FragmentViewPagerManteniment extends Fragment {

    private static final String TAG = "TEST - FrgVPagerManteni";

    /**
     * Row labels. Index i here and in the five lists below belongs to one row.
     */
    private ArrayList<String> arrayParamatresManteniment;
    private ArrayList<String> arrayDescripcioManteniment;
    private ArrayList<Integer> arrayStringsSpinners;    //es un array que tiene en cada posición el array de strings del spinner de cada función
    /**
     * Value shown for each row; the inline comments in initArrays call it the seekbar progress.
     */
    private ArrayList<Integer> arrayDataManteniment;
    /**
     * Seekbar maximum per row. It is null for every row except C1, which is fixed at 99900.
     */
    private ArrayList<Integer> arraySeekBarMaxValue;
    private ArrayList<Integer> arrayMoreInfoManteniment;

    private RecyclerAdapterManteniment recyclerAdapterManteniment;
    private RecyclerView recyclerViewsManteniment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_view_pager_manteniment, container, false);

        arrayParamatresManteniment = new ArrayList<>();
        arrayDescripcioManteniment = new ArrayList<>();
        arrayStringsSpinners = new ArrayList<>();
        arrayDataManteniment = new ArrayList<>();
        arraySeekBarMaxValue = new ArrayList<>();
        arrayMoreInfoManteniment = new ArrayList<>();

        //configure recycler view
        recyclerViewsManteniment = view.findViewById(R.id.recyclerViewManteniment);
        recyclerViewsManteniment.setHasFixedSize(true);
        // The adapter receives the lists before initArrays fills them.
        recyclerAdapterManteniment = new RecyclerAdapterManteniment(getActivity(), arrayParamatresManteniment, arrayDescripcioManteniment,
                arrayStringsSpinners, arrayDataManteniment, arraySeekBarMaxValue, arrayMoreInfoManteniment);
        recyclerViewsManteniment.setAdapter(recyclerAdapterManteniment);
        recyclerViewsManteniment.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerViewsManteniment.setItemAnimator(new DefaultItemAnimator());

        // Must follow the list creation above, and getString needs the fragment to be attached.
        initArrays();

        return view;
    }

    /**
     * Appends rows list by list in the order C1–C4, then C5–C6 when the equipment matches, then
     * D1–D3. For example, a POWER_FRX unit gets nine rows in every list and any other unit gets
     * seven. Like the functions page, it only appends.
     */
    public void initArrays() {

        arrayParamatresManteniment.add(getString(R.string.C1));
        arrayParamatresManteniment.add(getString(R.string.C2));
        arrayParamatresManteniment.add(getString(R.string.C3));
        arrayParamatresManteniment.add(getString(R.string.C4));

        if (UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_FRX) || UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_VAR_FRX)) {
            arrayParamatresManteniment.add(getString(R.string.C5));
            arrayParamatresManteniment.add(getString(R.string.C6));
        }

        arrayParamatresManteniment.add(getString(R.string.D1));
        arrayParamatresManteniment.add(getString(R.string.D2));
        arrayParamatresManteniment.add(getString(R.string.D3));

        //DATOS PARA LOs TextView
        arrayDescripcioManteniment.add(getString(R.string.C1_limit));
        arrayDescripcioManteniment.add(getString(R.string.C2_valor_parcial));
        arrayDescripcioManteniment.add(getString(R.string.C3_valor_total));
        arrayDescripcioManteniment.add(getString(R.string.C4_accio_al_arribar_al_limit));

        if (UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_FRX) || UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_VAR_FRX)) {
            arrayDescripcioManteniment.add(getString(R.string.C5_obrir_automatic));
            arrayDescripcioManteniment.add(getString(R.string.C6_obrir_1_hora));
        }

        arrayDescripcioManteniment.add(getString(R.string.D1_data_produccio));
        arrayDescripcioManteniment.add(getString(R.string.D2_data_manteniment));
        arrayDescripcioManteniment.add(getString(R.string.D3_versio_software));

        //DATOS Para los Spinners
        arrayStringsSpinners.add(null);
        arrayStringsSpinners.add(null);
        arrayStringsSpinners.add(null);
        arrayStringsSpinners.add(R.array.res0_destello1_homepresent2);

        if (UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_FRX) || UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_VAR_FRX)) {
            arrayStringsSpinners.add(R.array.no0_si1);
            arrayStringsSpinners.add(R.array.no0_si1);
        }

        arrayStringsSpinners.add(null); //D1->data de fabricacion no se mira en el spinner
        arrayStringsSpinners.add(null); //D2->Contador por mantenimiento
        arrayStringsSpinners.add(null); //D3->Version de software

        //DATOS para SEEKBAR --> PROGRESS
        arrayDataManteniment.add(UtilsNfcDataHolder.getIntFrom4ByteArray(16, 0, 16, 1, 16, 2)); //C1 -> Maniobras al limite
        arrayDataManteniment.add(UtilsNfcDataHolder.getIntFrom4ByteArray(16, 3, 17, 0, 17, 1)); //C2 -> maniobras
        arrayDataManteniment.add(UtilsNfcDataHolder.getIntFrom4ByteArray(17, 2, 17, 3, 18, 0)); //C3 -> maniobras total
        // This is the same byte whose high nibble the functions page reads as b7; this row takes
        // its low two bits.
        arrayDataManteniment.add(UtilsNfcDataHolder.getBlock(13)[2] & 3); //C4 -> accio al arribar al limite de maniobres
        if (UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_FRX) || UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_VAR_FRX)) {
            arrayDataManteniment.add(UtilsNfcDataHolder.getBlock(19)[3] & 3); //C5 -> auto obrir porta
            // Unlike the functions page, the shifted value is masked with 0x0F, which keeps it
            // between 0 and 15. For a byte 0x31, C5 gets 1 and C6 gets 3.
            arrayDataManteniment.add((UtilsNfcDataHolder.getBlock(19)[3] >> 4) & 0x0F); //C6 -> 1 hora porta oberta
        }
        // D1 to D3 take block 20 bytes 0 to 2 unchanged, cast to int. Byte 3 of that block is read
        // as H1 and H2 on the functions page for DUAL2H.
        arrayDataManteniment.add((int) UtilsNfcDataHolder.getBlock(20)[0]); //D1->data de fabricacion
        arrayDataManteniment.add((int) UtilsNfcDataHolder.getBlock(20)[1]); //D2->Contador por mantenimiento
        arrayDataManteniment.add((int) UtilsNfcDataHolder.getBlock(20)[2]); //D3

        //Datos para SEEKBAR --> MAX

        arraySeekBarMaxValue.add(99900); //C1 -> Maniobras al limite. Tiene que ser fixo
        arraySeekBarMaxValue.add(null); //C2 -> maniobras
        arraySeekBarMaxValue.add(null); //C3 -> maniobras total
        arraySeekBarMaxValue.add(null); //C4 -> accio al arribar al limite de maniobres
        if (UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_FRX) || UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_VAR_FRX)) {
            arraySeekBarMaxValue.add(null); //C5 -> auto obrir porta
            arraySeekBarMaxValue.add(null); //C6 -> 1 hora porta oberta
        }
        arraySeekBarMaxValue.add(null); //D1->data de fabricacion
        arraySeekBarMaxValue.add(null); //D2->Contador por mantenimiento
        arraySeekBarMaxValue.add(null); //D3

        //Strings To More Info
        arrayMoreInfoManteniment.add(R.string.C1_more_info);
        arrayMoreInfoManteniment.add(R.string.C2_more_info);
        arrayMoreInfoManteniment.add(R.string.C3_more_info);
        arrayMoreInfoManteniment.add(R.string.C4_more_info);
        if (UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_FRX) || UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_VAR_FRX)) {
            // C5 and C6 both point at the same no_disponible string instead of a string for each
            // row.
            arrayMoreInfoManteniment.add(R.string.no_disponible);
            arrayMoreInfoManteniment.add(R.string.no_disponible);
        }
        arrayMoreInfoManteniment.add(R.string.D1_more_info);
        arrayMoreInfoManteniment.add(R.string.D2_more_info);
        arrayMoreInfoManteniment.add(R.string.D3_more_info);

    }

}
