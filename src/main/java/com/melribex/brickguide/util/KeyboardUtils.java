package com.melribex.brickguide.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard helpers.
 */
public class KeyboardUtils {

    /** Hides the soft keyboard from the activity's focused view, or its window when nothing has focus. */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Same as {@link #hideKeyboard(Activity)}. */
    public static void hide(Activity activity) {
        hideKeyboard(activity);
    }
}
