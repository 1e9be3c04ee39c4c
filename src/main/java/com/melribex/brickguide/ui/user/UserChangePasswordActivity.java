/*
 * Lets a signed-in user change their password. onCreate looks up the two password fields and the
 * submit button, wires a checkbox that toggles whether both fields show plain text, and sends
 * button taps to changePassword. changePassword checks the new password's length, shows a progress
 * dialog, disables the button and posts the stored email, the old and new passwords and the
 * current language to the change-password URL. The response handler maps the returned result code
 * to a message. On success it reports RESULT_OK to the caller and closes the screen.
 */
package com.melribex.brickguide.ui.user;

import cz.msebera.android.httpclient.Header;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.melribex.brickguide.R;
import com.melribex.brickguide.entity.LGUser;
import com.melribex.brickguide.entity.LString;
import com.melribex.brickguide.util.JsonUtils;
import com.melribex.brickguide.util.ToastUtils;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.ui.base.BaseChildActivity;
import com.melribex.brickguide.ui.base.ProgressDialogHelper;

import org.json.JSONObject;

public class UserChangePasswordActivity extends BaseChildActivity {
    private static final String TAG = "UserChangePasswordAct";

    /**
     * Both fields are read in changePassword, and the show-password checkbox swaps their
     * transformation together.
     */
    EditText etOldPassword;
    EditText etNewPassword;
    private Button btnChange;

    private ProgressDialogHelper progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_change_password);

        etOldPassword = finder.find(R.id.et_old_password);
        etNewPassword = finder.find(R.id.et_new_password);
        btnChange = finder.find(R.id.btn_change_password);

        progressDialog = new ProgressDialogHelper(this, R.string.hint_submitting_data);

        // When checked, a null transformation method shows the typed characters. When unchecked, a
        // fresh PasswordTransformationMethod masks them again. Both fields always change together,
        // so they never differ.
        finder.onCheck(R.id.cb_show_password, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    etOldPassword.setTransformationMethod(null);
                    etNewPassword.setTransformationMethod(null);
                } else {
                    etOldPassword.setTransformationMethod(new PasswordTransformationMethod());
                    etNewPassword.setTransformationMethod(new PasswordTransformationMethod());
                }
            }
        });

        finder.onClick(R.id.btn_change_password, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePassword();
            }
        });
    }

    private void changePassword() {

        // The text is not trimmed, so leading or trailing spaces count toward the length check and
        // are sent as typed.
        String oldPassword = etOldPassword.getText().toString();
        String newPassword = etNewPassword.getText().toString();

        // The email sent with the request comes from the locally stored user info, not from this
        // screen.
        LGUser user = LGUser.loadUserInfo(this);

        // 检查密码长度是否合格
        if (newPassword.length() < 4) {
            // A new password of 0 to 3 characters stops here before any request is made. For
            // example, "abc" shows the hint and "abcd" proceeds. The old password gets no local
            // check.
            ToastUtils.show(this, R.string.verify_password_tip);
            return;
        }

        // Disabling the button stops a second tap from sending a duplicate request. All callbacks
        // hide the dialog and re-enable the button, so every outcome restores the screen.
        progressDialog.show();
        btnChange.setEnabled(false);

        String url = UrlGenerator.userChangePassword();
        // These go as form parameters. The server identifies the account by email and checks the
        // old password itself.
        RequestParams params=new RequestParams();
        params.put("email", user.getEmail());
        params.put("password", oldPassword);
        params.put("new_password", newPassword);
        params.put("lang", LString.getCurrLang());

        NetworkManager.client.post(url, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                progressDialog.hide();
                btnChange.setEnabled(true);

                // A null JSON object is treated as a failure with a fixed detail text, so no
                // fields are read from it.
                if (response == null) {
                    Log.i(TAG, "user register request return null");
                    ToastUtils.show(UserChangePasswordActivity.this, R.string.error_change_password_failed, "response is null or empty");
                    return;
                }

                Log.i(TAG, response.toString());

                // -999 is the fallback when result_code is missing, so such a response lands in
                // the generic failure branch. Only 1 counts as success.
                int resultCode = JsonUtils.getInt(response, "result_code", -999);
                if (resultCode != 1) {
                    String msg = JsonUtils.getString(response, "message", "");
                    Log.i(TAG, "user register failed. " + msg);

                    // Codes -2 and -3 get their own messages. Every other code except 1 shows the
                    // generic failure with the server's message text, which is empty when the
                    // field is absent.
                    switch (resultCode) {
                        case -2:
                            ToastUtils.show(UserChangePasswordActivity.this, R.string.error_invalid_account);
                            break;

                        case -3:
                            ToastUtils.show(UserChangePasswordActivity.this, R.string.error_invalid_old_password);
                            break;

                        default:
                            ToastUtils.show(UserChangePasswordActivity.this, R.string.error_change_password_failed, msg);
                            break;
                    }

                    return;
                }

                ToastUtils.show(UserChangePasswordActivity.this, R.string.hint_change_password_success);

                // change password successfully
                setResult(Activity.RESULT_OK);

                // The screen closes only on success. After any failure the user can edit the
                // fields and submit again.
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Network and HTTP errors arrive here. The throwable's message is shown as detail,
                // and the dialog and button are restored just as on the success path.
                Log.i(TAG, "request failed. " + throwable.getMessage());
                ToastUtils.show(UserChangePasswordActivity.this, R.string.error_network_error, throwable.getMessage());
                progressDialog.hide();
                btnChange.setEnabled(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failure with a plain-text body is passed to the JSON overload with a null
                // body, so both kinds of failure share one message and one cleanup path.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // A successful reply whose body is not a JSON object arrives here instead of the
                // JSONObject overload. It is reported as a failure, and the screen stays open.
                Log.i(TAG, "unexpected non-JSON response");
                ToastUtils.show(UserChangePasswordActivity.this, R.string.error_change_password_failed, "response is not JSON");
                progressDialog.hide();
                btnChange.setEnabled(true);
            }
        });

        // post returns at once because the request runs asynchronously, so this line logs before
        // any callback fires.
        Log.i(TAG, String.format("Add userRegister request to queue. URL: %s", url));

    }
}
