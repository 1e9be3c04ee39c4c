/*
 * Registers a new account with an email and a password. registerUser checks both fields locally,
 * then posts them with the current language. When the reply has a result_code of 1, it saves the
 * returned user id and session id through LGUser, clears the avatar file, and finishes with
 * RESULT_OK. The btn_user_login_wx button opens UserLoginWxActivity instead; if that returns
 * RESULT_OK, this screen passes RESULT_OK on and closes. The progress dialog and the enabled state
 * of btnLogin are toggled together around each request.
 */
package com.melribex.brickguide.ui.user;

import cz.msebera.android.httpclient.Header;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.melribex.brickguide.R;
import com.melribex.brickguide.app.RequestCodes;
import com.melribex.brickguide.entity.LGUser;
import com.melribex.brickguide.entity.LString;
import com.melribex.brickguide.util.JsonUtils;
import com.melribex.brickguide.util.KeyboardUtils;
import com.melribex.brickguide.util.StringUtils;
import com.melribex.brickguide.util.ToastUtils;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.ui.base.BaseChildActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegisterActivity extends BaseChildActivity {
    private static final String TAG = "UserRegisterActivity";
    EditText etEmail, etPassword;
    private ProgressDialog progressDialog;
    private Button btnLogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_register);

        etEmail = (EditText) finder.find(R.id.et_email);
        etPassword = (EditText) finder.find(R.id.et_password);
        btnLogin = (Button) finder.find(R.id.btn_user_login);

        // The dialog can be dismissed with back but not by a touch outside. Dismissing it does not
        // stop the request, and the callbacks still run.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.hint_submitting_data));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        finder.onCheck(R.id.cb_show_password, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // 显示或者隐藏密码
                if (isChecked) {
                    // A null transformation shows the password as plain text; unchecking the box
                    // puts masking back.
                    etPassword.setTransformationMethod(null);
                } else {
                    etPassword.setTransformationMethod(new PasswordTransformationMethod());
                }
            }
        });

        finder.onClick(R.id.btn_user_login, new View.OnClickListener() {
            public void onClick(View v) {
                // Reads the current field values only at tap time.
                registerUser();
            }
        });

        finder.onClick(R.id.btn_user_login_wx, new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(UserRegisterActivity.this, UserLoginWxActivity.class);
                // The result comes back in onActivityResult under USER_LOGIN_WX.
                startActivityForResult(intent, RequestCodes.USER_LOGIN_WX);
            }
        });
    }

    /**
     * Validates locally before any network call. Each failed check shows one toast and returns, so
     * a request is only sent with a non-empty email and a password of at least 4 characters.
     */
    public void registerUser() {
        final String email = etEmail.getText().toString();

        if (!StringUtils.isNotEmpty(email)) {
            ToastUtils.showToast(UserRegisterActivity.this, R.string.verify_email_null_tip);
            return;
        }

        String password = etPassword.getText().toString();

        if (TextUtils.isEmpty(password)) {
            ToastUtils.showToast(UserRegisterActivity.this, R.string.verify_password_null_tip);
            return;
        }
        // Counts characters, so "abcd" passes and "abc" is rejected.
        if (password.length() < 4) {
            ToastUtils.showToast(UserRegisterActivity.this, R.string.verify_password_tip);
            return;
        }

        // Hides the keyboard and disables btnLogin before the post is queued.
        showProgressDialog();
        String requestUrl = UrlGenerator.userRegister();
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("password", password);
        params.put("lang", LString.getCurrLang());

        NetworkManager.client.post(requestUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int httpStatusCode, Header[] headers, JSONObject response) {
                hideProgressDialog();

                if (response == null) {
                    Log.i(TAG, "user register request return null");
                    // A null body counts as a failure, and the screen stays open for another try.
                    ToastUtils.showToast(UserRegisterActivity.this, R.string.error_register_failed, "response is null or empty");
                } else {
                    // A missing result_code reads as -999 and takes the default branch, which
                    // shows the server's message or an empty string.
                    int resultCode = JsonUtils.optInt(response, "result_code", -999);
                    if (resultCode != 1) {
                        String reason = JsonUtils.optString(response, "message", "");
                        Log.i(TAG, "user register failed. " + reason);

                        switch (resultCode) {
                            case -1:
                                ToastUtils.showToast(UserRegisterActivity.this, R.string.error_register_email_exists);
                                break;
                            default:
                                ToastUtils.showToast(UserRegisterActivity.this, R.string.error_register_failed, reason);
                                break;
                        }
                    } else {
                        ToastUtils.showToast(UserRegisterActivity.this, R.string.hint_register_success);

                        try {
                            // Only user_id and session_id are read from "user"; the email is
                            // the one that was submitted. If "user" is missing, the JSONException skips
                            // the save, but the screen still finishes with RESULT_OK.
                            JSONObject jsonUser = response.getJSONObject("user");

                            // user_id defaults to -1 and session_id to an empty string when those
                            // keys are absent.
                            LGUser loginUser = new LGUser();
                            loginUser.setEmail(email);
                            loginUser.setUserId(JsonUtils.optInt(jsonUser, "user_id", -1));
                            loginUser.setSessionId(JsonUtils.optString(jsonUser, "session_id", ""));

                            LGUser.saveUserInfo(UserRegisterActivity.this, loginUser);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The avatar file is cleared through LGUser whether or not the save above
                        // ran.
                        LGUser.clearAvatarFile(UserRegisterActivity.this);

                        // Tells the caller that registration succeeded, then closes.
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(int httpStatusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                Log.i(TAG, "request failed. " + error.getMessage());
                ToastUtils.showToast(UserRegisterActivity.this, R.string.error_network_error, error.getMessage());
                // Re-enables btnLogin so the user can try again.
                hideProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                // This overload receives a body that is not JSON, so the raw text is logged for
                // inspection.
                Log.i(TAG, "request failed. " + error.getMessage());
                Log.i(TAG, String.format("responseString: %s", responseString));
                ToastUtils.showToast(UserRegisterActivity.this, R.string.error_network_error, error.getMessage());
                hideProgressDialog();
            }
        });

        // Logged right after queueing; the callbacks above run later, when the response arrives.
        Log.i(TAG, String.format("Add userRegister request to queue. URL: %s", requestUrl));
    }

    private void showProgressDialog() {
        KeyboardUtils.hideKeyboard(this);

        // The isFinishing check avoids showing a dialog on a closing activity, and the isShowing
        // check makes repeated calls harmless.
        if (!isFinishing() && !progressDialog.isShowing())
            progressDialog.show();

        btnLogin.setEnabled(false);
    }

    private void hideProgressDialog() {
        // Dismisses only a showing dialog on a live activity. The button is re-enabled in every
        // case.
        if (!isFinishing() && progressDialog.isShowing())
            progressDialog.dismiss();

        btnLogin.setEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only USER_LOGIN_WX is handled here; other codes go to the base class. A non-OK result
        // from that login keeps this screen open.
        switch (requestCode) {
            case RequestCodes.USER_LOGIN_WX:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
