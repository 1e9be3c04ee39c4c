package com.melribex.brickguide.ui.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Base of dialogs where the user picks one of several choices. The choices, the preselected index
 * and, once picked, the selection travel in the fragment's arguments, which are handed to the
 * activity's {@link BaseActivity#onDialogResult(int, int, Bundle)} with the request code.
 */
public class SingleChoiceDialogFragment extends DialogFragment
        implements DialogInterface.OnClickListener {

    /** Argument key of the dialog title. */
    protected static final String ARG_TITLE = "title";
    /** Argument key of the dialog message. */
    protected static final String ARG_MESSAGE = "message";
    /** Argument key of the request code. */
    protected static final String ARG_REQUEST_CODE = "requestCode";
    /** Argument key of the list of choices. */
    protected static final String ARG_CHOICES = "choices";
    /** Argument key of the index preselected when the dialog opens. */
    protected static final String ARG_SELECTED_CHOICE = "selectedChoice";
    /** Argument key of the choice the user picked. */
    protected static final String ARG_SELECTED = "selected";

    private static final String TAG = "single_choice_dialog";

    /**
     * Creates the arguments shared by all these dialogs.
     *
     * @param title dialog title
     * @param message dialog message, or null for none
     * @param requestCode code handed back with the result
     * @return the arguments
     */
    protected static Bundle createArguments(String title, String message, int requestCode) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putInt(ARG_REQUEST_CODE, requestCode);
        return args;
    }

    /**
     * Shows the given dialog with its choices over the activity.
     *
     * @param activity activity that receives the result
     * @param requestCode code handed back with the result
     * @param title dialog title
     * @param message dialog message, or null for none
     * @param choices the choices, or null when the dialog makes its own
     * @param selectedChoice index preselected when the dialog opens
     * @param fragment the dialog to show
     */
    protected static void show(BaseActivity activity, int requestCode, String title,
            String message, ArrayList<? extends Serializable> choices, int selectedChoice,
            SingleChoiceDialogFragment fragment) {
        Bundle args = createArguments(title, message, requestCode);
        args.putSerializable(ARG_CHOICES, choices);
        args.putInt(ARG_SELECTED_CHOICE, selectedChoice);
        show(activity, fragment, args, TAG);
    }

    /**
     * Shows the given dialog with the given arguments over the activity, replacing a dialog shown
     * under the same tag.
     *
     * @param activity activity that shows the dialog
     * @param fragment the dialog to show
     * @param args its arguments
     * @param tag fragment tag
     */
    protected static void show(BaseActivity activity, DialogFragment fragment, Bundle args,
            String tag) {
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment current = manager.findFragmentByTag(tag);
        if (current != null)
            manager.beginTransaction().remove(current).commit();
        fragment.setArguments(args);
        fragment.show(manager, tag);
    }

    /**
     * Creates an empty light alert dialog with this dialog's title and message.
     *
     * @return the dialog
     */
    protected AlertDialog createDialog() {
        AlertDialog dialog = LightAlertDialog.create(getActivity());
        dialog.setTitle(getArguments().getString(ARG_TITLE));
        dialog.setMessage(getArguments().getString(ARG_MESSAGE));
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Hands the result, with the arguments holding the selection, to the activity.
     *
     * @param resultCode {@link Activity#RESULT_OK} or {@link Activity#RESULT_CANCELED}
     */
    protected void onResult(int resultCode) {
        Activity activity = getActivity();
        if (activity instanceof BaseActivity) {
            Bundle args = getArguments();
            ((BaseActivity) activity).onDialogResult(args.getInt(ARG_REQUEST_CODE), resultCode,
                    args);
        }
    }

    /**
     * Reports a cancelled dialog with {@link Activity#RESULT_CANCELED}.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        onResult(Activity.RESULT_CANCELED);
    }

    /**
     * Closes the dialog. Subclasses store the choice and report it after calling this.
     *
     * @param dialog the dialog
     * @param which a button constant or the index of the tapped choice
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
