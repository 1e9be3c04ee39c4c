package com.melribex.brickguide.ui.base;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Base fragment of the app's screens and dialogs. It offers a {@link ViewFinder} over its view and
 * receives the results of dialogs that its activity passes on.
 */
public class DialogFragment extends androidx.fragment.app.DialogFragment {

    /**
     * Finder over this fragment's view, set once the view is created.
     */
    protected ViewFinder finder;

    /**
     * Creates the {@link #finder} over the new view.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        finder = new ViewFinder(view);
    }

    /**
     * Called with the result of a dialog this fragment opened. Does nothing by default.
     *
     * @param requestCode request code the dialog was opened with
     * @param resultCode {@link android.app.Activity#RESULT_OK} or
     *            {@link android.app.Activity#RESULT_CANCELED}
     * @param arguments the dialog's arguments, holding its result
     */
    public void onDialogResult(int requestCode, int resultCode, Bundle arguments) {
    }
}
