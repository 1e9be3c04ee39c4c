/*
 * A dialog for picking a theme. `show` packs the title, request code and current theme code into
 * the arguments. The dialog then lists active themes from the local database in a two-column grid
 * and scrolls to the current theme. The choice is written under "selected" in the fragment's own
 * arguments before `onResult`, and `getSelected` reads it back. The stored value is a theme code,
 * the MORE_THEME marker, or nothing when the user asks for all themes.
 */
package com.melribex.brickguide.ui.brickset;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.GridView;

import com.melribex.brickguide.R;
import com.melribex.brickguide.db.ThemeDB;
import com.melribex.brickguide.entity.LegoTheme;
import com.melribex.brickguide.ui.adapter.ThemeAdapter;
import com.melribex.brickguide.ui.base.BaseActivity;
import com.melribex.brickguide.ui.base.SingleChoiceDialogFragment;

import java.io.Serializable;
import java.util.List;

public class ThemeDialogFragment extends SingleChoiceDialogFragment {
    public static final String ARG_CURRENT_THEME = "current_theme";

    public static void show(BaseActivity parent, int requestCode, String currentTheme) {
        String title;
        final String selectionCaption = null;

        title = parent.getString(R.string.select_theme_title);
        Bundle args = createArguments(title, selectionCaption, requestCode);
        // No fixed choice list is passed, because the grid supplies its themes itself.
        args.putSerializable("choices", (Serializable) null);
        args.putInt("selectedChoice", 0);
        args.putString(ARG_CURRENT_THEME, currentTheme);
        ThemeDialogFragment fragment = new ThemeDialogFragment();
        show(parent, fragment, args, "single_choice_dialog");
    }

    private List<LegoTheme> themes;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        if (activity == null) return null;

        String currentTheme = this.getArguments().getString(ARG_CURRENT_THEME);

        AlertDialog dialog = createDialog();

        // Add buttons
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.btn_more_themes), this);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.btn_all_themes), this);

        GridView gridView = (GridView)activity.getLayoutInflater().inflate(R.layout.dialog_grid_view, null);
        gridView.setNumColumns(2);

        // Grid taps reuse `onClick` with the grid position as the button id. Positions are zero or
        // more, while the DialogInterface button constants are negative, so the switch can tell
        // the two apart.
        gridView.setOnItemClickListener((parent, view, position, id) -> onClick(dialog, position));

        // Get active theme
        themes = ThemeDB.queryActive(getActivity());
        ThemeAdapter themeAdapter = new ThemeAdapter(activity, currentTheme);
        themeAdapter.setItems(themes);
        gridView.setAdapter(themeAdapter);

        dialog.setView(gridView);

        // Set history selection
        for (int i = 0; i < themes.size(); i++) {
            LegoTheme theme = themes.get(i);
            if (TextUtils.equals(theme.code, currentTheme)) {
                gridView.setSelection(i);
                break;
            }
        }

        return dialog;
    }

    public static final String MORE_THEME = "MORE_THEME";

    @Override
    public void onClick(DialogInterface dialog, int position) {
        super.onClick(dialog, position);

        switch(position) {
            // "All themes" stores nothing, so `getSelected` returns null unless an earlier pick
            // already wrote a value.
            case DialogInterface.BUTTON_NEGATIVE:
                onResult(Activity.RESULT_OK);
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                getArguments().putSerializable("selected", MORE_THEME);
                onResult(Activity.RESULT_OK);
                break;
            default:
                // The position indexes the same `themes` list that filled the grid in
                // `onCreateDialog`.
                LegoTheme theme = themes.get(position);
                getArguments().putSerializable("selected", theme.code);
                onResult(Activity.RESULT_OK);
                break;
        }
    }

    /**
     * Casts the stored value to String. The value is null when no theme or more-themes choice was
     * written.
     */
    public static String getSelected(Bundle args) {
        return (String) args.getSerializable("selected");
    }
}
