/*
 * Logs in through WeChat. On creation it sets the platform icon and text, then asks UMShareAPI for
 * the WeChat profile. When the profile arrives, its "screen_name" and "unionid" are posted with
 * the language to the union login endpoint. On result_code 1 it saves the user with register type
 * 2, the nickname and the unique id, runs the same post-login steps as the email login and returns
 * RESULT_OK. A missing profile or a network failure returns RESULT_CANCELED and closes, and an
 * auth error or cancel just closes. onActivityResult passes results on to UMShareAPI so it can
 * finish the WeChat authorization.
 */
package com.melribex.brickguide.ui.user;

import cz.msebera.android.httpclient.Header;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.melribex.brickguide.R;
import com.melribex.brickguide.db.ConversationDB;
import com.melribex.brickguide.db.MessageDB;
import com.melribex.brickguide.entity.LGUser;
import com.melribex.brickguide.entity.LString;
import com.melribex.brickguide.util.JsonUtils;
import com.melribex.brickguide.util.ToastUtils;
import com.melribex.brickguide.network.DataRefresher;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.ui.base.ProgressActivity;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户微信登录
 */
public class UserLoginWxActivity extends ProgressActivity {
    public static final String TAG = "UserLoginWxActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login_social);

        finder.setDrawable(R.id.iv_login_platform, R.drawable.ic_share_wx_session);
        finder.setText(R.id.tv_login_platform, R.string.hint_user_logining_by_weixin);
        doLoginWx();
    }

    /**
     * Built when the activity object is created, so it already exists when onCreate calls
     * doLoginWx.
     */
    private UMAuthListener umGetInfoListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int i, Map<String, String> data) {
            // Only a non-null profile map moves on to the server login; null ends the flow with
            // RESULT_CANCELED.
            if (data != null) {
                Log.i(TAG, "onComplete: " + data.toString());
                loginUserWeixin(data);
            } else {
                Log.d(TAG, "WeiXin登录发生错误：" + i);
                ToastUtils.show(UserLoginWxActivity.this, getString(R.string.error_user_get_profile_failed));
                setResult(RESULT_CANCELED);
                finish();
            }
        }

        @Override
        public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
            // Error and cancel close without setResult, so the caller sees RESULT_CANCELED and the
            // email login screen stays open.
            Toast.makeText(getApplicationContext(), "get fail", Toast.LENGTH_SHORT).show();
            hideProgressDialog();
            finish();
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media, int i) {
            Toast.makeText(getApplicationContext(), "get cancel", Toast.LENGTH_SHORT).show();
            hideProgressDialog();
            finish();
        }
    };

    public void doLoginWx() {
        UMShareAPI.get(UserLoginWxActivity.this).getPlatformInfo(UserLoginWxActivity.this, SHARE_MEDIA.WEIXIN, umGetInfoListener);
    }

    private void loginUserWeixin(Map<String, String> data) {
        if (data == null) {
            ToastUtils.show(this, R.string.error_network_error);
            hideProgressDialog();
            setResult(RESULT_CANCELED);
            finish();

        } else {
            // Map.get gives null for a key the profile lacks, and that null is then put into the
            // request as is.
            final String nickname = data.get("screen_name");
            final String uniqueId = data.get("unionid");
            Log.i(TAG, String.format("Nickname: %s, uniqueId: %s", nickname, uniqueId));

            String url = UrlGenerator.userLoginUnion();

            RequestParams params = new RequestParams();
            params.put("nickname", nickname);
            params.put("unique_id", uniqueId);
            params.put("lang", LString.getCurrLang());

            // The message is set before the dialog is shown, so the dialog opens with the
            // submitting text.
            setProgressMessage(R.string.hint_submitting_data);
            showProgressDialog();

            NetworkManager.client.post(url, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    hideProgressDialog();

                    if (response == null) {
                        Log.i(TAG, "user login request return null");
                        ToastUtils.show(UserLoginWxActivity.this, R.string.error_register_failed, "response is null or empty");

                    } else {
                        Log.i(TAG, response.toString());
                        // An unreadable result_code becomes -999 and takes the default toast
                        // branch below.
                        int result_code = JsonUtils.getInt(response, "result_code", -999);

                        if (result_code == 1) {
                            try {
                                JSONObject jsonObject = response.getJSONObject("user");
                                LGUser user = new LGUser();
                                user.setUserId(JsonUtils.getInt(jsonObject, "user_id", -1));
                                user.setSessionId(JsonUtils.getString(jsonObject, "session_id", ""));

                                user.setNickname(nickname);
                                // Type 2 marks a WeChat login, against type 1 for email, and the
                                // unionid is kept as the user's unique id.
                                user.setRegisterType(2);
                                user.setUniqueId(uniqueId);
                                LGUser.saveUserInfo(UserLoginWxActivity.this, user);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            DataRefresher.getInstance().refreshUserInfo(UserLoginWxActivity.this);
                            ConversationDB.deleteAll(UserLoginWxActivity.this);
                            MessageDB.updateConversation(UserLoginWxActivity.this, 0, getString(R.string.system_message));
                            ToastUtils.show(UserLoginWxActivity.this, R.string.hint_user_login_ok);

                            // RESULT_OK also makes the email login screen that started this one
                            // finish.
                            setResult(RESULT_OK);
                            finish();

                        } else {
                            String errorMessage = JsonUtils.getString(response, "message", "");
                            Log.i(TAG, "user login failed. " + errorMessage);
                            // The same code-to-message mapping as the email login is used, so -2
                            // and -3 show the email and password texts.
                            switch (result_code) {
                                case -2:
                                    ToastUtils.show(UserLoginWxActivity.this, R.string.error_login_email_not_found);
                                    break;
                                case -3:
                                    ToastUtils.show(UserLoginWxActivity.this, R.string.error_login_invalid_password);
                                    break;
                                default:
                                    ToastUtils.show(UserLoginWxActivity.this, R.string.error_register_failed, errorMessage);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.i(TAG, "request failed. " + throwable.getMessage());
                    ToastUtils.show(UserLoginWxActivity.this, R.string.error_network_error, throwable.getMessage());
                    hideProgressDialog();
                    // Unlike the email screen, a network failure here ends the flow with
                    // RESULT_CANCELED, and the user returns to the email login screen.
                    setResult(RESULT_CANCELED);
                    finish();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.i(TAG, "request failed. " + throwable.getMessage());
                    ToastUtils.show(UserLoginWxActivity.this, R.string.error_network_error, throwable.getMessage());
                    hideProgressDialog();
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });

            Log.i(TAG, String.format("Add userLogin wx request to queue. URL: %s", url));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarded after super so that UMShareAPI receives the WeChat authorization result and
        // can call umGetInfoListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
