package com.melribex.brickguide.ui.base;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Alert dialog with the light dialog theme.
 */
public class LightAlertDialog extends AlertDialog {

    /**
     * Creates a light alert dialog.
     *
     * @param context context
     * @return the dialog
     */
    public static AlertDialog create(final Context context) {
        return new LightAlertDialog(context);
    }

    private LightAlertDialog(final Context context) {
        super(context, android.R.style.Theme_Material_Light_Dialog_Alert);
    }
}
