/*
 * Lets the user crop an image to a square avatar, saves it as a 512 by 512 JPEG, uploads it and,
 * on success, stores the new avatar locally and returns RESULT_OK. onCreate loads the image from
 * the IMAGE_PATH extra and wires the cancel, rotate and done buttons. Done writes the crop to the
 * temp avatar path. submitAvatar then posts that file with the stored user's id, session and
 * language. While the request runs, a progress dialog is shown and the done button is disabled.
 * hideProgressDialog undoes both in each response branch.
 */
package com.melribex.brickguide.ui.user;

import cz.msebera.android.httpclient.Header;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.edmodo.cropper.CropImageView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.melribex.brickguide.R;
import com.melribex.brickguide.entity.LGUser;
import com.melribex.brickguide.entity.LString;
import com.melribex.brickguide.storage.InternalData;
import com.melribex.brickguide.util.FileUtils;
import com.melribex.brickguide.util.JsonUtils;
import com.melribex.brickguide.util.KeyboardUtils;
import com.melribex.brickguide.util.ToastUtils;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.ui.base.BaseActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class UserAvatarCropActivity extends BaseActivity {

    public static final String TAG = "UserAvatarCropActivity";

    public static final String IMAGE_PATH = "image-path";

    private static final int IMAGE_COMPRESS_QUALITY = 90;
    private static final int ROTATE_DEGREE = 90;
    /**
     * Passed as both width and height of the crop ratio, so the crop frame is locked to a square.
     */
    private static final int DEFAULT_ASPECT_RATIO_VALUES = 1;

    private CropImageView cropView;
    private FrameLayout layoutDone;
    private FrameLayout layoutCancel;
    private FrameLayout layoutRotate;

    private String mImagePath;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_avatar_crop);
        // Cancelable by back, but not by touching outside; dismissing it does not cancel the
        // upload.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.hint_uploading_avatar));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        cropView = finder.find(R.id.crop_image_view);
        layoutDone = finder.find(R.id.layout_done);

        mImagePath = getStringExtra(IMAGE_PATH);
        // decodeFile returns null for a missing or undecodable file; the crop view is then left
        // without an image.
        final Bitmap src = BitmapFactory.decodeFile(mImagePath);
        if (src != null) {
            cropView.setImageBitmap(src);
        }

        cropView.setFixedAspectRatio(true);
        cropView.setAspectRatio(DEFAULT_ASPECT_RATIO_VALUES, DEFAULT_ASPECT_RATIO_VALUES);

        finder.onClick(R.id.layout_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        finder.onClick(R.id.layout_rotate, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropView.rotateImage(ROTATE_DEGREE);
            }
        });

        finder.onClick(R.id.layout_done, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bitmap bitmap = null;
                try {
                    // A RuntimeException from cropping is logged and treated as no crop, leaving
                    // bitmap null.
                    bitmap = cropView.getCroppedImage();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                // The crop is square, so scaling to 512 by 512 keeps its proportions whatever size
                // was cut.
                final Bitmap bmp = bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, 512, 512, true);
                if (bmp != null) {
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(InternalData.getAvatarTempPath());
                        // Writes JPEG at quality 90 over any earlier file at the temp avatar path;
                        // a failure to open or write shows a toast and stops before upload.
                        bmp.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESS_QUALITY, out);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.show(UserAvatarCropActivity.this, "Error save avatar image file.");
                        return;
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A failed close also stops before upload, with no toast.
                                return;
                            }
                        }
                    }
                    submitAvatar();
                } else {
                    // With no crop, the upload still proceeds using whatever file is already at
                    // the temp path; submitAvatar returns quietly if there is none.
                    submitAvatar();
                }
            }
        });
    }

    /**
     * Posts the temp avatar file as multipart form data together with user_id, session_id and lang
     * from the saved user info. Returns without any feedback when the file is missing or cannot be
     * opened.
     */
    private void submitAvatar() {
        final String url = UrlGenerator.userUpdateAvatar();
        final LGUser user = LGUser.loadUserInfo(UserAvatarCropActivity.this);
        final File file = new File(InternalData.getAvatarTempPath());
        if (!file.exists()) {
            return;
        }
        final RequestParams requestParams = new RequestParams();
        try {
            requestParams.put("user_id", Integer.toString(user.getUserId()));
            requestParams.put("session_id", user.getSessionId());
            requestParams.put("lang", LString.getCurrLang());
            requestParams.put("avatar", file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        NetworkManager.client.post(url, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                hideProgressDialog();
                if (response == null) {
                    Log.i(TAG, "user avatar update request return null");
                    ToastUtils.show(UserAvatarCropActivity.this, R.string.error_upload_avatar_fail, "response is null or empty");
                } else {
                    Log.i(TAG, response.toString());
                    // A missing result_code reads as -999, which falls into the failure branch
                    // below; only 1 counts as success.
                    final int resultCode = JsonUtils.getInt(response, "result_code", -999);
                    if (resultCode == 1) {
                        String linkString = JsonUtils.getString(response, "avatar_link", "");
                        // An empty avatar_link leaves the saved user unchanged, but the local copy
                        // below still happens.
                        if (!TextUtils.isEmpty(linkString)) {
                            user.setAvatarLink(linkString);
                            LGUser.saveUserInfo(UserAvatarCropActivity.this, user);
                        }

                        // The uploaded temp file becomes the stored avatar: the old file is
                        // deleted first and the temp file copied over it. If the copy fails, the
                        // activity stays open with an error toast and no result set.
                        final File tmpFile = new File(InternalData.getAvatarTempPath());
                        final File dstFile = new File(InternalData.getAvatarPath());
                        if (dstFile.exists()) {
                            dstFile.delete();
                        }
                        try {
                            FileUtils.copyFile(tmpFile, dstFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                            ToastUtils.show(UserAvatarCropActivity.this, R.string.error_upload_avatar_fail, e.getMessage());
                            return;
                        }
                        ToastUtils.show(UserAvatarCropActivity.this, R.string.hint_upload_avatar_success);
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else {
                        final String message = JsonUtils.getString(response, "message", "");
                        Log.i(TAG, "user register failed. " + message);
                        switch (resultCode) {
                            case -4 :
                                /* User signed out. */
                                ToastUtils.show(UserAvatarCropActivity.this, R.string.hint_sign_in_to_continue);
                                break;
                            default:
                                // Other codes show the server's message field, empty when absent,
                                // alongside the generic failure text.
                                ToastUtils.show(UserAvatarCropActivity.this, R.string.error_upload_avatar_fail, message);
                                break;
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.i(TAG, "request failed. " + throwable.getMessage());
                ToastUtils.show(UserAvatarCropActivity.this, R.string.error_network_error, throwable.getMessage());
                hideProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Non-JSON failures are routed to the JSON overload with a null body, so both
                // paths log, toast and hide the dialog the same way.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
        Log.i(TAG, String.format("Add userUpdateAvatar request to queue. URL: %s", url));
        // The dialog appears only after the request is queued; the early returns above happen
        // before this, so they never show it.
        showProgressDialog();
    }

    private void showProgressDialog() {
        KeyboardUtils.hideKeyboard(UserAvatarCropActivity.this);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        // Disabling done while a request runs blocks a second upload from repeated taps;
        // hideProgressDialog turns it back on.
        layoutDone.setEnabled(false);
    }

    private void hideProgressDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        layoutDone.setEnabled(true);
    }
}
