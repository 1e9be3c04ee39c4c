/*
 * Shows one stored push message in a dialog and, when the message's raw JSON carries a usable
 * extra, adds a link that opens a model, a product, a web address or a PDF page list.
 * onCreateDialog first restores the message from saved state if needed. prepareMessageExtra then
 * parses the raw JSON and turns the extra into the mExtraAvailable flag and one click listener,
 * and updateExtraInfo draws the extra row from that state. The positive button and the subject
 * text share that listener, so both open the same target.
 */
package com.melribex.brickguide.ui.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.baidu.mobstat.StatService;
import com.melribex.brickguide.R;
import com.melribex.brickguide.db.ModelDB;
import com.melribex.brickguide.db.ProductDB;
import com.melribex.brickguide.entity.Model;
import com.melribex.brickguide.entity.Product;
import com.melribex.brickguide.entity.PushMessage;
import com.melribex.brickguide.entity.PushMessageExtra;
import com.melribex.brickguide.ui.base.ViewFinder;
import com.melribex.brickguide.ui.brickset.BrickSetInfoActivity;
import com.melribex.brickguide.ui.brickset.PdfImageListActivity;
import com.melribex.brickguide.ui.model.ModelInfoActivity;

public class MessageDialogFragment extends DialogFragment {
    /**
     * Wraps the inflated dialog view; it is set in onCreateDialog and must exist before
     * updateExtraInfo runs.
     */
    protected ViewFinder finder;

    private PushMessage mMessage;
    private PushMessageExtra mMessageExtra = null;
    /**
     * Action for the extra, built by prepareMessageExtra; the positive button and the subject row
     * both call it, and it stays null when the extra does not resolve.
     */
    private View.OnClickListener mExtraClickListener = null;
    /**
     * True only when the extra's type was recognised and its value resolved; it decides both
     * whether the positive button is added and whether the extra row is shown.
     */
    private boolean mExtraAvailable = false;

    /**
     * Looked up for a type 1 extra and kept so the click listener can read its name, size and file
     * name when tapped.
     */
    private Model mModel = null;

    /**
     * Looked up for a type 2 extra and kept so the click listener can read its id, name and number
     * when tapped.
     */
    private Product mProduct = null;

    private int mPdfId = 0;

    /**
     * Call this before the dialog is shown. The message is kept in the saved state, so a
     * recreated dialog shows it again.
     */
    public void setMessage(PushMessage message) {
        mMessage = message;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as a JSON string under "message", the same key onCreateDialog parses back when
        // the fragment is recreated.
        outState.putString("message", JSON.toJSONString(mMessage));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        AlertDialog dialog = null;
        // Fills mMessage from saved state only when setMessage was not called, which is the case
        // after the system recreates the fragment.
        if (mMessage == null && savedInstanceState != null) {
            mMessage = JSON.parseObject(savedInstanceState.getString("message"), PushMessage.class);
        }
        if (null != activity) {

            // Must run before the builder is set up, because its result decides whether a positive
            // button is added.
            prepareMessageExtra();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            if (mExtraAvailable && mExtraClickListener != null) {
                builder.setPositiveButton(R.string.message_btn_view_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // None of the listeners built in prepareMessageExtra reads its View
                        // argument, so null is enough here; the dialog closes itself after a
                        // button press.
                        mExtraClickListener.onClick(null);
                    }
                });
            }
            builder.setNegativeButton(R.string.message_btn_close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            dialog = builder.create();

            // Inflated with a null parent because the view is handed to the dialog through setView
            // below rather than attached to a layout.
            View rootView = activity.getLayoutInflater().inflate(R.layout.dialog_message, null);
            finder = new ViewFinder(rootView);

            finder.setText(R.id.tv_message, mMessage.getMessage());
            // Needs finder from the line above and the state left by prepareMessageExtra.
            updateExtraInfo();

            dialog.setView(rootView);
        }
        return dialog;
    }

    /**
     * Resets availability, parses the raw JSON into UMengMessage and, by the extra's type id,
     * checks that the value points at something real before building the click listener. For
     * example, type 1 with value "42" queries ModelDB for model 42; if a model is found, the extra
     * becomes available and an empty subject is replaced by the model name. A value like "abc"
     * fails to parse and leaves the extra unavailable. Type ids with no case leave everything
     * unset.
     */
    private void prepareMessageExtra() {
        // Cleared first because a recreated dialog runs this again.
        mExtraAvailable = false;

        UMengMessage message;
        // A raw JSON that fails to parse ends the method with the flag still false, so the dialog
        // shows only the message text.
        try {
            message = JSON.parseObject(mMessage.getRawJson(), UMengMessage.class);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (message != null && message.extra != null) {
            mMessageExtra = message.extra;

            switch (mMessageExtra.getTypeId()) {
                case 1:
                    try {
                        int model_id = Integer.parseInt(mMessageExtra.value);
                        mModel = ModelDB.query(getContext(), model_id);

                    } catch (NumberFormatException e) {
                        // This break leaves the switch, not only the catch, so the rest of the
                        // case is skipped and the extra stays unavailable.
                        break;
                    }
                    if (mModel != null) {
                        mExtraAvailable = true;
                        if (TextUtils.isEmpty(mMessageExtra.subject)) {
                            mMessageExtra.subject = mModel.getName();
                        }

                        mExtraClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FragmentActivity activity = getActivity();
                                // Checked again at click time because the fragment may no longer
                                // be attached when the user taps.
                                if (activity != null) {
                                    StatService.onEvent(activity, "view_model",
                                            String.format("%s, %s", mModel.getFileSize(), mModel.getName()), 1);
                                    Intent intent = new Intent();
                                    intent.setClass(activity, ModelInfoActivity.class);
                                    intent.putExtra("model_filename", mModel.getFilename());
                                    startActivity(intent);

                                }
                            }
                        };
                    }
                    break;

                case 2:
                    try {
                        int prod_id = Integer.parseInt(mMessageExtra.value);
                        mProduct = ProductDB.query(getContext(), prod_id);

                    } catch (NumberFormatException e) {
                        break;
                    }
                    if (mProduct != null) {
                        mExtraAvailable = true;
                        if (TextUtils.isEmpty(mMessageExtra.subject)) {
                            mMessageExtra.subject = mProduct.getName();
                        }

                        mExtraClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FragmentActivity activity = getActivity();
                                if (activity != null) {
                                    StatService.onEvent(activity, "view_product",
                                            String.format("%d, %s", mProduct.getProductId(), mProduct.getName()), 1);
                                    Intent intent = new Intent();
                                    intent.setClass(activity, BrickSetInfoActivity.class);
                                    intent.putExtra("number", mProduct.getNumber());
                                    startActivity(intent);
                                }
                            }
                        };
                    }
                    break;

                case 3:
                    // The value itself is the web address; only a string URLUtil accepts as a URL
                    // enables the link, and the click hands it to whichever app handles
                    // ACTION_VIEW.
                    mExtraAvailable = URLUtil.isValidUrl(mMessageExtra.value);
                    if (mExtraAvailable) {
                        mExtraClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (getActivity() != null) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mMessageExtra.value));
                                    startActivity(intent);
                                }
                            }
                        };
                    }
                    break;

                case 4:
                    int pdfId;
                    try {
                        pdfId = Integer.parseInt(mMessageExtra.value);
                        int pages = Integer.parseInt(mMessageExtra.value1);
                        // Both numbers must be positive; for example, value "12" with value1 "0"
                        // breaks out here and no PDF link is offered.
                        if (pages <= 0 || pdfId <= 0) {
                            break;
                        }
                    } catch (NumberFormatException e) {
                        break;
                    }

                    mExtraAvailable = true;
                    mExtraClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Re-parses the same strings validated above, which this class never
                            // changes, so the numbers match the ones checked.
                            int pdfId = Integer.parseInt(mMessageExtra.value);
                            int pages = Integer.parseInt(mMessageExtra.value1);
                            if (getActivity() != null) {
                                Intent intent = new Intent(getActivity(), PdfImageListActivity.class);
                                intent.putExtra("PdfId", pdfId);
                                // The subject is passed on as the PDF's display name.
                                intent.putExtra("PdfName", mMessageExtra.subject);
                                intent.putExtra("PdfPages", pages);
                                startActivity(intent);
                            }
                        }
                    };
                    break;
            }
        }
    }

    /**
     * Hides the extra row first so it stays hidden unless the extra resolved. When it did, the row
     * shows the subject, which may have been filled in by prepareMessageExtra, wires it to the
     * shared listener and picks an icon by type id.
     */
    private void updateExtraInfo() {
        finder.setVisibility(R.id.layout_extra, View.GONE);
        if (mMessageExtra != null && mExtraAvailable) {
            int typeId = mMessageExtra.getTypeId();
            // A type id of 0 keeps the row hidden even when the flag is set.
            if (typeId != 0) {
                finder.setVisibility(R.id.layout_extra, View.VISIBLE);
                finder.setText(R.id.tv_subject, mMessageExtra.subject);
                finder.onClick(R.id.tv_subject, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mExtraClickListener != null) {
                            mExtraClickListener.onClick(v);
                        }
                        // A tap on the subject text does not close the dialog by itself the way a
                        // button does, so it is dismissed here after the action starts.
                        dismiss();
                    }
                });

                switch (typeId) {
                    case 1:
                        finder.setDrawable(R.id.iv_icon, R.drawable.ic_action_model);
                        break;
                    case 2:
                        finder.setDrawable(R.id.iv_icon, R.drawable.ic_action_product);
                        break;
                    case 3:
                        finder.setDrawable(R.id.iv_icon, R.drawable.ic_action_www);
                        break;
                    case 4:
                        finder.setDrawable(R.id.iv_icon, R.drawable.ic_action_book);
                        break;
                }
            }
        }
    }

    /**
     * Shape that the raw push JSON is parsed into; this class reads only extra.
     */
    public static class UMengMessage {
        public String msg_id;

        public PushMessageExtra extra;
    }
}
