/*
 * Dialog for jumping to a step of a model. A seek bar spans 0 to the total step count, a label
 * shows "current / total" as the bar moves, and OK passes the chosen step to the registered
 * listener. The total and starting step come from arguments read in onCreate, so the fragment must
 * be given a bundle holding both keys before it is shown. Cancel only dismisses the dialog.
 */
package com.melribex.brickguide.ui.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import com.melribex.brickguide.R;
import com.melribex.brickguide.ui.base.DialogFragment;
import com.melribex.brickguide.ui.base.LightAlertDialog;
import com.melribex.brickguide.ui.base.ViewFinder;

import java.util.Locale;

public class ModelSeekStepDialogFragment extends DialogFragment {
    public final static String FIELD_TOTAL_STEP = "total_step";
    public final static String FIELD_CURRENT_STEP = "current_step";

    private final static String TAG = "PartInfoDialog";

    protected ViewFinder finder;
    private SeekBar sbStep;

    private int mTotalStep;
    private int mCurrentStep;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments must return a bundle here; a missing key reads as 0.
        Bundle bundle = getArguments();
        mTotalStep = bundle.getInt(FIELD_TOTAL_STEP);
        mCurrentStep = bundle.getInt(FIELD_CURRENT_STEP);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        AlertDialog alertDialog = LightAlertDialog.create(getActivity());
        alertDialog.setTitle(getString(R.string.title_model_seek_step));
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // mCurrentStep is synced from the seek bar only when a listener is set; the dialog is
        // dismissed either way.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (mOnSeekStepListener != null) {
                            mCurrentStep = sbStep.getProgress();
                            mOnSeekStepListener.onSeekStep(mCurrentStep);
                        }
                        dialog.dismiss();
                    }
                });
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_model_seek_step, null);
        alertDialog.setView(view);

        finder = new ViewFinder(view);
        // The label is set once here and again on each progress change, for example "5 / 20" for
        // step 5 of 20.
        finder.setText(R.id.tv_step, String.format(Locale.getDefault(), "%d / %d", mCurrentStep, mTotalStep));
        sbStep = finder.find(R.id.sb_step);
        // Progress runs from 0 to mTotalStep, so step 0 can be chosen, and a starting step above
        // the total is clamped by the seek bar.
        sbStep.setMax(mTotalStep);
        sbStep.setProgress(mCurrentStep);
        sbStep.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mCurrentStep = progress;
                finder.setText(R.id.tv_step, String.format(Locale.getDefault(), "%d / %d", mCurrentStep, mTotalStep));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        return alertDialog;
    }

    /**
     * Reads the seek bar directly, so it is only valid after onCreateDialog has created sbStep.
     */
    public int getCurrentStep() {
        mCurrentStep = sbStep.getProgress();
        return mCurrentStep;
    }

    /**
     * Receives the step chosen when OK is pressed.
     */
    interface OnSeekStepListener {
        void onSeekStep(int step);
    }

    /**
     * Holds at most one listener: setting another replaces it, and null turns off the OK callback.
     */
    private OnSeekStepListener mOnSeekStepListener;

    public void setOnSeekStepListener(OnSeekStepListener listener) {
        mOnSeekStepListener = listener;
    }
}
