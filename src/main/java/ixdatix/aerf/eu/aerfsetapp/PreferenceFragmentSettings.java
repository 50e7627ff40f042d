/*
 * Builds the settings screen from R.xml.preferences and ties its entries to the host activity. A
 * change of technology is stored in Utils and makes the activity re-enable its buttons. The import
 * and export entries open fragments through the activity, and the change-password entry starts
 * ActivityChangePassword. A new BLE password is handed to the activity instead of being saved by
 * the preference itself.
 */
package ixdatix.aerf.eu.aerfsetapp;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.util.Log;

import androidx.fragment.app.Fragment;

// #############################################################################################################
// Settings content, shown by FragmentSettingsMenu
//
// The host activity must implement OpenFragmentListener and EnableButtons.
// #############################################################################################################

public class PreferenceFragmentSettings extends PreferenceFragment {
    private static final String TAG = "TEST - PreferenceFrgSet";

    /**
     * Lets the settings screen ask the host activity to show a fragment, here FragmentImportar or
     * FragmentExportar.
     */
    public interface OpenFragmentListener {
        void openFragment(Fragment fragment);
    }

    /**
     * enableButtons refreshes the activity after a technology change; changeBlePassword sends a
     * new password to the connected BLE controller.
     */
    public interface EnableButtons {
        void enableButtons();
        void changeBlePassword(String password);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");
        // Each key looked up below must exist in this XML; findPreference returns null for a
        // missing key, and the listener setup then fails.
        addPreferencesFromResource(R.xml.preferences);

        // The main screen follows a new technology at once
        findPreference("technology_preference").setOnPreferenceChangeListener((preference, newValue) -> {
            // Choosing the technology already in use does nothing beyond saving the preference.
            if (!newValue.equals(Utils.getCurrentTech())) {
                Utils.setCurrentTech((String) newValue);
                ((EnableButtons) getActivity()).enableButtons();
            }
            // Returning true lets the preference store the chosen value.
            return true;
        });

        // The tag password is read as four digits
        findPreference("password_preference").setOnPreferenceChangeListener((preference, newValue) ->
                ((String) newValue).length() == 4);

        findPreference("importar_preference").setOnPreferenceClickListener(preference -> {
            ((OpenFragmentListener) getActivity()).openFragment(new FragmentImportar());
            return true;
        });

        findPreference("exportar_preference").setOnPreferenceClickListener(preference -> {
            ((OpenFragmentListener) getActivity()).openFragment(new FragmentExportar());
            return true;
        });

        findPreference("change_password_preference").setOnPreferenceClickListener(preference -> {
            // A separate activity rather than a fragment, so it needs no listener on the host.
            startActivity(new Intent(getActivity(), ActivityChangePassword.class));
            return true;
        });

        // Only a connected controller gets the new password, and only one that holds a digit
        findPreference("ble_password_preference").setOnPreferenceChangeListener((preference, newValue) -> {
            // The pattern accepts any string holding at least one digit.
            if (Utils.getCurrentTech().equals("ble") && UtilsBleDataHolder.getIsConnected()
                    && ((String) newValue).matches(".*\\d.*")) {
                ((EnableButtons) getActivity()).changeBlePassword((String) newValue);
            }
            // Returning false stops the preference from storing the value, so the typed password
            // is only passed on to the activity and never saved here.
            return false;
        });
    }
}
