/*
 * Shows one part's details in a dialog. onCreate loads the Brick for the part id given in the
 * arguments from the local database and logs an access; onCreateDialog then builds the view. When
 * the stored brick has no name, the dialog shows a progress bar and fetches the part over the
 * network, stores a named result in the database, and then fills in the labels and image.
 * Otherwise it goes straight to loadPartImage. The brick and finder fields are shared by these
 * steps and the network callbacks, so loadPartImage only works once finder is set and brick holds
 * the part.
 */
package com.melribex.brickguide.ui.part;

import android.annotation.SuppressLint;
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
import com.melribex.brickguide.data.LegoColors;
import com.melribex.brickguide.db.BrickDB;
import com.melribex.brickguide.entity.Brick;
import com.melribex.brickguide.entity.LegoColor;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.manager.StatsHelper;
import com.melribex.brickguide.manager.UrlHelper;
import com.melribex.brickguide.network.NetCmdHelper;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.network.command.CmdQueryPart;
import com.melribex.brickguide.ui.base.DialogFragment;
import com.melribex.brickguide.ui.base.FlowLayout;
import com.melribex.brickguide.ui.base.LightAlertDialog;
import com.melribex.brickguide.ui.base.ViewFinder;
import com.melribex.brickguide.util.ToastUtils;

import java.util.ArrayList;

public class PartInfoDialogFragment extends DialogFragment {

    private static final String TAG = "PartInfoDialog";

    public static final String FIELD_PART_ID = "part_id";

    /**
     * Loaded in onCreate and possibly replaced by the network result. Null means the part id is
     * not in the local database, and then no dialog is built.
     */
    Brick brick;
    protected ViewFinder finder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInt returns 0 when the key is absent, so callers must set FIELD_PART_ID;
        // PartListFragment does so before calling show.
        final int partId = getArguments().getInt(FIELD_PART_ID);
        brick = BrickDB.queryBrick(getContext(), partId);

        if (getContext() != null) {
            StatsHelper.addAccessLog(getContext(), 5, partId, "");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        // Returning null gives no dialog when the part is not stored locally, which is why the
        // part list checks BrickDB before opening this.
        if (brick == null) {
            return null;
        }

        AlertDialog dialog = LightAlertDialog.create(getActivity());
        LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams") View container = inflater.inflate(R.layout.dialog_part_info, null);
        dialog.setView(container);

        finder = new ViewFinder(container);

        // Tapping anywhere in the content closes the dialog.
        container.setOnClickListener(v -> dismiss());

        // An empty name marks a brick stored without details, so the full record is fetched. While
        // it loads, the progress bar is shown and the image and failure text are hidden.
        if (TextUtils.isEmpty(brick.getName())) {
            finder.setVisibility(R.id.tv_failed, View.INVISIBLE);
            finder.setVisibility(R.id.iv_part, View.INVISIBLE);
            finder.setVisibility(R.id.pb_loading, View.VISIBLE);
            Log.i(TAG, String.format("Downloading part info: %d", brick.getPartId()));

            CmdQueryPart.post(NetCmdHelper.getBasicParams(getContext()),
                    brick.getPartId(),
                    brick -> {
                        // The reply may arrive after the fragment is detached or while the
                        // activity is closing; nothing is touched then. View changes are posted to
                        // the UI thread.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().runOnUiThread(() -> {
                                // The lambda parameter shadows the field. A null result keeps the
                                // existing brick, whose name is still empty, so the failure branch
                                // below runs.
                                if (brick != null) {
                                    this.brick = brick;
                                }

                                if (!TextUtils.isEmpty(this.brick.getName())) {
                                    if (getActivity() != null) {
                                        // Only a result that has a name is written back, so later
                                        // openings of this part skip the network fetch.
                                        BrickDB.update(getActivity(), this.brick);
                                        loadPartImage();
                                    }
                                } else {
                                    finder.setVisibility(R.id.tv_failed, View.VISIBLE);
                                    finder.setVisibility(R.id.iv_part, View.VISIBLE);
                                    finder.setVisibility(R.id.pb_loading, View.INVISIBLE);
                                }
                            });
                        }
                    }, (errorCode, message) -> {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            // The toast text comes from the error code alone; the message argument
                            // is not used.
                            ToastUtils.show(getActivity(),
                                    NetworkManager.getErrorMessage(getContext(), errorCode));
                            getActivity().runOnUiThread(() -> {
                                finder.setVisibility(R.id.tv_failed, View.VISIBLE);
                                finder.setVisibility(R.id.iv_part, View.VISIBLE);
                                finder.setVisibility(R.id.pb_loading, View.INVISIBLE);
                            });
                        }
                    });
        } else {
            loadPartImage();
        }

        return dialog;
    }

    /**
     * Fills in the text labels first, then shows the progress bar in place of the image until the
     * loader reports success or failure. Both listeners reveal the image view, which shows the
     * part_large_default drawable when loading fails.
     */
    private void loadPartImage() {
        addPartInfo();

        String url = UrlHelper.webpUrl(UrlHelper.secureUrl(UrlGenerator.getPartImageUrl(brick.getPartId())));
        Log.i(TAG, "Downloading: " + url);
        final ImageView iv = finder.imageView(R.id.iv_part);
        // If the image view is missing or the URL is empty, the labels still appear, but the
        // progress and image visibility are left as they were.
        if (iv != null && !TextUtils.isEmpty(url)) {
            BGImageLoader.DisplayOptions options = new BGImageLoader.DisplayOptions();
            options.imageResOnFail = R.drawable.part_large_default;
            options.onSuccessListener = () -> {
                finder.setVisibility(R.id.tv_failed, View.INVISIBLE);
                finder.setVisibility(R.id.iv_part, View.VISIBLE);
                finder.setVisibility(R.id.pb_loading, View.INVISIBLE);
            };
            options.onFailedListener = () -> {
                finder.setVisibility(R.id.tv_failed, View.VISIBLE);
                finder.setVisibility(R.id.iv_part, View.VISIBLE);
                finder.setVisibility(R.id.pb_loading, View.INVISIBLE);
            };
            finder.setVisibility(R.id.tv_failed, View.INVISIBLE);
            finder.setVisibility(R.id.iv_part, View.INVISIBLE);
            finder.setVisibility(R.id.pb_loading, View.VISIBLE);
            BGImageLoader.displayImage(url, iv, options);
        }
    }

    private void addPartInfo() {
        finder.setText(R.id.tv_part_name, brick.getName());

        FlowLayout layout = finder.find(R.id.layout_part_info);
        ArrayList<String> info = new ArrayList<>();
        // Labels appear in this order: part id, design id, category, then the LEGO color name,
        // which is added only when the color code maps to a known color.
        info.add(Integer.toString(brick.getPartId()));
        info.add(Integer.toString(brick.getDesignId()));
        info.add(brick.getCategory());

        LegoColor color = LegoColors.getColor(brick.getColor());
        if (color != null) {
            info.add(color.getLegoName());
        }

        addPartInfo(layout, info);
    }


    /**
     * Each string becomes a styled label in the flow layout. Labels are skipped while the fragment
     * has no activity, because each TextView needs it as its context.
     */
    private void addPartInfo(FlowLayout container, ArrayList<String> infoList) {
        for (String info : infoList) {
            if (getActivity() != null) {
                final TextView tvInfo = new TextView(getActivity(), null, 0, R.style.labelTextStyle);
                tvInfo.setText(info);
                tvInfo.setTextColor(getResources().getColor(R.color.list_label_text));
                tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.list_label_text_size));
                tvInfo.setBackgroundColor(0xFFE0E0E0);
                // Padding values are raw pixels, not dp.
                tvInfo.setPadding(5, 5, 5, 5);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                container.addView(tvInfo, params);
            }
        }
    }
}
