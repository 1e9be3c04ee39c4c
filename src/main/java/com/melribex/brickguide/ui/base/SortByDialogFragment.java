package com.melribex.brickguide.ui.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.RadioButton;

import com.melribex.brickguide.R;
import com.melribex.brickguide.entity.SortItem;
import com.melribex.brickguide.ui.base.adapter.SingleTypeAdapter;

import java.util.ArrayList;

/**
 * Dialog listing sort orders (field and direction); the picked {@link SortItem} is handed back
 * through {@link BaseActivity#onDialogResult(int, int, Bundle)}.
 */
public class SortByDialogFragment extends SingleChoiceDialogFragment {

    /**
     * Shows the dialog.
     *
     * @param activity activity that receives the result
     * @param requestCode code handed back with the result
     * @param title dialog title
     * @param message dialog message, or null for none
     * @param choices the sort orders to offer
     * @param selected index of the current order
     */
    public static void show(BaseActivity activity, int requestCode, String title, String message,
            ArrayList<SortItem> choices, int selected) {
        show(activity, requestCode, title, message, choices, selected, new SortByDialogFragment());
    }

    /**
     * Gives the sort order picked in the dialog.
     *
     * @param arguments the arguments handed back with the result
     * @return the picked order, or null when none was picked
     */
    public static SortItem getSelected(Bundle arguments) {
        return (SortItem) arguments.getSerializable(ARG_SELECTED);
    }

    private ArrayList<SortItem> mChoices;

    /**
     * Builds the list of orders with the current one marked.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        Bundle args = getArguments();
        mChoices = (ArrayList<SortItem>) args.getSerializable(ARG_CHOICES);
        int selected = args.getInt(ARG_SELECTED_CHOICE);

        AlertDialog dialog = createDialog();
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.btn_cancel),
                this);

        ListView list = new ListView(activity);
        SortItemAdapter adapter = new SortItemAdapter(activity, selected);
        adapter.setItems(mChoices);
        list.setAdapter(adapter);
        list.setSelection(selected);
        list.setOnItemClickListener((parent, view, position, id) -> onClick(dialog, position));
        dialog.setView(list);
        return dialog;
    }

    /**
     * Stores the tapped order and reports it with {@link Activity#RESULT_OK}.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        if (which >= 0) {
            getArguments().putSerializable(ARG_SELECTED, mChoices.get(which));
            onResult(Activity.RESULT_OK);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            onResult(Activity.RESULT_CANCELED);
        }
    }

    /**
     * Rows of the dialog: icon, field name with direction, and a mark on the current order.
     */
    private static class SortItemAdapter extends SingleTypeAdapter<SortItem> {

        private final int mSelected;

        SortItemAdapter(Activity activity, int selected) {
            super(activity, R.layout.item_sort_by);
            mSelected = selected;
        }

        @Override
        protected int[] getChildViewIds() {
            return new int[]{R.id.iv_sort_icon, R.id.tv_sort_field, R.id.rb_sort_selected};
        }

        @Override
        protected void update(int position, SortItem item) {
            imageView(0).setImageResource(item.getIcon());
            String direction = textView(1).getContext().getString(item.isAscending()
                    ? R.string.sort_by_ascending_label : R.string.sort_by_descending_label);
            setText(1, item.getFieldName() + " " + direction);
            this.<RadioButton>view(2).setChecked(position == mSelected);
        }
    }
}
