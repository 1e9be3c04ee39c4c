/*
 * Shows a model's rating summary and a paged comment list that reloads when pulled down and loads
 * the next page when pulled up. onActivityCreated fills the header from cached rating data in
 * ModelDynamicDataDB and starts the first query if the network is connected. refreshComments and
 * loadMoreComments post the same query with page 0 or lastPage+1, and each gets a handler from
 * getQueryCommentHandler that replaces or appends comments, updates the header, the tab caption
 * and the pull mode, and asks DataRefresher to update local data when the server's rating count
 * differs. The header's comment button sends users without a session to login and others to
 * ModelCommentActivity, whose RESULT_OK reloads the list.
 */
package com.melribex.brickguide.ui.model;

import cz.msebera.android.httpclient.Header;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.melribex.brickguide.R;
import com.melribex.brickguide.app.RequestCodes;
import com.melribex.brickguide.db.ModelDynamicDataDB;
import com.melribex.brickguide.entity.DynamicData;
import com.melribex.brickguide.entity.LGUser;
import com.melribex.brickguide.entity.LString;
import com.melribex.brickguide.entity.ModelComment;
import com.melribex.brickguide.util.DateFormatUtils;
import com.melribex.brickguide.util.JsonUtils;
import com.melribex.brickguide.util.NetUtils;
import com.melribex.brickguide.util.ToastUtils;
import com.melribex.brickguide.network.DataRefresher;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.ui.adapter.ModelCommentAdapter;
import com.melribex.brickguide.ui.base.DialogFragment;
import com.melribex.brickguide.ui.base.TabCaptionUpdater;
import com.melribex.brickguide.ui.base.TabsAdapter;
import com.melribex.brickguide.ui.user.UserLoginActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 产品点评列表界面
 * 
 */ 
public class ModelCommentListFragment extends DialogFragment implements
		TabsAdapter.TabCaptionUpdateSupporter {
	private static final String TAG = "ModelCommentFragment";
	/**
	 * Argument key for the model id; read once in onCreate.
	 */
	public static final String FIELD_ID = "MODEL_ID";
	
	private PullToRefreshListView pullView;
	private ListView listView;

	private TextView tvEmpty;
	private View headerView;
	private ModelCommentAdapter adapter;

	private TextView tvRating;
	private TextView tvRateTimes;
	private RatingBar ratingBar;

	/**
	 * Every page loaded so far; after each response the whole list is handed to the adapter again.
	 */
	protected List<ModelComment> comments;
	
	/**
	 * Stays 0 when the fragment was created without arguments.
	 */
	int modelId;
	/**
	 * Page number the server last returned; loadMoreComments asks for the page after it.
	 */
	private int lastPage;
	/**
	 * refreshComments() and loadMoreComments() share this flag, so only one query runs at a time.
	 * The handler clears it on success and on any failure.
	 */
	private boolean isRefreshing = false;
	/**
	 * Set by the tab host through setTabCaptionUpdater; while null the tab caption is not updated
	 * with the comment count.
	 */
	private TabCaptionUpdater captionUpdater = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null) {
			modelId = bundle.getInt(FIELD_ID);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_model_comment, null);

		// Inflated here but attached to the list in onActivityCreated, once the pull-to-refresh
		// view has been found.
		headerView = inflater.inflate(R.layout.header_model_comment, null);
		
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		pullView = finder.find(R.id.list);
		listView = pullView.getRefreshableView();
		// The header is added before setAdapter is called, an order older ListView versions
		// require.
		listView.addHeaderView(headerView);

		tvEmpty = finder.find(R.id.tv_done);

		tvRating = (TextView) headerView.findViewById(R.id.tv_model_rating);
		tvRateTimes = (TextView) headerView.findViewById(R.id.tv_rate_times);
		ratingBar = (RatingBar) headerView.findViewById(R.id.rating_bar);

		// Cached summary shown until the server answers; the handler later overwrites these views.
		DynamicData data = ModelDynamicDataDB.query(getActivity(),
				modelId);
		if (data != null) {
			// The "#.0" pattern keeps one decimal and rounds, so 3.96 shows as "4.0" and 0.5 as
			// ".5".
			tvRating.setText(new DecimalFormat("#.0").format(data.getRating()));
			ratingBar.setRating((float) data.getRating());
			tvRateTimes.setText(Integer.toString(data.getRateTimes()));
		} else {
			tvRating.setText("");
			// With no cached data the header shows a blank rating, five full stars and zero
			// ratings.
			ratingBar.setRating(5.0f);
			tvRateTimes.setText("0");
		}

		FragmentActivity fa = getActivity();
		if (fa != null) {
			comments = new ArrayList<ModelComment>();
			adapter = new ModelCommentAdapter(getActivity());
			listView.setAdapter(adapter);

			// Without a connection no query starts; the user can still pull down to retry.
			if (fa != null && NetUtils.isNetworkConnected(fa)) {
				refreshComments();
			}

			pullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
				@Override
				public void onPullDownToRefresh(
						PullToRefreshBase<ListView> refreshView) {
					refreshComments();
				}

				@Override
				public void onPullUpToRefresh(
						PullToRefreshBase<ListView> refreshView) {
					loadMoreComments();
				}
			});

			Button btnComment = (Button) headerView
					.findViewById(R.id.btn_comment);
			btnComment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LGUser user = LGUser.loadUserInfo(getActivity());
					// A missing user or empty session id counts as logged out.
					if (user == null || TextUtils.isEmpty(user.getSessionId())) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), UserLoginActivity.class);
						startActivityForResult(intent, RequestCodes.USER_LOGIN);
					} else {
						Intent intent = new Intent();
						intent.setClass(getActivity(),
								ModelCommentActivity.class);
						intent.putExtra(ModelCommentActivity.FIELD_ID, modelId);
						startActivityForResult(intent, RequestCodes.MODEL_COMMENT);
					}
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled; any other result, including one for a known request
		// code, is dropped without reaching super.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// A posted comment reloads from page 0 so it appears with the fresh totals.
			case RequestCodes.MODEL_COMMENT:
				refreshComments();
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	private void refreshComments() {
		Log.i(TAG, "refreshComments");
		// Returns without queuing anything while a query from either method is still in flight, so
		// overlapping pulls are ignored.
		if (isRefreshing)
			return;

		isRefreshing = true;

		String strUrl = UrlGenerator.modelQueryComment();
		RequestParams params = new RequestParams();
		params.put("model_id", Integer.toString(modelId));
		params.put("lang", LString.getCurrLang());
		// Page "0" makes the handler clear the list before adding results.
		params.put("page", "0");

		Log.i(TAG, "post params: " + params.toString());
		
		NetworkManager.client.post(strUrl, params, getQueryCommentHandler());

		Log.i(TAG, String.format("Add modelQueryComment request to queue. URL: %s", strUrl));
		Log.i(TAG, String.format("Model ID: %d, Page: %d", modelId, 0));
	}

	private void loadMoreComments() {
		Log.i(TAG, "loadMoreComments");
		if (isRefreshing)
			return;

		isRefreshing = true;

		String strUrl = UrlGenerator.modelQueryComment();
		RequestParams params = new RequestParams();
		params.put("model_id", Integer.toString(modelId));
		params.put("lang", LString.getCurrLang());
		// Follows on from the last page received; after a first load that returned page 0, this
		// asks for page 1.
		params.put("page", Integer.toString(lastPage+1));

		Log.i(TAG, "post params: " + params.toString());

		NetworkManager.client.post(strUrl, params, getQueryCommentHandler());
		
		Log.i(TAG, String.format("Add modelQueryComment request to queue. URL: %s", strUrl));
		Log.i(TAG, String.format("Model ID: %d, Page: %d", modelId, lastPage+1));
	}

	/**
	 * A new handler per request; all of them write to the same fields of this fragment.
	 */
	private ResponseHandlerInterface getQueryCommentHandler(){
		return new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i(TAG, "QueryCommentSuccessListener");
				// The flag and the pull indicator are reset first, so a later pull works even when
				// the response reports an error.
				isRefreshing = false;
				pullView.onRefreshComplete();
				String label = DateFormatUtils.format(System.currentTimeMillis());
				// Arguments (true, false) set the label on the pull-down end only.
				pullView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel(label);
				
				if (response == null) {
					Log.i(TAG, "postComment request return null");
					FragmentActivity fa = getActivity();
					if (fa != null)
						ToastUtils.show(fa, R.string.error_query_data_failed, "response is null or empty"); 
				} else {
					Log.i(TAG, response.toString());
					int resultCode = JsonUtils.getInt(response, "result_code", -999);
					// Any code other than 1, including the -999 default, only logs; the list and
					// header stay as they were.
					if (resultCode != 1) {
						String message = JsonUtils.getString(response, "message", "");
						Log.i(TAG, "postComment failed. " + message);
					} else {
						double rating = JsonUtils.getDouble(response, "rating", 0.0);
						int rateTimes = JsonUtils.getInt(response, "rate_times", 0);
						int currentPage = JsonUtils.getInt(response, "page", -1);
						int totalComments = JsonUtils.getInt(response, "total", -1);
						boolean hasMore = JsonUtils.getBoolean(response, "has_more", false);

						// getString needs an attached activity, since the response can arrive
						// after the fragment is detached.
						if (captionUpdater != null && getActivity() != null) {
							String strCaption = String.format("%s (%d)",
									getString(R.string.tab_comment), totalComments);
							Log.i(TAG, "Update caption : " + strCaption);
							captionUpdater.updateCaption(ModelCommentListFragment.this, strCaption);
						}

						tvRating.setText(new DecimalFormat("#.0").format(rating));
						ratingBar.setRating((float)rating);
						tvRateTimes.setText(Integer.toString(rateTimes));
						
						// 更新数据库
						DynamicData data = ModelDynamicDataDB.query(getActivity(), modelId);
						// A changed rating count means the locally stored data is out of date, so
						// a refresh of model dynamic data is requested.
						if (data == null || data.getRateTimes() != rateTimes) {
							DataRefresher.getInstance().refreshModelQueryDynamic(getActivity());
						}

						List<ModelComment> newComments = new ArrayList<ModelComment>();
						// Entries that are not JSON objects are skipped, and comments whose id is
						// not positive are dropped.
						JSONArray jsonComments = JsonUtils.getJsonArray(response, "comments", (JSONArray)null);
						if (jsonComments != null) {
							for (int i = 0; i < jsonComments.length(); ++i) {
								JSONObject commentObject;
								try {
									commentObject = jsonComments.getJSONObject(i);
								} catch (JSONException e) {
									e.printStackTrace();
									continue;
								}

								ModelComment comment = new ModelComment();
								comment.loadFromJson(commentObject);
								if (comment.getId() > 0) {
									newComments.add(comment);
								}
							}
						}

						Log.i(TAG, String.format("modelQueryComment get comments %d", newComments.size()));

						// Page 0 replaces the list; any other page number appends to it.
						if (currentPage == 0) {
							comments.clear();
						}

						// Taken from the response rather than counted locally, so loadMoreComments
						// follows the server's paging.
						lastPage = currentPage;
						
						comments.addAll(newComments);
						adapter.setItems(comments);
						tvEmpty.setVisibility(comments.size() > 0 ? View.GONE : View.VISIBLE);
						
						// With total 25 and 10 comments shown, 15 remain, so if has_more is true
						// the pull-up label shows 15 and pulling up is enabled.
						int remainCommentsNum = totalComments - comments.size();
						if (hasMore && remainCommentsNum > 0) {
							if (getActivity() != null) {
								pullView.getLoadingLayoutProxy(false, true).setLastUpdatedLabel(
									String.format(
										getString(R.string.hint_load_more_comment), remainCommentsNum));
							}

							pullView.setMode(PullToRefreshBase.Mode.BOTH);
						} else {
							// With nothing left, pull-up is turned off and only pull-down reloads.
							pullView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}
					}
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
				Log.i(TAG, "request failed. " + error.getMessage());
				isRefreshing = false;
				pullView.onRefreshComplete();
				FragmentActivity fa = getActivity();
				if (fa != null)
					ToastUtils.show(fa, R.string.error_network_error, error.getMessage()); 
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Log.i(TAG, "request failed. " + responseString);
				isRefreshing = false;
				pullView.onRefreshComplete();
				FragmentActivity fa = getActivity();
				if (fa != null)
					ToastUtils.show(fa, R.string.error_network_error, throwable != null ? throwable.getMessage() : responseString);
			}
		};
	}
	
	
	@Override
	public void setTabCaptionUpdater(TabCaptionUpdater updater) {
		this.captionUpdater = updater;
	}
}
