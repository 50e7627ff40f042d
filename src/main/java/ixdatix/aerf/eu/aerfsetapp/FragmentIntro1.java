/*
 * Shows the first introduction page: inflates fragment_intro1 with attachToRoot false and returns
 * it, leaving the fragment system to add it to its container.
 */
package ixdatix.aerf.eu.aerfsetapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class FragmentIntro1 extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.fragment_intro1,container,false);

        return view;
    }
}
