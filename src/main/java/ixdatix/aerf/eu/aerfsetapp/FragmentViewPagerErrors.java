/*
 * Builds the error-code page: a fragment inflates a divided vertical list, passes two parallel
 * lists to RecyclerAdapterErrors, then fills them in initArrays. Row i pairs an error label with a
 * description. The labels come from one of two sets of sixteen, chosen by the equipment type from
 * UtilsNfcDataHolder.getEquip(), while the same sixteen descriptions serve both sets. No stored
 * data block is read here, so the list depends only on the equipment type.
 */
package ixdatix.aerf.eu.aerfsetapp;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class FragmentViewPagerErrors extends Fragment
{
    private static final String TAG = "TEST - FrgVPagerErrors";

    private ArrayList<String> arrayParametresErrors;
    private ArrayList<String> arrayDescripcioErrors;
    private RecyclerView recyclerViewsErrors;
    private RecyclerAdapterErrors recyclerAdapterErrors;

    public FragmentViewPagerErrors() {
    }

    /**
     * Creates the fragment with no argument Bundle; the page needs no input beyond the equipment
     * type held in UtilsNfcDataHolder.
     */
    public static FragmentViewPagerErrors newInstance() {
        FragmentViewPagerErrors fragment = new FragmentViewPagerErrors();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");

        View rootView = inflater.inflate(R.layout.fragment_view_pager_errors, container, false);

        // New lists each time the view is created, so rows do not pile up when the fragment's view
        // is rebuilt.
        arrayParametresErrors = new ArrayList<>();
        arrayDescripcioErrors = new ArrayList<>();

        recyclerViewsErrors = rootView.findViewById(R.id.recyclerViewErrors);
        recyclerViewsErrors.setHasFixedSize(true);     //mejor rendimiento ??
        // The lists are handed over while still empty and are filled by initArrays below.
        recyclerAdapterErrors = new RecyclerAdapterErrors(getActivity(), arrayParametresErrors, arrayDescripcioErrors);
        recyclerViewsErrors.setAdapter(recyclerAdapterErrors);
        recyclerViewsErrors.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Matches the vertical LinearLayoutManager above.
        recyclerViewsErrors.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerViewsErrors.setItemAnimator(new DefaultItemAnimator());


        // getString needs the fragment to be attached to its activity, which is the case during
        // onCreateView.
        initArrays();

        return rootView;
    }

    /**
     * Labels and descriptions are added code by code, 0 to 9 then A to F, so label i lines up with
     * description i. Called before onCreateView it finds null lists, and a second call appends all
     * rows again.
     */
    public void initArrays()
    {
        // POWER_VAR, POWER and DUAL2H share the standard set of sixteen labels.
        if(UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_VAR) || UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER) || UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.DUAL2H))
        {
            arrayParametresErrors.add(getString(R.string.error0));
            arrayParametresErrors.add(getString(R.string.error1));
            arrayParametresErrors.add(getString(R.string.error2));
            arrayParametresErrors.add(getString(R.string.error3));
            arrayParametresErrors.add(getString(R.string.error4));
            arrayParametresErrors.add(getString(R.string.error5));
            arrayParametresErrors.add(getString(R.string.error6));
            arrayParametresErrors.add(getString(R.string.error7));
            arrayParametresErrors.add(getString(R.string.error8));
            arrayParametresErrors.add(getString(R.string.error9));
            arrayParametresErrors.add(getString(R.string.errorA));
            arrayParametresErrors.add(getString(R.string.errorB));
            arrayParametresErrors.add(getString(R.string.errorC));
            arrayParametresErrors.add(getString(R.string.errorD));
            arrayParametresErrors.add(getString(R.string.errorE));
            arrayParametresErrors.add(getString(R.string.errorF));
        }

        // The two FRX types use their own labels but share the descriptions added below.
        if(UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_VAR_FRX) || UtilsNfcDataHolder.getEquip().equals(UtilsNfcDataHolder.POWER_FRX))
        {
            arrayParametresErrors.add(getString(R.string.error0frx));
            arrayParametresErrors.add(getString(R.string.error1frx));
            arrayParametresErrors.add(getString(R.string.error2frx));
            arrayParametresErrors.add(getString(R.string.error3frx));
            arrayParametresErrors.add(getString(R.string.error4frx));
            arrayParametresErrors.add(getString(R.string.error5frx));
            arrayParametresErrors.add(getString(R.string.error6frx));
            arrayParametresErrors.add(getString(R.string.error7frx));
            arrayParametresErrors.add(getString(R.string.error8frx));
            arrayParametresErrors.add(getString(R.string.error9frx));
            arrayParametresErrors.add(getString(R.string.errorAfrx));
            arrayParametresErrors.add(getString(R.string.errorBfrx));
            arrayParametresErrors.add(getString(R.string.errorCfrx));
            arrayParametresErrors.add(getString(R.string.errorDfrx));
            arrayParametresErrors.add(getString(R.string.errorEfrx));
            arrayParametresErrors.add(getString(R.string.errorFfrx));
        }

        // Added for every type, one per code from 0 to F, in the same order as both label sets.
        arrayDescripcioErrors.add(getString(R.string.error0_finales_carrera));
        arrayDescripcioErrors.add(getString(R.string.error1_fotocelula));
        arrayDescripcioErrors.add(getString(R.string.error2_fotocelula2));
        arrayDescripcioErrors.add(getString(R.string.error3_detector_magenetico));
        arrayDescripcioErrors.add(getString(R.string.error4_paro_nc));
        arrayDescripcioErrors.add(getString(R.string.error5_paro_no));
        arrayDescripcioErrors.add(getString(R.string.error6_banda_radio));
        arrayDescripcioErrors.add(getString(R.string.error7_abrir));
        arrayDescripcioErrors.add(getString(R.string.error8_cerrar));
        arrayDescripcioErrors.add(getString(R.string.error9_encoder));
        arrayDescripcioErrors.add(getString(R.string.errorA_cambio_fase));
        arrayDescripcioErrors.add(getString(R.string.errorB_puerta));
        arrayDescripcioErrors.add(getString(R.string.errorC_comunicacio));
        arrayDescripcioErrors.add(getString(R.string.errorD_limit));
        arrayDescripcioErrors.add(getString(R.string.errorE_test));
        arrayDescripcioErrors.add(getString(R.string.errorF_iman));

    }

}
