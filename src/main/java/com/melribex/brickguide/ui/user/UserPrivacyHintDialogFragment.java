/*
 * Shows the first-use privacy prompt with links to the full privacy policy and the user agreement.
 * Agreeing records a PrivacyAgreed flag in the default shared preferences. Rejecting closes the
 * host activity. In either case, a listener set by the caller is told when the dialog is
 * dismissed, after the base class has handled the dismissal.
 */
package com.melribex.brickguide.ui.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;

import com.melribex.brickguide.R;
import com.melribex.brickguide.ui.base.DialogFragment;
import com.melribex.brickguide.ui.base.ViewFinder;

public class UserPrivacyHintDialogFragment extends DialogFragment {
    private static final String TAG = "UserPrivacyHintDialog";

    protected ViewFinder finder;

    public UserPrivacyHintDialogFragment() {
        super();
    }

    /**
     * Holds the caller's dismiss listener; it may stay null, in which case onDismiss only does the
     * base work.
     */
    private DialogInterface.OnDismissListener mOnClickListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnClickListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnClickListener != null) {
            mOnClickListener.onDismiss(dialog);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_title_privacy_hint)
                .setPositiveButton(R.string.privacy_btn_agree, (DialogInterface dialog, int which) -> {
                    SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    pref.putBoolean("PrivacyAgreed", true);
                    // apply writes in the background, so the dialog closes without waiting for
                    // storage.
                    pref.apply();
                }).setNegativeButton(R.string.privacy_btn_reject, (DialogInterface dialog, int which) -> {
                    // Rejecting ends the host activity, not just the dialog.
                    getActivity().finish();
                });
        final AlertDialog dialog = builder.create();

        LayoutInflater flater = activity.getLayoutInflater();
        View view = flater.inflate(R.layout.dialog_privacy_hint, null);

        finder = new ViewFinder(view);
        // These links open full-text screens on top without closing the dialog.
        finder.onClick(R.id.tv_privacy, (v) -> startActivity(new Intent(getActivity(), UserPrivacyActivity.class)));
        finder.onClick(R.id.tv_agreement, (v) -> startActivity(new Intent(getActivity(), UserAgreementActivity.class)));

        dialog.setView(view);
        return dialog;
    }
}
