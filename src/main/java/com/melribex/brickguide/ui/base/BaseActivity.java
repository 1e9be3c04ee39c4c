package com.melribex.brickguide.ui.base;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.Serializable;

/**
 * Base activity of the app's screens: a {@link ViewFinder} over the content, shortcuts to read
 * intent extras and show toasts, and the target of dialog results.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Finder over this activity's content view.
     */
    protected final ViewFinder finder = new ViewFinder(this);

    /**
     * Called when a dialog opened by this activity or one of its fragments finishes. Does nothing
     * by default.
     *
     * @param requestCode request code the dialog was opened with
     * @param resultCode {@link #RESULT_OK} or {@link #RESULT_CANCELED}
     * @param arguments the dialog's arguments, holding its result
     */
    public void onDialogResult(int requestCode, int resultCode, Bundle arguments) {
    }

    /**
     * Reads an int extra of the starting intent.
     *
     * @param name extra name
     * @return the value, or -1 when it is missing
     */
    protected int getIntExtra(final String name) {
        return getIntExtra(name, -1);
    }

    /**
     * Reads an int extra of the starting intent.
     *
     * @param name extra name
     * @param defaultValue value returned when the extra is missing
     * @return the value
     */
    protected int getIntExtra(final String name, final int defaultValue) {
        return getIntent().getIntExtra(name, defaultValue);
    }

    /**
     * Reads a long extra of the starting intent.
     *
     * @param name extra name
     * @return the value, or -1 when it is missing
     */
    protected long getLongExtra(final String name) {
        return getIntent().getLongExtra(name, -1);
    }

    /**
     * Reads a string extra of the starting intent.
     *
     * @param name extra name
     * @return the value, or null when it is missing
     */
    protected String getStringExtra(final String name) {
        return getIntent().getStringExtra(name);
    }

    /**
     * Reads a serializable extra of the starting intent.
     *
     * @param name extra name
     * @return the value, or null when it is missing
     */
    protected Serializable getSerializableExtra(final String name) {
        return getIntent().getSerializableExtra(name);
    }

    /**
     * Shows a short toast with the given text.
     *
     * @param message text to show
     */
    protected void showToast(final String message) {
        // Network callbacks call this from their own threads.
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
    }

    /**
     * Shows a short toast with the given string resource.
     *
     * @param messageRes string resource id
     */
    protected void showToast(final int messageRes) {
        showToast(getString(messageRes));
    }

    /**
     * Shows a short toast with the given format string resource filled with the arguments.
     *
     * @param messageRes string resource id of the format
     * @param args format arguments
     */
    protected void showToast(final int messageRes, final Object... args) {
        showToast(getString(messageRes, args));
    }
}
