package ixdatix.aerf.eu.aerfsetapp;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Waiting screen telling the user to bring the phone near the tag, with a looping phone-and-waves
 * animation.
 */
public class FragmentReadWriteMode extends Fragment{
    private static final String TAG="TEST - FragmentRWMode";

    WindowManager windowManager;
    TextView textViewReadWrite;
    ImageView imageViewSmartphone,imageViewCaixaIndustrial,imageViewOna1,imageViewOna2,imageViewOna3;
    ConstraintLayout constraintLayout;
    FloatingActionButton floatingActionButtonCancel;
    CShowProgress progressbar=CShowProgress.getInstance();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view=inflater.inflate(R.layout.fragment_read_write_mode,container,false);
        container.removeAllViews();//y anadimos una vista sin child
        windowManager= (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        textViewReadWrite=view.findViewById(R.id.textViewReadWrite);
        imageViewSmartphone=view.findViewById(R.id.imageViewSmartphone);
        imageViewCaixaIndustrial=view.findViewById(R.id.imageViewCaixaIndustrial);
        imageViewOna1=view.findViewById(R.id.imageViewOna1);
        imageViewOna2=view.findViewById(R.id.imageViewOna2);
        imageViewOna3=view.findViewById(R.id.imageViewOna3);
        imageViewOna1.setVisibility(View.GONE);//invisible Ona1
        imageViewOna2.setVisibility(View.GONE);//invisible Ona2
        imageViewOna3.setVisibility(View.GONE);//invisible Ona3
        constraintLayout=view.findViewById(R.id.constraintLayoutFragmentWR);
        floatingActionButtonCancel=view.findViewById(R.id.floatingActionButtonCancel);
        // The FERROFLEX client gets its own phone picture.
        if (Utils.getCurrentClient()==Utils.FERROFLEX) {
            imageViewSmartphone.setImageResource(R.drawable.smartphone_frx);
        }
        if(UtilsNfcDataHolder.getIsWriting()){
            textViewReadWrite.setText(getString( R.string.approach_to_the_tag_to_write));
        }else {
            textViewReadWrite.setText(getString(R.string.approach_to_the_tag_to_read));
            // On the first read there is no cancel button, so the read cannot be skipped.
            if(UtilsNfcDataHolder.getIsFirstTime()) floatingActionButtonCancel.setVisibility(View.GONE);
        }
        // The hosting activity must implement FragmentAdminViewPager.ButtonsInterface, or this
        // cast throws.
        floatingActionButtonCancel.setOnClickListener(view1->
                ((FragmentAdminViewPager.ButtonsInterface)getActivity()).buttonCancel());

        onStartAnimation();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // Stops the animation: a cycle still pending ends at the windowManager check.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        windowManager = null;
        imageViewSmartphone.animate().cancel();
    }

    /**
     * Each cycle runs 2 s out, about 2.4 s of waves, then 0.8 s back, and calls itself again until
     * the view is destroyed.
     */
    protected void onStartAnimation() {
        //animacio del smartphone apropant-se a la caixa, es repeteix indefinidament

        if (windowManager == null) return;
        Point pointSize = new Point();
        windowManager.getDefaultDisplay().getRealSize(pointSize);//es deprecated pero nomes es per fer una animacio, no es important
        int heightIndustrial, widthIndustrial;

        // These are layout-param sizes, so a match_parent or wrap_content layout gives negative
        // values and shifts the offsets.
        heightIndustrial = imageViewCaixaIndustrial.getLayoutParams().height;
        widthIndustrial= imageViewCaixaIndustrial.getLayoutParams().width;

        imageViewSmartphone.animate()
                .translationY(-heightIndustrial/3.5f)//puja l imatge del smartphone
                .translationX(widthIndustrial/2.83f)
                .rotationBy(-25)//rota l imatge del smartphone
                .scaleX(0.5f)//encongeix horitzontalment mig el smartphone
                .scaleY(0.5f)//encongeix verticalment mig el smartphone
                .setDuration(2000)//durada 2s
                .withEndAction(()->{
                    onStartWavesAnimation();//glob glob

                    // The 2400 ms wait covers all wave steps, the last starting at 2100 ms, before
                    // the waves hide and the phone returns.
                    Utils.delay(2400, ()->{
                        imageViewOna1.setVisibility(View.GONE);//invisible Ona1
                        imageViewOna2.setVisibility(View.GONE);//invisible Ona2
                        imageViewOna3.setVisibility(View.GONE);//invisible Ona3

                        imageViewSmartphone.animate()
                                .translationY(0)//torna l imatge del smartphone a la posicio inicial
                                .translationX(0)
                                .rotationBy(25)//desfa la rotacio del smartphone
                                .scaleX(1.0f)//recupera la mida horitzontal del smartphone
                                .scaleY(1.0f)//recupera la mida vertical del smartphone
                                .setDuration(800)//durada 0.8s
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        onStartAnimation();

                                    }
                                });

                    });

                });

    }

    /**
     * The delays are cumulative start times: 300, 600, 900, 1200, 1500, 1800, 2100 ms, so the
     * waves appear, clear and appear again.
     */
    public void onStartWavesAnimation(){
        int delay=300;
        Utils.delay(delay, ()->{
            imageViewOna1.setVisibility(View.VISIBLE);
        });
        delay=delay*2;
        Utils.delay(delay, ()->{
            imageViewOna2.setVisibility(View.VISIBLE);
        });
        delay=delay*3/2;

        Utils.delay(delay, ()->{
            imageViewOna3.setVisibility(View.VISIBLE);
        });
        delay=delay*4/3;

        Utils.delay(delay, ()->{
            imageViewOna1.setVisibility(View.GONE);//invisible Ona1
            imageViewOna2.setVisibility(View.GONE);//invisible Ona2
            imageViewOna3.setVisibility(View.GONE);//invisible Ona3
        });
        delay=delay*5/4;
        Utils.delay(delay, ()->{
            imageViewOna1.setVisibility(View.VISIBLE);
        });
        delay=delay*6/5;

        Utils.delay(delay, ()->{
            imageViewOna2.setVisibility(View.VISIBLE);
        });
        delay=delay*7/6;
        Utils.delay(delay, ()->{
            imageViewOna3.setVisibility(View.VISIBLE);
        });

    }

}
