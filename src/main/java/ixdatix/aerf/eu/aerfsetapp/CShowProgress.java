package ixdatix.aerf.eu.aerfsetapp;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;

//Singleton class
public class CShowProgress {

    //For Logging purposes
    private static final String TAG = "TEST - ProgressBar";

    /* Constructor of the singleton */
    private CShowProgress(){
    }
    /* Locking method for Thread Safe operation */
    private synchronized void createInstance() {
        // Unused; getInstance does its own unsynchronized check, so this lock protects nothing.
        if (s_m_oCShowProgress == null) {
            s_m_oCShowProgress = new CShowProgress();
        }
    }

    public static CShowProgress getInstance(){
        if (s_m_oCShowProgress == null) {
            s_m_oCShowProgress = new CShowProgress();
        }
        return s_m_oCShowProgress;
    }

    /* The single shared instance */
    static CShowProgress s_m_oCShowProgress ;

    /**
     * Only the most recent dialog is kept; calling showProgress twice without hiding loses the
     * first dialog, which can then never be dismissed.
     */
    Dialog m_Dialog;
    private ProgressBar m_ProgressBar;

    /*******************************************************************************
     * showProgress( );
     * Description:   Displays a progress bar
     * Arguments:
     * [IN]   p_context  - context of current activity
     * [IN]   p_text     - text shown under the progress bar
     * [OUT]
     * - (no arguments)
     * Return:
     ******************************************************************************/
    void showProgress(Context p_context, String p_text) {
        // A new dialog is built on every call and tied to the given context, so the shared
        // instance must be hidden before that activity goes away.
        m_Dialog = new Dialog(p_context);
        m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        m_Dialog.setContentView(R.layout.layout_progress_bar_with_text);

        m_ProgressBar = m_Dialog.findViewById(R.id.customProgressBar);

        TextView tv = m_Dialog.findViewById(R.id.progressBarText);
        tv.setText(p_text);
        tv.setVisibility(View.VISIBLE);
        m_ProgressBar.setVisibility(View.VISIBLE);
        m_ProgressBar.setIndeterminate(true);

        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f , Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        anim.setDuration(900);
        anim.setRepeatCount(Animation.INFINITE);
        m_ProgressBar.startAnimation(anim);


        // Back cannot dismiss the dialog, but a touch outside it can.
        m_Dialog.setCancelable(false);
        m_Dialog.setCanceledOnTouchOutside(true);
        Log.i(TAG, "showProgressBar");
        m_Dialog.show();
    }

    /*******************************************************************************
     * hideProgress( );
     * Description:   Hides a progress bar
     * Arguments:
     * [IN]     - (no arguments)
     * [OUT]
     * - (no arguments)
     * Return:
     * void
     ******************************************************************************/
    void hideProgress()
    {
        // Safe to call before any showProgress or repeatedly; it only dismisses a dialog that is
        // still showing.
        if(m_Dialog!=null){
        if ( m_Dialog.isShowing() ) {
            m_Dialog.dismiss();
            Log.i(TAG, "hideProgressBar");
        }
        }
    }
}
