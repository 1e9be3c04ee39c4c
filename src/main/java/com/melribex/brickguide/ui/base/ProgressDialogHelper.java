package com.melribex.brickguide.ui.base;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Shows and hides a modal progress dialog with a fixed message while a request runs.
 */
public class ProgressDialogHelper {

    private final ProgressDialog mDialog;

    /**
     * Prepares the dialog.
     *
     * @param context context of the screen that shows it
     * @param messageRes string resource of the message
     */
    public ProgressDialogHelper(Context context, int messageRes) {
        mDialog = new ProgressDialog(context);
        mDialog.setMessage(context.getString(messageRes));
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(false);
    }

    /**
     * Shows the dialog.
     */
    public void show() {
        mDialog.show();
    }

    /**
     * Hides the dialog.
     */
    public void hide() {
        mDialog.dismiss();
    }
}
