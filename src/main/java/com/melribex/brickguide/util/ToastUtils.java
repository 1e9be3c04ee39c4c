package com.melribex.brickguide.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows short toasts. Callers on a background thread (network callbacks) are served by posting
 * the toast to the main thread.
 */
public class ToastUtils {

    /** Shows the text as a short toast. */
    public static void show(final Context context, final CharSequence text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(
                    () -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
        }
    }

    /** Shows a string resource, formatted with the given arguments when there are any. */
    public static void show(Context context, int resId, Object... args) {
        show(context, args.length == 0 ? context.getString(resId) : context.getString(resId, args));
    }

    /** Same as {@link #show(Context, CharSequence)}. */
    public static void showToast(Context context, CharSequence text) {
        show(context, text);
    }

    /** Same as {@link #show(Context, int, Object...)}. */
    public static void showToast(Context context, int resId, Object... args) {
        show(context, resId, args);
    }

    /** Same as {@link #show(Context, CharSequence)}. */
    public static void showText(Context context, CharSequence text) {
        show(context, text);
    }

    /** Same as {@link #show(Context, CharSequence)}. */
    public static void showMessage(Context context, CharSequence text) {
        show(context, text);
    }

    /** Same as {@link #show(Context, int, Object...)}. */
    public static void showFormatted(Context context, int resId, Object... args) {
        show(context, resId, args);
    }
}
