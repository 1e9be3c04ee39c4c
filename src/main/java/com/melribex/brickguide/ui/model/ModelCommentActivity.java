/*
 * Lets the user rate and comment on a model and posts the result to the server. onCreate looks the
 * model up in ModelDB by the id extra and closes at once if it is not found; otherwise the post
 * button calls postComment. postComment reads the rating bar and text box, builds form parameters
 * with device, language and session data, and sends them asynchronously. The response handler
 * hides the progress dialog and re-enables the button; on result code 1 it returns RESULT_OK to
 * the caller and finishes, other codes show a matching message, and code -4 opens the login
 * screen.
 */
package com.melribex.brickguide.ui.model;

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
import com.melribex.brickguide.db.ModelDB;
import com.melribex.brickguide.entity.LGUser;
import com.melribex.brickguide.entity.LString;
import com.melribex.brickguide.entity.Model;
import com.melribex.brickguide.util.DeviceInfo;
import com.melribex.brickguide.util.JsonUtils;
import com.melribex.brickguide.util.ToastUtils;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.ui.base.BaseChildActivity;
import com.melribex.brickguide.ui.base.ProgressDialogHelper;
import com.melribex.brickguide.ui.user.UserLoginActivity;

import org.json.JSONObject;

/**
 * 编辑点评界面
 * 
 */ 
public class ModelCommentActivity extends BaseChildActivity {
	private static final String TAG = "ModelCommentActivity";

	/**
	 * Intent extra key for the model id as an int; ModelCommentListFragment puts it when opening
	 * this screen.
	 */
	public static final String FIELD_ID = "MODEL_ID";

	private ProgressDialogHelper progressDialog;
	
	private Model model;
	/**
	 * Kept apart from model because postComment sends only the id.
	 */
	private int modelId;
	private Button btnPost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_model_comment);

		progressDialog = new ProgressDialogHelper(this,
				R.string.hint_submitting_data);

		modelId = getIntExtra(FIELD_ID);
		model = ModelDB.query(this, modelId);
		// An unknown id finishes the screen before btnPost is looked up or the click listener is
		// set, so postComment cannot run.
		if (model == null) {
			ToastUtils.show(this, "Invalid model id");
			finish();
		} else {
			setTitle(model.getName());
			btnPost = finder.find(R.id.btn_post);
			finder.onClick(R.id.btn_post, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					postComment();
				}
			});
		}
	}

	private void postComment() {
		// Disabling the button before the request stops a second tap from sending a duplicate
		// post; every callback below enables it again.
		btnPost.setEnabled(false);
		progressDialog.show();

		EditText etComment = finder.find(R.id.et_comment);
		RatingBar ratingBar = finder.find(R.id.rating_bar);
		String comment = etComment.getText().toString();
		// Sent as text through Float.toString, so three and a half stars go out as "3.5".
		float rating = ratingBar.getRating();
		String deviceId = DeviceInfo.getDeviceId(this);;
		String deviceType = DeviceInfo.getDeviceType();
		LGUser user = LGUser.loadUserInfo(this);
		String sessionId = user.getSessionId();
		
		String strUrl = UrlGenerator.modelComment();
		RequestParams params = new RequestParams();
		params.put("model_id", Integer.toString(modelId));
		params.put("rating", Float.toString(rating));
		params.put("comment", comment);
		params.put("device_type", deviceType);
		params.put("device_id", deviceId);
		params.put("lang", LString.getCurrLang());
		
		Log.i(TAG, "post params: " + params.toString());
		// added after logging so the session id stays out of the log
		params.put("session_id", sessionId);
		JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				progressDialog.hide();
				btnPost.setEnabled(true);
				
				if (response == null) {
					Log.i(TAG, "postComment request return null");
					ToastUtils.show(ModelCommentActivity.this, R.string.error_submit_data_failed, "response is null or empty"); 
				} else {
					Log.i(TAG, response.toString());
					// A response without result_code reads as -999, which no case below matches,
					// so it falls to the default message.
					int resultCode = JsonUtils.getInt(response, "result_code", -999);
					// Only code 1 counts as accepted; RESULT_OK tells the opening fragment to
					// reload its comment list.
					if (resultCode == 1) {
						setResult(RESULT_OK);
						finish();
					} else {
						// message defaults to an empty string, so the dirty-words toast still
						// shows when the server gives no detail.
						String message = JsonUtils.getString(response, "message", "");
						Log.i(TAG, "postComment failed. " + message);
						
						switch (resultCode) {
						case -4:
							ToastUtils.show(ModelCommentActivity.this, R.string.error_invalid_session);
							Intent intent = new Intent(ModelCommentActivity.this, UserLoginActivity.class);
							startActivityForResult(intent, RequestCodes.USER_LOGIN);
							break;
						case -7:
							// The server's message is appended to the local text, so the user sees
							// what was rejected.
							ToastUtils.show(ModelCommentActivity.this, getString(R.string.error_dirty_words_detected) + message); 
							break;
						case -10:
							ToastUtils.show(ModelCommentActivity.this, R.string.error_model_not_found);
							break;
						// Covers -999 and any code not handled above, using NetworkManager's
						// lookup for the text.
						default:
							ToastUtils.show(ModelCommentActivity.this, NetworkManager.getErrorMessage(ModelCommentActivity.this, resultCode));
						}
					}
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
				Log.i(TAG, "request failed. " + error.getMessage());
				ToastUtils.show(ModelCommentActivity.this, R.string.error_network_error, error.getMessage()); 
				progressDialog.hide();
				btnPost.setEnabled(true);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Log.i(TAG, "request failed. " + throwable.getMessage());
				Log.i(TAG, "responseString: " + responseString);
				ToastUtils.show(ModelCommentActivity.this, R.string.error_network_error, throwable.getMessage()); 
				progressDialog.hide();
				btnPost.setEnabled(true);
			}
		};
		
		// Queues the request and returns at once; the result arrives only through the handler
		// above.
		NetworkManager.client.post(strUrl, params, handler);

		Log.i(TAG, String.format("Add modelComment request to queue. URL: %s",
				strUrl));
	}
}
