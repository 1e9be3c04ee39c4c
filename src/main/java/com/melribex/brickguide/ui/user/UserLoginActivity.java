/*
 * Logs in with email and password. The email field is filled from any stored user, a checkbox
 * shows or hides the password, and links open password reset, registration and WeChat login.
 * Registration and WeChat login are started for a result, and this screen closes when either
 * returns RESULT_OK. A login checks that both fields are non-empty, shows a blocking progress
 * dialog, and posts email, password and language. On result_code 1 it saves the user with register
 * type 1, refreshes user info, resets the local conversations and returns RESULT_OK. Codes -2 and
 * -3 and network failures show specific toasts and keep the screen open.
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
import com.melribex.brickguide.db.ConversationDB;
import com.melribex.brickguide.db.MessageDB;
import com.melribex.brickguide.entity.LGUser;
import com.melribex.brickguide.entity.LString;
import com.melribex.brickguide.util.JsonUtils;
import com.melribex.brickguide.util.StringUtils;
import com.melribex.brickguide.util.ToastUtils;
import com.melribex.brickguide.util.KeyboardUtils;
import com.melribex.brickguide.network.DataRefresher;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.ui.base.BaseChildActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录
 */
public class UserLoginActivity extends BaseChildActivity {
    private static final String TAG = "UserLoginActivity";

    /**
     * Cannot be dismissed by back or an outside touch. It is shown and hidden only through
     * showProgressDialog and hideProgressDialog, which also toggle the login button.
     */
    private ProgressDialog progressDialog;

    EditText etEmail;
    EditText etPassword;
    private Button btnLogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);

        etEmail = (EditText) finder.find(R.id.et_email);
        etPassword = (EditText) finder.find(R.id.et_password);

        btnLogin = (Button) finder.find(R.id.btn_user_login);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.user_logining));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        LGUser user = LGUser.loadUserInfo(this);
        // Only the stored email is filled in, never a password.
        if (user != null && !TextUtils.isEmpty(user.getEmail())) {
            finder.setText(R.id.et_email, user.getEmail());
        }

        finder.onCheck(R.id.cb_show_password, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    etPassword.setTransformationMethod(null);//设置值为null为密码显示
                } else {
                    PasswordTransformationMethod instance = new PasswordTransformationMethod();
                    etPassword.setTransformationMethod(instance);//设置这个对象为密码隐藏
                }
            }
        });

        finder.onClick(R.id.tv_forget_password, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserLoginActivity.this, UserResetPasswordActivity.class);
                startActivity(intent);
            }
        });

        finder.onClick(R.id.tv_user_register, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserLoginActivity.this, UserRegisterActivity.class);
                startActivityForResult(intent, RequestCodes.USER_REGISTER);
            }
        });

        finder.onClick(R.id.btn_user_login, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginUser();
            }
        });

        finder.onClick(R.id.btn_user_login_wx, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserLoginActivity.this, UserLoginWxActivity.class);
                startActivityForResult(intent, RequestCodes.USER_LOGIN_WX);
            }
        });
    }

    /**
     * 登录用户
     */
    private void loginUser() {
        String email = etEmail.getText().toString();
        String password = etPassword.getText().toString();

        // Only emptiness is checked here; the email's format is left for the server to judge.
        if (!StringUtils.isNotEmpty((CharSequence) email)) {
            ToastUtils.show(this, R.string.verify_email_null_tip);

        } else if (TextUtils.isEmpty(password)) {
            ToastUtils.show(this, R.string.verify_password_null_tip);

        } else {
            // Each response path below calls hideProgressDialog, which re-enables the login button
            // after it was disabled here.
            showProgressDialog();

            String url = UrlGenerator.userLogin();
            RequestParams params = new RequestParams();
            params.put("email", email);
            params.put("password", password);
            params.put("lang", LString.getCurrLang());

            NetworkManager.client.post(url, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    hideProgressDialog();

                    if (response == null) {
                        Log.i(TAG, "user login request return null");
                        ToastUtils.show(UserLoginActivity.this, R.string.error_register_failed, "response is null or empty");

                    } else {
                        Log.i(TAG, response.toString());
                        // If result_code cannot be read, -999 is used instead, which falls through
                        // to the generic failure toast at the default case.
                        int result_code = JsonUtils.getInt(response, "result_code", -999);

                        if (result_code == 1) {
                            try {
                                JSONObject jsonObject = response.getJSONObject("user");
                                LGUser user = new LGUser();
                                user.setEmail(etEmail.getText().toString());
                                // A missing user_id is saved as -1, which the profile screen
                                // treats as not logged in.
                                user.setUserId(JsonUtils.getInt(jsonObject, "user_id", -1));
                                user.setSessionId(JsonUtils.getString(jsonObject, "session_id", ""));
                                // Register type 1 marks an email login; the WeChat flow saves type
                                // 2.
                                user.setRegisterType(1);
                                LGUser.saveUserInfo(UserLoginActivity.this, user);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            DataRefresher.getInstance().refreshUserInfo(UserLoginActivity.this);
                            // All locally stored conversations are deleted on login, and
                            // conversation 0 is then set up again under the system message title.
                            ConversationDB.deleteAll(UserLoginActivity.this);
                            MessageDB.updateConversation(UserLoginActivity.this, 0, getString(R.string.system_message));
                            ToastUtils.show(UserLoginActivity.this, R.string.hint_user_login_ok);

                            setResult(RESULT_OK);
                            finish();

                        } else {
                            String errorMessage = JsonUtils.getString(response, "message", "");
                            Log.i(TAG, "user login failed. " + errorMessage);
                            // Example: result_code -3 shows the invalid-password toast, while an
                            // unlisted code such as -999 shows the register-failed text with the
                            // server's "message".
                            switch (result_code) {
                                case -2:
                                    ToastUtils.show(UserLoginActivity.this, R.string.error_login_email_not_found);
                                    break;
                                case -3:
                                    ToastUtils.show(UserLoginActivity.this, R.string.error_login_invalid_password);
                                    break;
                                default:
                                    ToastUtils.show(UserLoginActivity.this, R.string.error_register_failed, errorMessage);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.i(TAG, "request failed. " + throwable.getMessage());
                    ToastUtils.show(UserLoginActivity.this, R.string.error_network_error, throwable.getMessage());
                    hideProgressDialog();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.i(TAG, "request failed. " + throwable.getMessage());
                    ToastUtils.show(UserLoginActivity.this, R.string.error_network_error, throwable.getMessage());
                    hideProgressDialog();
                }
            });

            // Logged right after post returns, which can be before any response callback has run.
            Log.i(TAG, String.format("Add userLogin request to queue. URL: %s", url));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, String.format("requestCode: %d, resultCode: %d", requestCode, resultCode));

        // When registration or WeChat login reports success, this screen finishes without calling
        // setResult, so its own caller receives RESULT_CANCELED.
        switch (requestCode) {
            case RequestCodes.USER_REGISTER:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            case RequestCodes.USER_LOGIN_WX:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Hides the keyboard, then disables the button so that a second tap cannot send another
     * request while one is pending.
     */
    private void showProgressDialog() {
        KeyboardUtils.hide(this);

        // The isShowing checks make repeated show or hide calls harmless.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        this.btnLogin.setEnabled(false);
    }

    private void hideProgressDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        this.btnLogin.setEnabled(true);
    }
}
