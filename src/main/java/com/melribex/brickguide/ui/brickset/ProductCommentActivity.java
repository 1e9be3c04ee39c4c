/*
 * Lets a signed-in user post a star rating and a comment for one product. onCreate reads the
 * product id from the launching intent and looks the product up in the local database, closing at
 * once if it is absent. The post button calls postComment, which locks the button, shows a
 * progress dialog and sends the text, rating, device fields, language and session id to the
 * comment URL. A result_code of 1 returns RESULT_OK to the caller and closes the screen, a -4
 * result opens the login screen, and other outcomes show a toast and unlock the button.
 */
package com.melribex.brickguide.ui.brickset;

import cz.msebera.android.httpclient.Header;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.melribex.brickguide.R;
import com.melribex.brickguide.app.RequestCodes;
import com.melribex.brickguide.db.ProductDB;
import com.melribex.brickguide.entity.LGUser;
import com.melribex.brickguide.entity.LString;
import com.melribex.brickguide.entity.Product;
import com.melribex.brickguide.util.DeviceInfo;
import com.melribex.brickguide.util.JsonUtils;
import com.melribex.brickguide.util.ToastUtils;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.ui.base.BaseChildActivity;
import com.melribex.brickguide.ui.base.ProgressDialogHelper;
import com.melribex.brickguide.ui.user.UserLoginActivity;

import org.json.JSONObject;

public class ProductCommentActivity extends BaseChildActivity {
    private static final String TAG = "ProductCommentActivity";

    /**
     * Intent extra key for the product id; ProductCommentListFragment puts the id under this key
     * when it opens this screen.
     */
    public static final String FIELD_ID = "PRODUCT_ID";

    private ProgressDialogHelper progressDialog;

    private int productId;
    /**
     * Stays null only when the lookup fails, and in that case the activity finishes before the
     * title and button are set up.
     */
    private Product product;

    /**
     * Kept as a field so the asynchronous response callbacks can re-enable it.
     */
    private Button btnPost;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_model_comment);
        progressDialog = new ProgressDialogHelper(this, R.string.hint_submitting_data);

        productId = this.getIntExtra(FIELD_ID);
        Log.i(TAG, String.format("productId: %d", productId));
        product = ProductDB.query(this, productId);
        // The return matters: finish() only schedules closing, so without it setTitle would run on
        // a null product.
        if (product == null) {
            ToastUtils.showToast(this, "Invalid product id");
            finish();
            return;
        }

        setTitle(product.getName());

        btnPost = (Button)finder.find(R.id.btn_post);
        finder.onClick(R.id.btn_post, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postComment();
            }
        });
    }

    private void postComment() {
        // Locking the button stops a second tap from sending the same comment again while the
        // request is in flight; every callback except the success path unlocks it.
        btnPost.setEnabled(false);
        progressDialog.show();

        EditText etComment = (EditText)finder.find(R.id.et_comment);
        RatingBar ratingBar = (RatingBar)finder.find(R.id.rating_bar);

        String comment = etComment.getText().toString();
        final float rating = ratingBar.getRating();

        String deviceId = DeviceInfo.getDeviceId(this);
        String deviceType = DeviceInfo.getDeviceType();

        // ProductCommentListFragment opens this screen only after it has checked for a saved user
        // with a non-empty session id, so the result is used here without a null check.
        LGUser userInfo = LGUser.loadUserInfo(this);
        String sessionId = userInfo.getSessionId();

        final String url = UrlGenerator.productComment();

        RequestParams params = new RequestParams();
        params.put("product_id", Integer.toString(productId));
        // The RatingBar value is sent as its float text, so 4.5 stars becomes "4.5".
        params.put("rating", Float.toString(rating));
        params.put("comment", comment);
        params.put("device_type", deviceType);
        params.put("device_id", deviceId);
        params.put("lang", LString.getCurrLang());

        Log.i(TAG, "post params: " + params.toString());
        // added after logging so the session id stays out of the log
        params.put("session_id", sessionId);
        // The post is asynchronous: the method returns right away and one of the handlers below
        // runs when the server answers.
        NetworkManager.client.post(url, params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                progressDialog.hide();
                btnPost.setEnabled(true);

                if (response == null) {
                    Log.i(TAG, "postComment request return null");
                    ToastUtils.showToast(ProductCommentActivity.this,
                            R.string.error_submit_data_failed, "response is null or empty");
                }
                else {
                    Log.i(TAG, response.toString());

                    // A response with no result_code yields -999, which is not 1 and matches no
                    // case, so it ends in the default branch.
                    final int resultCode = JsonUtils.getInt(response, "result_code", -999);
                    if (resultCode != 1) {
                        String msg = JsonUtils.getString(response, "message", "");
                        Log.i(TAG, "postComment failed. " + msg);

                        switch (resultCode) {
                            // Invalid session: the login screen opens on top, and this screen
                            // stays open with the typed comment and an unlocked button so the user
                            // can post again after logging in.
                            case -4:
                                ToastUtils.showToast(ProductCommentActivity.this,
                                        R.string.error_invalid_session);

                                Intent intent = new Intent(ProductCommentActivity.this, UserLoginActivity.class);
                                startActivityForResult(intent, RequestCodes.USER_LOGIN);
                                break;
                            case -10:
                                ToastUtils.showToast(ProductCommentActivity.this,
                                        R.string.error_product_not_found);
                                break;
                            // The server's message is appended to the localized text, presumably
                            // so the user can see which words were rejected.
                            case -7:
                                ToastUtils.showToast(ProductCommentActivity.this,
                                        getString(R.string.error_dirty_words_detected) + msg);
                                break;
                            default:
                                ToastUtils.showToast(ProductCommentActivity.this,
                                        NetworkManager.getErrorMessage(ProductCommentActivity.this, resultCode));
                                break;
                        }
                    }
                    else {
                        // The list fragment reloads page 0 when it gets RESULT_OK for a
                        // PRODUCT_COMMENT request.
                        ProductCommentActivity.this.setResult(RESULT_OK);
                        ProductCommentActivity.this.finish();
                    }
                }
            }
            // Used when the request fails and the error body is parsed as JSON.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.i(TAG, "request failed. " + throwable.getMessage());
                ToastUtils.showToast(ProductCommentActivity.this,
                        R.string.error_network_error, throwable.getMessage());

                progressDialog.hide();
                btnPost.setEnabled(true);
            }
            // Used when the request fails and the body is plain text; the result for the user is
            // the same as the JSON case above.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i(TAG, "request failed. " + throwable.getMessage());
                Log.i(TAG, "responseString: " + responseString);
                ToastUtils.showToast(ProductCommentActivity.this,
                        R.string.error_network_error, throwable.getMessage());

                progressDialog.hide();
                btnPost.setEnabled(true);
            }
        });
        Log.i(TAG, String.format("Add product Comment request to queue. URL: %s", url));
    }
}
