/*
 * Lets a user ask the server for a password-reset email. The email field is prefilled from the
 * saved user info, and the button runs resetPassword. That method checks the field, calls
 * showProgressDialog, and posts the email and current language to the forgot-password URL. Every
 * response callback calls hideProgressDialog, directly or through the JSONObject failure overload,
 * and then shows either a confirmation dialog or an error toast. The progress dialog and the
 * button are shared state that this show/hide pair toggles together.
 */
package com.melribex.brickguide.ui.user;

import cz.msebera.android.httpclient.Header;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.melribex.brickguide.R;
import com.melribex.brickguide.entity.LGUser;
import com.melribex.brickguide.entity.LString;
import com.melribex.brickguide.util.JsonUtils;
import com.melribex.brickguide.util.StringUtils;
import com.melribex.brickguide.util.ToastUtils;
import com.melribex.brickguide.util.KeyboardUtils;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.ui.base.BaseChildActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserResetPasswordActivity extends BaseChildActivity {
    private static final String TAG = "UserResetPasswordAct";

    /**
     * Created once in onCreate and reused for every request; the back key can dismiss it, but that
     * does not stop the request, and the button stays disabled until a callback runs.
     */
    private ProgressDialog progressDialog;

    EditText etEmail;
    Button btnResetPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_reset_password);

        // prefill the email from the saved user info
        LGUser user = LGUser.loadUserInfo(this);
        // TextUtils.isEmpty is true for null and "", so in either case the field keeps its layout
        // default.
        if (!TextUtils.isEmpty(user.getEmail())) {
            finder.setText(R.id.et_email, user.getEmail());
        }
        etEmail = (EditText) finder.find(R.id.et_email);
        btnResetPassword = (Button) finder.find(R.id.btn_reset_password);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.hint_submitting_data));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        // Each tap starts one request; repeat taps are blocked only because showProgressDialog
        // disables this button.
        finder.onClick(R.id.btn_reset_password, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });
    }

    private void resetPassword() {
        final String email = etEmail.getText().toString();
        // An empty address only shows a toast and returns, before the dialog opens or any request
        // is sent.
        if (!StringUtils.isNotEmpty(email)) {
            ToastUtils.showToast(this, R.string.verify_email_null_tip);
            return;
        }

        // Called before the post so the keyboard is hidden and the button is disabled while the
        // request is in flight.
        showProgressDialog();

        String url = UrlGenerator.userForgotPassword();
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("lang", LString.getCurrLang());
        // network request
        NetworkManager.client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                hideProgressDialog();
                if (response == null) {
                    Log.i(TAG, "user register request return null");
                    ToastUtils.showToast(UserResetPasswordActivity.this, R.string.error_reset_password_failed, "response is null or empty");
                } else {
                    Log.i(TAG, response.toString());
                    // A missing or non-integer result_code becomes -999, which falls to the
                    // generic error toast in the switch below.
                    int resultCode = JsonUtils.getInt(response, "result_code", -999);
                    if (resultCode == 1) {
                        AlertDialog.Builder dlg = new AlertDialog.Builder(UserResetPasswordActivity.this);
                        // The email is the one that was submitted.
                        dlg.setMessage(String.format(getString(R.string.hint_forgot_password_reset_successful), email));
                        dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // RESULT_OK tells the calling activity that the reset email was
                                // requested; finishing only happens when the user taps OK.
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                        dlg.show();
                    } else {
                        // Defaults to "" when the server sends no message, so the toast still
                        // shows its fixed error text.
                        String message = JsonUtils.getString(response, "message", "");
                        Log.i(TAG, "user register failed. " + message);
                        // For example, -2 shows the no-account toast naming the email, while -1 or
                        // -999 shows the generic failure toast with the server message.
                        switch (resultCode) {
                            case -2:
                                // no account
                                ToastUtils.showToast(UserResetPasswordActivity.this, R.string.error_forgot_password_no_account, email);
                                break;
                            default:
                                ToastUtils.showToast(UserResetPasswordActivity.this, R.string.error_reset_password_failed, message);
                                break;
                        }
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                hideProgressDialog();
                ToastUtils.showToast(UserResetPasswordActivity.this, R.string.error_reset_password_failed, responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                hideProgressDialog();
                ToastUtils.showToast(UserResetPasswordActivity.this, R.string.error_reset_password_failed, String.valueOf(response));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Both non-object failure overloads forward here with a null body, so logging, the
                // toast and hiding the dialog happen in one place.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.i(TAG, "request failed. " + throwable.getMessage());
                ToastUtils.showToast(UserResetPasswordActivity.this, R.string.error_network_error, throwable.getMessage());
                hideProgressDialog();
            }
        });
        Log.i(TAG, String.format("Add resetPassword request to queue. URL: %s", url));
    }

    /**
     * Shows the dialog only if it is not already showing, so a repeated call does not stack
     * dialogs.
     */
    private void showProgressDialog() {
        KeyboardUtils.hideKeyboard(this);
        // show progress dialog
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        // disable controls
        btnResetPassword.setEnabled(false);
    }

    /**
     * Re-enables the button even when the user has already dismissed the dialog with the back key.
     */
    private void hideProgressDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        btnResetPassword.setEnabled(true);
    }
}
