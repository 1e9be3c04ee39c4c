/*
 * Shows the stored user's profile and lets the user change the nickname, email, mobile number and
 * avatar. loadUserInfo reads the saved LGUser into the text views, then loadAvatar shows either a
 * local avatar file or the server's avatar link. Each edit dialog writes its value to the view and
 * to the shared user object. It then calls userInfoModified, which posts the email, nickname and
 * mobile fields together. The submit bar is shown only after a failed post, so the user can retry.
 * A new avatar is picked from the gallery or taken with the camera, passed to the crop screen
 * through mFileTemp, and then reloaded.
 */
package com.melribex.brickguide.ui.user;

import cz.msebera.android.httpclient.Header;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import androidx.core.content.FileProvider;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.melribex.brickguide.R;
import com.melribex.brickguide.app.RequestCodes;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.util.ResourceUris;
import com.melribex.brickguide.entity.LGUser;
import com.melribex.brickguide.entity.LString;
import com.melribex.brickguide.storage.InternalData;
import com.melribex.brickguide.util.JsonUtils;
import com.melribex.brickguide.util.StringUtils;
import com.melribex.brickguide.util.ToastUtils;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.ui.base.ProgressActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * The two progress-dialog methods below are overridden so the submit button is locked and unlocked
 * along with the dialog.
 */
public class UserProfileActivity extends ProgressActivity {
    private static final String TAG = "UserProfileActivity";
    /**
     * Hand-off file shared by camera capture, the gallery copy and the crop screen. It is assigned
     * in onCreate and is null before that.
     */
    private File mFileTemp;
    private ImageView ivAvatar;
    private TextView tvNickname, tvEmail, tvMobile;
    /**
     * Hidden at start and after a successful post. It is shown again after any rejected or failed
     * update, so btnSubmit can retry.
     */
    private LinearLayout layoutSubmit;
    private Button btnSubmit;
    /**
     * Set true by userInfoModified and reset to false only when the server accepts the update.
     */
    private boolean infoChanged = false;
    private boolean downloadedAvatar = false;
    /**
     * Loaded once in loadUserInfo. The edit dialogs, loadAvatar and updateUserInfo all read or
     * change this one object, and it is saved to storage only after a successful update.
     */
    private LGUser user;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        ivAvatar = (ImageView) finder.find(R.id.iv_avatar);
        tvNickname = finder.textView(R.id.tv_nickname);
        tvEmail = finder.textView(R.id.tv_email);
        tvMobile = finder.textView(R.id.tv_mobile);
        btnSubmit = (Button) finder.find(R.id.btn_submit);
        layoutSubmit = (LinearLayout) finder.find(R.id.layout_submit);

        // Edits are sent automatically, so the submit bar starts hidden and only matters after a
        // failure.
        layoutSubmit.setVisibility(View.GONE);

        // If no user is stored, user stays null and the views keep their layout defaults.
        loadUserInfo();

        finder.onClick(R.id.layout_avatar, new View.OnClickListener() {
            public void onClick(View v) {
                attachAvatar();
            }
        });

        // The temp photo goes under InternalData's temp directory when external storage is
        // mounted, and into app-private files otherwise. TakeAvatarPicture checks the same mount
        // state again when it chooses the camera's output Uri.
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        }
        if (mExternalStorageAvailable)
            mFileTemp = new File(InternalData.getTempDir(), "temp_avatar_photo.jpg");
        else
            mFileTemp = new File(getFilesDir(), "temp_avatar_photo.jpg");

        finder.onClick(R.id.layout_name, new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog starts with the nickname currently on screen. OK accepts any text,
                // including empty text, unlike the email dialog.
                final EditText editText = new EditText(UserProfileActivity.this);
                editText.setText(tvNickname.getText());

                AlertDialog dialog = new AlertDialog.Builder(UserProfileActivity.this)
                        .setTitle(R.string.profile_nickname)
                        .setMessage(R.string.profile_nickname_tip)
                        .setView(editText)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String nickName = editText.getText().toString();
                                finder.setText(R.id.tv_nickname, nickName);
                                user.setNickname(nickName);
                                // The new nickname is already on screen and in user before the
                                // post starts, so it stays there even if the server rejects it.
                                userInfoModified();
                            }})
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing.
                            }
                        }).create();

                // Asks for the soft keyboard as soon as the dialog opens, so the field is ready to
                // type in.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.show();
            }
        });

        finder.onClick(R.id.layout_password, new View.OnClickListener() {
            public void onClick(View v) {
                final EditText editText = new EditText(UserProfileActivity.this);
                // Prefilled from the email view and uses the email keyboard variant; the address
                // format itself is not checked.
                editText.setText(tvEmail.getText());
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

                AlertDialog dialog = new AlertDialog.Builder(UserProfileActivity.this)
                        .setTitle(R.string.profile_email_addr)
                        .setMessage(R.string.profile_email_tip)
                        .setView(editText)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String email = editText.getText().toString();
                                // An empty email is refused with a toast, and nothing is changed
                                // or sent.
                                if (StringUtils.isNotEmpty(email)) {
                                    finder.setText(R.id.tv_email, email);
                                    user.setEmail(email);
                                    userInfoModified();
                                }
                                else {
                                    ToastUtils.showToast(UserProfileActivity.this, R.string.verify_email_null_tip);
                                }
                            }})
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing.
                            }
                        }).create();

                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.show();
            }
        });

        finder.onClick(R.id.layout_phone, new View.OnClickListener() {
            public void onClick(View v) {
                final EditText editText = new EditText(UserProfileActivity.this);
                editText.setText(tvMobile.getText());
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                // Formats the number as the user types. The formatted text, separators included,
                // is what gets stored in user and sent to the server.
                editText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

                AlertDialog dialog = new AlertDialog.Builder(UserProfileActivity.this)
                        .setTitle(R.string.profile_mobile)
                        .setMessage(R.string.profile_mobile_tip)
                        .setView(editText)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String phoneNum = editText.getText().toString();
                                finder.setText(R.id.tv_mobile, phoneNum);
                                user.setMobile(phoneNum);

                                userInfoModified();
                            }})
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing.
                            }
                        }).create();

                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.show();
            }
        });

        // Manual retry after a failed update; it posts the current values in user again.
        finder.onClick(R.id.btn_submit, new View.OnClickListener() {
            public void onClick(View v) {
                updateUserInfo();
            }
        });

        finder.onClick(R.id.btn_logout, new View.OnClickListener() {
            public void onClick(View v) {
                // Asks for confirmation first; the cancel button only closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(UserProfileActivity.this);
                builder.setIcon(R.drawable.ic_launcher);
                builder.setTitle(UserProfileActivity.this.getString(R.string.mb_title_hint));
                builder.setMessage(getString(R.string.mb_sure_to_logout));
                builder.setPositiveButton(UserProfileActivity.this.getString(R.string.mb_btn_sure), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hands the logout to LGUser, then closes this screen.
                        LGUser.logout(UserProfileActivity.this);
                        finish();
                    }

                });

                builder.setNegativeButton(UserProfileActivity.this.getString(R.string.mb_btn_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.create().show();
            }
        });
    }

    /**
     * Reads the saved user with LGUser.loadUserInfo. When that returns null, nothing is filled in
     * and loadAvatar is not called.
     */
    private void loadUserInfo() {
        user = LGUser.loadUserInfo(this);
        if (user != null) {
            finder.setText(R.id.tv_nickname, user.getNickname());
            finder.setText(R.id.tv_email, user.getEmail());
            finder.setText(R.id.tv_mobile, user.getMobile());
            // The balance is shown as a plain integer; for example, 250 is displayed as "250".
            finder.setText(R.id.tv_point, Integer.toString(user.getBalance()));

            // Any vip value above 0 counts as VIP and shows the badge. A value of 0 or below shows
            // the normal label and hides the badge.
            if (user.getVip() > 0) {
                finder.setText(R.id.tv_vip, R.string.user_vip);
                finder.setVisibility(R.id.iv_vip, View.VISIBLE);
            }
            else {
                finder.setText(R.id.tv_vip, R.string.user_normal);
                finder.setVisibility(R.id.iv_vip, View.GONE);
            }

            loadAvatar();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 100 here is the camera permission request from attachAvatar. The camera is launched
        // only when the permission was granted.
        if (requestCode == RequestCodes.PROFILE_TAKE_PICTURE) {
            // An empty result array counts as denied. A denial does nothing more and shows no
            // message.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            Log.i(TAG, "onRequestPermissionsResult granted=" + granted);
            if (granted) {
                // The same request code also tags the camera activity, so onActivityResult sends
                // its result on to cropImage.
                TakeAvatarPicture();
            }
        }
    }

    /**
     * Offers two sources: the positive button picks an existing image and the negative button
     * opens the camera. Both results come back through onActivityResult.
     */
    private void attachAvatar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.profile_upload_avatar_hint);
        builder.setTitle(R.string.profile_dialog_update_avatar);
        builder.setPositiveButton(R.string.btn_attach_image, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent attachintent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                try {
                    // If no app can pick images, the exception is swallowed and the dialog simply
                    // closes.
                    startActivityForResult(attachintent, RequestCodes.PROFILE_PICK_PICTURE);
                } catch (ActivityNotFoundException e) {
                    // do nothing
                }
            }
        });
        builder.setNegativeButton(R.string.btn_attach_camera, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Runtime camera permission applies only from Android M onward; older versions go
                // straight to the camera. When the permission is missing, TakeAvatarPicture runs
                // later from onRequestPermissionsResult, and only if the permission is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA},
                                RequestCodes.PROFILE_TAKE_PICTURE);
                    }
                    else {

                        TakeAvatarPicture();
                    }
                }
                else {


                    TakeAvatarPicture();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Opens the system camera and asks it to write the full photo into mFileTemp rather than
     * return it in the result.
     */
    private void TakeAvatarPicture(){
        Intent picint = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // With storage mounted, Android M and later get a content Uri from FileProvider under
            // the app's authority, and older versions get Uri.fromFile. With storage unmounted,
            // ResourceUris.FALLBACK_URI is passed instead.
            picint.putExtra(MediaStore.EXTRA_OUTPUT,
                    Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? FileProvider.getUriForFile(UserProfileActivity.this,"com.melribex.brickguide.fileprovider", mFileTemp) : Uri.fromFile(mFileTemp)) :
                            ResourceUris.FALLBACK_URI);

            picint.putExtra("return-data", true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // These grant flags let the camera app read and write the FileProvider content
                // Uri.
                picint.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            startActivityForResult(picint, RequestCodes.PROFILE_TAKE_PICTURE);
        }
        catch (ActivityNotFoundException e){
            // When no camera app exists, the failure is only logged and the user sees nothing.
            Log.d(TAG, "cannot take picture", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is dropped without action.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RequestCodes.PROFILE_TAKE_PICTURE:
                    // The camera has already written into mFileTemp, so the crop screen can read
                    // that file directly.
                    cropImage();
                    break;

                case RequestCodes.PROFILE_PICK_PICTURE:
                    try {
                        // The picked content Uri is copied into mFileTemp, so the crop screen
                        // always works from the same local path. The nested finally blocks close
                        // the output stream first, then the input stream, even when the copy
                        // throws.
                        InputStream inputStream = getContentResolver().openInputStream(data.getData());
                        try {
                            FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp);
                            try {
                                copyStream(inputStream, fileOutputStream);
                            } finally {
                                fileOutputStream.close();
                            }
                        } finally {
                            inputStream.close();
                        }

                        // Cropping starts only if the copy finished without an exception.
                        cropImage();
                    } catch (FileNotFoundException e) {

                        e.printStackTrace();
                        // String.valueOf turns a null exception message into the text "null"
                        // instead of failing.
                        ToastUtils.showToast(UserProfileActivity.this, String.valueOf(e.getMessage()));
                    } catch (IOException e) {

                        e.printStackTrace();
                        ToastUtils.showToast(UserProfileActivity.this, String.valueOf(e.getMessage()));
                    }
                    break;

                case RequestCodes.PROFILE_CROP_IMAGE:
                    clearCache();

                    // Reloads the avatar after cropping; loadAvatar uses the local avatar file
                    // whenever it exists.
                    loadAvatar();
                    break;
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Uses the file at InternalData.getAvatarPath if it exists, and falls back to user's avatar
     * link only when it does not. The local path shows the default avatar while loading. The
     * remote path shows the pb_loading spinner instead.
     */
    private void loadAvatar() {
        File file = new File(InternalData.getAvatarPath());
        if (file.exists()) {
            if (ivAvatar != null) {
                Log.i(TAG, String.format("loadAvatar: %s", file.toURI().toString()));
                BGImageLoader.DisplayOptions options = new BGImageLoader.DisplayOptions();
                options.imageResOnLoading = R.drawable.avatar_default;
                BGImageLoader.displayImage("file://" + file.getAbsolutePath(), ivAvatar, options);
            }
        }
        else {
            // This branch needs user to be loaded, since it reads the link from user.
            String avatarUrl = user.getAvatarLink();
            Log.i(TAG, "avatar url: " + avatarUrl);

            // A null or empty link leaves the avatar view as it is, with no spinner.
            if (!TextUtils.isEmpty(avatarUrl)) {
                if (ivAvatar != null) {
                    // The spinner shows before the request and is hidden when loading succeeds
                    // or fails.
                    finder.setVisibility(R.id.pb_loading, View.VISIBLE);
                    BGImageLoader.DisplayOptions options = new BGImageLoader.DisplayOptions();
                    options.onSuccessListener = new Runnable() {
                        @Override
                        public void run() {
                            finder.setVisibility(R.id.pb_loading, View.INVISIBLE);
                        }
                    };
                    // Shares one runnable for both outcomes, so the spinner is hidden whether or
                    // not the download succeeds.
                    options.onFailedListener = options.onSuccessListener;

                    BGImageLoader.displayImage(avatarUrl, ivAvatar, options);
                }
            }
        }
    }

    private void clearCache() {
    }

    /**
     * Passes mFileTemp's path to UserAvatarCropActivity in the "image-path" extra. A RESULT_OK
     * reply comes back as PROFILE_CROP_IMAGE and triggers the avatar reload.
     */
    public void cropImage() {
        Intent intent = new Intent(this, UserAvatarCropActivity.class);
        intent.putExtra("image-path", mFileTemp.getPath());
        startActivityForResult(intent, RequestCodes.PROFILE_CROP_IMAGE);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; for example, a 2500-byte input is written
     * as 1024, 1024 and 452 bytes. Neither stream is flushed or closed here, so the caller owns
     * both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }

    /**
     * Stamps the modify time on user, marks the info as changed, and sends it at once, so every
     * accepted dialog edit triggers a post.
     */
    public void userInfoModified() {
        user.updateModifyTime();
        infoChanged = true;

        // Automatically submit user's info, no manual clicking.
        updateUserInfo();
    }

    /**
     * Posts the whole current profile, not just the field that changed, together with session_id,
     * user_id and the current language. It needs user to be non-null.
     */
    public void updateUserInfo() {
        String requestUrl = UrlGenerator.userUpdateInfo();
        RequestParams params = new RequestParams();
        params.put("session_id", user.getSessionId());
        params.put("user_id", Integer.toString(user.getUserId()));
        params.put("email", user.getEmail());
        params.put("nickname", user.getNickname());
        params.put("mobile", user.getMobile());
        params.put("lang", LString.getCurrLang());

        showProgressDialog();
        NetworkManager.client.post(requestUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int httpStatusCode, Header[] headers, JSONObject response) {
                // The dialog is hidden first, so every branch below leaves btnSubmit enabled
                // again.
                hideProgressDialog();

                if (response == null) {
                    Log.i(TAG, "userUpdateInfo request return null");
                    ToastUtils.showToast(UserProfileActivity.this, R.string.error_submit_data_failed, "response is null or empty");
                    layoutSubmit.setVisibility(View.VISIBLE);
                }
                else {
                    Log.i(TAG, response.toString());

                    // A missing result_code reads as -999, which matches no handled case, so it
                    // falls through to NetworkManager's generic message.
                    int resultCode = JsonUtils.optInt(response, "result_code", -999);
                    if (resultCode != 1) {
                        String reason = JsonUtils.optString(response, "message", "");
                        Log.i(TAG, "userUpdateInfo failed. " + reason);

                        // -1 reports an email that is already taken, and -5 a nickname that is
                        // already taken. -7 appends the server's message to the dirty-words text,
                        // and any other code is turned into text by
                        // NetworkManager.getErrorMessage.
                        switch (resultCode) {
                            case -1:
                                ToastUtils.showToast(UserProfileActivity.this, R.string.error_register_email_exists);
                                break;

                            case -5:
                                ToastUtils.showToast(UserProfileActivity.this, R.string.error_nickname_already_exists);
                                break;

                            case -7:
                                ToastUtils.showToast(UserProfileActivity.this, getString(R.string.error_dirty_words_detected) + reason);
                                break;

                            default:
                                ToastUtils.showToast(UserProfileActivity.this, NetworkManager.getErrorMessage(UserProfileActivity.this, resultCode));
                                break;
                        }

                        // After any rejection, user still holds the edited values but is not
                        // saved, and the submit bar lets the user retry.
                        layoutSubmit.setVisibility(View.VISIBLE);
                    }
                    else {
                        // Only a result_code of 1 reaches this point. Here the submit time is
                        // stamped and user is written to storage.
                        user.updateSubmitTime();
                        LGUser.saveUserInfo(UserProfileActivity.this, user);
                        infoChanged = false;

                        layoutSubmit.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(int httpStatusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                Log.i(TAG, "request failed. " + error.getMessage());
                ToastUtils.showToast(UserProfileActivity.this, R.string.error_network_error, error.getMessage());
                hideProgressDialog();

                layoutSubmit.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int httpStatusCode, Header[] headers, String responseString, Throwable error) {
                // Failures whose body is not JSON reuse the JSON failure path with no error body,
                // so both show the same toast and submit bar.
                onFailure(httpStatusCode, headers, error, (JSONObject) null);
            }
        });

        Log.i(TAG, String.format("Add updateUserInfo request to queue. URL: %s", requestUrl));
        showProgressDialog();
    }

    @Override
    protected void showProgressDialog() {
        super.showProgressDialog();

        // Disables btnSubmit while a post is pending, so it can't be tapped again until a callback
        // re-enables it.
        btnSubmit.setEnabled(false);
    }

    @Override
    protected void hideProgressDialog() {
        super.hideProgressDialog();

        // Re-enabled by each success and failure callback of the update post.
        btnSubmit.setEnabled(true);
    }
}
