/*
 * Shows one minifig from the fragment arguments in a light alert dialog: its name, a row of label
 * chips and a large image. onCreate reads the Minifig and logs the access. onCreateDialog inflates
 * the layout, binds the finder and calls loadMinifigData. That method fills the chips through
 * addPartInfo and addInfoItem, then starts the image load, with callbacks that swap the progress,
 * image and failure views. Tapping anywhere on the content dismisses the dialog.
 */
package com.melribex.brickguide.ui.brickset;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melribex.brickguide.R;
import com.melribex.brickguide.entity.Minifig;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.manager.StatsHelper;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.ui.base.DialogFragment;
import com.melribex.brickguide.ui.base.FlowLayout;
import com.melribex.brickguide.ui.base.LightAlertDialog;
import com.melribex.brickguide.ui.base.ViewFinder;

import java.util.ArrayList;

public class MinifigInfoDialogFragment extends DialogFragment {
    public static final String FIELD_MINIFIG = "minifig";

    private static final String TAG = "MinifigInfoDialog";

    /**
     * Set once in onCreate from the FIELD_MINIFIG argument and read by every later step;
     * onCreateDialog returns no dialog while it is null.
     */
    Minifig mMinifig;

    /**
     * Bound to the inflated dialog layout in onCreateDialog, so loadMinifigData and the image
     * callbacks can only run after that.
     */
    protected ViewFinder finder;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        mMinifig = (Minifig) bundle.getSerializable(FIELD_MINIFIG);

        if (getContext() != null) {
            // The stats entry is keyed by the minifig number, and it is skipped when the fragment
            // has no context yet.
            StatsHelper.addAccessLog(getContext(), 6, 0, mMinifig.number);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        if (mMinifig == null)
            return null;

        final AlertDialog alertDialog = LightAlertDialog.create(getActivity());

        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with a null parent because the AlertDialog becomes the view's container through
        // setView.
        View view = inflater.inflate(R.layout.dialog_minifig_info, null);
        alertDialog.setView(view);
        finder = new ViewFinder(view);

        view.setOnClickListener(v -> dismiss());

        // Runs before the dialog is shown, so the chips and the image request already exist when
        // the window appears.
        loadMinifigData();

        return alertDialog;
    }

    private void loadMinifigData() {
        addPartInfo();

        ImageView iv = finder.imageView(R.id.iv_minifig);
        String imageUri = UrlGenerator.getMinifigImageUrl(mMinifig);

        Log.i(TAG, String.format("minifig image url: %s", imageUri));
        BGImageLoader.DisplayOptions options = new BGImageLoader.DisplayOptions();
        // On failure the loader shows this default part drawable, and onFailedListener keeps the
        // image view visible so that drawable is seen under the failure text.
        options.imageResOnFail = R.drawable.part_large_default;
        options.onSuccessListener = () -> {
            finder.setVisibility(R.id.tv_failed, View.INVISIBLE);
            finder.setVisibility(R.id.iv_minifig, View.VISIBLE);
            finder.setVisibility(R.id.pb_loading, View.INVISIBLE);
        };
        options.onFailedListener = () -> {
            finder.setVisibility(R.id.tv_failed, View.VISIBLE);
            finder.setVisibility(R.id.iv_minifig, View.VISIBLE);
            finder.setVisibility(R.id.pb_loading, View.INVISIBLE);
        };

        // Sets the starting state (spinner only) before displayImage, since a cached image may
        // call back at once.
        finder.setVisibility(R.id.tv_failed, View.INVISIBLE);
        finder.setVisibility(R.id.iv_minifig, View.INVISIBLE);
        finder.setVisibility(R.id.pb_loading, View.VISIBLE);
        BGImageLoader.displayImage(imageUri, iv, options);
    }

    private void addPartInfo() {
        finder.setText(R.id.tv_part_name, mMinifig.name);

        FlowLayout flow = (FlowLayout) finder.find(R.id.layout_part_info);

        ArrayList<String> itemNames = new ArrayList<>();
        // Chips appear in the order added: number, category, subcategory, then the character name
        // only when it is non-empty. Category and subcategory are added even when empty.
        itemNames.add(mMinifig.number);

        itemNames.add(mMinifig.category);
        itemNames.add(mMinifig.subcategory);

        if (!TextUtils.isEmpty(mMinifig.characterName)) {
            itemNames.add(mMinifig.characterName);
        }

        addInfoItem(flow, itemNames);
    }

    private void addInfoItem(FlowLayout flow, ArrayList<String> values) {
        for (String value : values) {
            // Once the fragment is detached, every value is skipped, because the TextView needs an
            // activity context and the fragment's resources.
            if (getActivity() == null) {
                continue;
            }

            TextView tv = new TextView(getActivity(), null, 0, R.style.labelTextStyle);
            tv.setText(value);
            tv.setTextColor(getResources().getColor(R.color.list_label_text));
            // getDimension returns pixels, so the unit is COMPLEX_UNIT_PX to keep the size from
            // being scaled a second time.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.list_label_text_size));
            tv.setBackgroundColor(0xffe0e0e0);
            tv.setPadding(5, 5, 5, 5);
            flow.addView(tv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
