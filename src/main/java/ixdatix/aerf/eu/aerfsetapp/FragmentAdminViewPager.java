/*
 * Builds the administration screen: seven tabbed configuration pages and the action buttons below
 * them. Every button click is passed to the host activity through ButtonsInterface, and the
 * activity does the reading, writing or connecting. The extra Initialise and Connect/Disconnect
 * buttons are shown only when the current technology is "ble". Their label follows the connection
 * state held in UtilsBleDataHolder at the moment the view is created. The adapter's getItem and
 * getPageTitle must list the pages in the same order.
 */
package ixdatix.aerf.eu.aerfsetapp;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Settings pager: the seven configuration pages in tabs, with the Read/Write buttons (and, for
 * BLE, Initialise and Connect/Disconnect) handed to the host activity, which must implement
 * ButtonsInterface or the casts below throw.
 */
public class FragmentAdminViewPager extends Fragment {
    private static final String TAG = "TEST - FrgAdminVPager";

    /**
     * Kept only for the lifetime of the view; they are set again on each onCreateView.
     */
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Button buttonRead, buttonWrite, buttonInicialitzar, buttonConnect;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_admin_view_pager, container, false);

        // VIEWPAGER AND TABS
        viewPager = view.findViewById(R.id.viewPagerAdmin);
        tabLayout = view.findViewById(R.id.tabLayoutAdmin);
        // The child fragment manager keeps the page fragments nested in this one rather than in
        // the activity.
        viewPager.setAdapter(new AdminPagerAdapter(getChildFragmentManager()));
        // The tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        // BUTTONS
        buttonRead = view.findViewById(R.id.buttonRead);
        buttonWrite = view.findViewById(R.id.buttonWrite);
        buttonInicialitzar = view.findViewById(R.id.buttonInicialitzar);
        buttonConnect = view.findViewById(R.id.buttonConnect);

        // getActivity is cast on each click, not once here, so the click reaches whatever activity
        // currently hosts the fragment.
        buttonRead.setOnClickListener(v -> ((ButtonsInterface) getActivity()).buttonReadSelected());
        buttonWrite.setOnClickListener(v -> ((ButtonsInterface) getActivity()).buttonWriteSelected());

        // Initialise and Connect/Disconnect only exist for the ble technology.
        if (Utils.getCurrentTech().equals("ble")) {
            buttonInicialitzar.setVisibility(View.VISIBLE);
            buttonConnect.setVisibility(View.VISIBLE);
            // The label reflects the state only as the view is built; it is not refreshed when the
            // connection changes later.
            if (UtilsBleDataHolder.getIsConnected()) {
                buttonConnect.setText(R.string.admin_button_disconnect);
            } else {
                buttonConnect.setText(R.string.admin_button_connect);
            }
            buttonInicialitzar.setOnClickListener(v -> ((ButtonsInterface) getActivity()).buttonInicialitzarSelected());
            buttonConnect.setOnClickListener(v -> {
                // The state is read again at click time, so the command sent follows the real
                // connection state even if the label is out of date.
                if (UtilsBleDataHolder.getIsConnected()) {
                    ((ButtonsInterface) getActivity()).buttonConnectBle("DISCONNECT");
                } else {
                    ((ButtonsInterface) getActivity()).buttonConnectBle("CONNECT");
                }
            });
        } else {
            // GONE rather than INVISIBLE, so the hidden buttons take no room in the layout.
            buttonInicialitzar.setVisibility(View.GONE);
            buttonConnect.setVisibility(View.GONE);
        }

        return view;
    }

    // INTERFACE COMUNICACIO AMB ActivityMain
    public interface ButtonsInterface {
        void buttonReadSelected();
        void buttonWriteSelected();
        void buttonInicialitzarSelected();
        void buttonCancel();
        void buttonConnectBle(String status);
    }

    /**
     * The one-argument constructor keeps the setUserVisibleHint behaviour, which the Funcions page
     * uses to refresh its rows when it becomes visible.
     */
    private class AdminPagerAdapter extends FragmentPagerAdapter {

        AdminPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Positions 0..6; default covers position 6, and getCount keeps the pager within that
            // range.
            switch (position) {
                case 0: return new FragmentViewPagerTemps();
                case 1: return new FragmentViewPagerFuncions();
                case 2: return new FragmentViewPagerEncoder();
                case 3: return new FragmentViewPagerDestello();
                case 4: return new FragmentViewPagerBloqueos();
                case 5: return new FragmentViewPagerManteniment();
                default: return new FragmentViewPagerErrors();
            }
        }

        @Override
        public int getCount() {
            // Must equal the number of cases in getItem and getPageTitle.
            return 7;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Same order as getItem, so each tab title matches its page.
            switch (position) {
                case 0: return getString(R.string.admin_tab_temps);
                case 1: return getString(R.string.admin_tab_funcions);
                case 2: return getString(R.string.admin_tab_encoder);
                case 3: return getString(R.string.admin_tab_destello);
                case 4: return getString(R.string.admin_tab_bloqueos);
                case 5: return getString(R.string.admin_tab_manteniment);
                default: return getString(R.string.admin_tab_errors);
            }
        }
    }
}
