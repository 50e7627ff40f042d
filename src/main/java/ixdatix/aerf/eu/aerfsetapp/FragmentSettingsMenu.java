/*
 * Shows the settings screen: inflates its layout, empties the container, sets the action bar title
 * and puts a PreferenceFragmentSettings into content_frame. The host must be ActivityMain, because
 * getActivity() is cast to it.
 */
package ixdatix.aerf.eu.aerfsetapp;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

// #############################################################################################################
// Settings
//
// II. OnCreateView()
//      Replaces the container element R.id.content_frame with a
//      PreferenceFragmentSettings, which shows the content of the settings.
// #############################################################################################################

public class FragmentSettingsMenu extends Fragment {
    private static final String TAG = "TEST - FragmentSetMenu";

    // I. CONSTRUCTOR
    // ##########################################################################################################
    public FragmentSettingsMenu(){
        // The constructor only logs; the fragment keeps no state of its own.
        Log.i(TAG, "Constructor");
    }

    // ##########################################################################################################
    // II. ONCREATEVIEW() -> Inflate xml & PreferenceFragmentSettings()
    // ##########################################################################################################
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        View views = inflater.inflate(R.layout.fragment_settings, container, false);
        // Empties the container before the new view is returned; the inflated view is attached
        // later by the fragment manager, not here.
        container.removeAllViews();
        ((ActivityMain)getActivity()).getSupportActionBar().setTitle(getString(R.string.navview_settings));

        // Uses the activity's platform FragmentManager, not the AndroidX one; commit() schedules
        // the replacement instead of running it at once, so content_frame changes after this
        // method returns.
        getActivity().getFragmentManager().beginTransaction().replace(R.id.content_frame,
                new PreferenceFragmentSettings()).commit();

        return views;
    }
}
