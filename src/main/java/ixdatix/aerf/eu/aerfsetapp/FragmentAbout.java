/*
 * Hosts the about screen: a pager of four intro pages that zoom out as they slide, and a line with
 * the app's version name from the build configuration.
 */
package ixdatix.aerf.eu.aerfsetapp;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Shows the four intro pages in a ViewPager and the version of the app.
 */
public class FragmentAbout extends Fragment {
    private static final String TAG = "TEST - FragmentAbout";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        // Clears whatever views the container already shows before the returned view is attached
        // to it.
        container.removeAllViews();

        ViewPager viewPager = view.findViewById(R.id.viewPagerAbout);
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        // The pages are nested fragments held by the child fragment manager, so they live and die
        // with this fragment.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                return 4;
            }

            @NonNull
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0: return new FragmentIntro1();
                    case 1: return new FragmentIntro2();
                    case 2: return new FragmentIntro3();
                    // Covers position 3; getCount keeps positions within 0..3.
                    default: return new FragmentIntro4();
                }
            }
        });

        TextView textViewVersion = view.findViewById(R.id.textViewVersion);
        // The version name is put into the about_version format string.
        textViewVersion.setText(getString(R.string.about_version, BuildConfig.VERSION_NAME));

        return view;
    }
}
