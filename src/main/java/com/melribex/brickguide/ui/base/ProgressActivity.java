package com.melribex.brickguide.ui.base;

import android.app.ProgressDialog;

/**
 * Child screen that can show a modal progress dialog while it waits for a request.
 */
public class ProgressActivity extends BaseChildActivity {

    private ProgressDialog mProgressDialog;
    private CharSequence mProgressMessage;

    /**
     * Sets the message of the progress dialog, also while it is shown.
     *
     * @param messageRes string resource id
     */
    protected void setProgressMessage(int messageRes) {
        mProgressMessage = getString(messageRes);
        if (mProgressDialog != null)
            mProgressDialog.setMessage(mProgressMessage);
    }

    /**
     * Shows the progress dialog.
     */
    protected void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(mProgressMessage);
        }
        mProgressDialog.show();
    }

    /**
     * Hides the progress dialog if it is shown.
     */
    protected void hideProgressDialog() {
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
    }
}
