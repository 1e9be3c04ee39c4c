/*
 * Shows a product's comments in a pull-to-refresh list whose header holds the average rating, the
 * rating count and a comment button. The header is first filled from cached dynamic data.
 * refreshComments then asks the server for page 0, and a pull-up calls loadMoreComments for the
 * page after lastPage. Both use a fresh handler from getQueryCommentHandler and share the
 * isRefreshing flag, so only one query runs at a time. The handler replaces the list on page 0 and
 * appends otherwise, updates the header and the tab caption, and enables pull-up only while
 * comments remain. The comment button opens login or ProductCommentActivity, and a RESULT_OK from
 * that screen reloads page 0.
 */
package com.melribex.brickguide.ui.brickset;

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
import com.melribex.brickguide.db.ProductDynamicDataDB;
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

public class ProductCommentListFragment extends DialogFragment implements TabsAdapter.TabCaptionUpdateSupporter {
    private static final String TAG = "ProductCommentList";

    /**
     * Arguments key for the product id, read in onCreate.
     */
    public static final String FIELD_ID = "PRODUCT_ID";

    private PullToRefreshListView pullView;
    private ListView listView;

    private ModelCommentAdapter adapter;

    private TextView tvEmpty;

    private View headerView;

    private TextView tvRating;
    private TextView tvRateTimes;
    private RatingBar ratingBar;

    /**
     * Holds every page loaded so far. It is created in onActivityCreated and cleared when a page 0
     * response arrives.
     */
    protected List<ModelComment> comments;

    /**
     * Set when a query is sent and cleared by the handler's JSONObject callbacks. The other
     * overloads forward to those callbacks, so every outcome clears it.
     */
    private boolean isRefreshing = false;

    /**
     * Stays 0 when the fragment has no arguments bundle.
     */
    int productId;

    /**
     * The page number from the last successful response. If the server omits it, the value becomes
     * -1, so the next load-more asks for page 0.
     */
    private int lastPage;

    /**
     * Stays null until setTabCaptionUpdater is called; while null, the tab caption is left
     * unchanged.
     */
    private TabCaptionUpdater captionUpdater = null;

    /**
     * A new handler is built for each request. The array, string and failure overloads all forward
     * to the two JSONObject callbacks, so the flag and the pull view are reset on any outcome.
     */
    private ResponseHandlerInterface getQueryCommentHandler() {
        return new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(TAG, "QueryCommentSuccessListener");
                // This is reset before the response is checked, so a null or rejected result still
                // allows the next pull.
                isRefreshing = false;
                pullView.onRefreshComplete();
                String currTime = DateFormatUtils.format(System.currentTimeMillis());
                // The (true, false) proxy is the pull-down loading layout; its label shows the
                // time of the last response.
                pullView.getLoadingLayoutProxy(true, false).setLastUpdatedLabel(currTime);

                if (response == null) {
                    Log.i(TAG, "postComment request return null");
                    // getActivity() returns null if the fragment was detached before the response
                    // arrived; in that case the toast is skipped.
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        ToastUtils.showToast(activity,
                                R.string.error_query_data_failed, "response is null or empty");
                    }
                }
                else {
                    Log.i(TAG, response.toString());

                    int resultCode = JsonUtils.getInt(response, "result_code", -999);
                    // On a rejected result the message is only logged, and the list and header
                    // keep their current contents.
                    if (resultCode != 1) {
                        String msg = JsonUtils.getString(response, "message", "");
                        Log.i(TAG, "postComment failed. " + msg);
                    }
                    else {
                        final double rating = JsonUtils.getDouble(response, "rating", 0);
                        final int rateTimes = JsonUtils.getInt(response, "rate_times", 0);
                        final int page = JsonUtils.getInt(response, "page", -1);
                        final int total = JsonUtils.getInt(response, "total", -1);
                        final boolean hasMore = JsonUtils.getBoolean(response, "has_more", false);

                        if (captionUpdater != null && getActivity() != null) {
                            String newCaption = String.format("%s (%d)",
                                    getString(R.string.tab_comment),
                                    total);
                            Log.i(TAG, "Update caption : " + newCaption);
                            captionUpdater.updateCaption(ProductCommentListFragment.this, newCaption);
                        }

                        // The "#.0" pattern keeps one decimal place and drops a leading zero, so
                        // 4.36 shows as "4.4" and 0.5 as ".5".
                        tvRating.setText(new DecimalFormat("#.0").format(rating));
                        ratingBar.setRating((float)rating);
                        tvRateTimes.setText(Integer.toString(rateTimes));
                        DynamicData dynamicData = ProductDynamicDataDB.query(getActivity(), productId);
                        // If the cached rating count is missing or differs from the server's
                        // count, a refresh of the product dynamic data is started so the cache
                        // catches up.
                        if (dynamicData == null || dynamicData.getRateTimes() != rateTimes) {
                            DataRefresher.getInstance().refreshProductQueryDynamic(getActivity());
                        }

                        List<ModelComment> newComments = new ArrayList<ModelComment>();

                        JSONArray jsonComments = JsonUtils.getJsonArray(response, "comments", null);
                        if (jsonComments != null) {
                            for (int i = 0; i < jsonComments.length(); ++i) {
                                // Entries that are not JSON objects are skipped, and parsed
                                // comments with an id of 0 or less are dropped.
                                JSONObject jsonComment = null;
                                try {
                                    jsonComment = jsonComments.getJSONObject(i);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    continue;
                                }
                                ModelComment comment = new ModelComment();
                                comment.loadFromJson(jsonComment);
                                if (comment.getId() > 0) {
                                    newComments.add(comment);
                                }
                            }
                        }

                        Log.i(TAG, String.format("product QueryComment get comments %d", newComments.size()));
                        // Page 0 replaces the list (a refresh); any other page is appended (load
                        // more).
                        if (page == 0) {
                            comments.clear();
                        }

                        lastPage = page;

                        comments.addAll(newComments);

                        adapter.setItems(comments);

                        tvEmpty.setVisibility(comments.size() > 0 ? View.GONE : View.VISIBLE);

                        // For example, total 45 with 20 loaded gives 25. That number goes into the
                        // pull-up label, and Mode.BOTH enables pulling up. When has_more is false
                        // or nothing remains, only pull-down is left.
                        int remainComments = total - comments.size();
                        if (hasMore && remainComments > 0) {
                            if (getActivity() != null) {
                                // The (false, true) proxy is the pull-up loading layout at the end
                                // of the list.
                                pullView.getLoadingLayoutProxy(false, true).setLastUpdatedLabel(
                                        String.format(getString(R.string.hint_load_more_comment), remainComments));
                            }

                            pullView.setMode(PullToRefreshBase.Mode.BOTH);
                        }
                        else {
                            pullView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                    }
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.i(TAG, "request failed. " + throwable.getMessage());
                isRefreshing = false;
                pullView.onRefreshComplete();
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    ToastUtils.showToast(activity,
                            R.string.error_network_error, throwable.getMessage());
                }
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // A body that is not a JSON object is treated like a null response, which shows
                // the "query failed" toast.
                onSuccess(statusCode, headers, (JSONObject) null);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                onSuccess(statusCode, headers, (JSONObject) null);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                // Array-body and text-body failures are handled like JSON-object failures.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            productId = bundle.getInt(FIELD_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header is inflated here but attached in onActivityCreated, once the list view is
        // found.
        View view = inflater.inflate(R.layout.fragment_model_comment, null);
        headerView = inflater.inflate(R.layout.header_model_comment, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pullView = (PullToRefreshListView)finder.find(R.id.list);
        listView = pullView.getRefreshableView();
        // The header is added before the adapter is set below; older ListView versions reject
        // headers added after an adapter is set.
        listView.addHeaderView(headerView);

        tvEmpty = (TextView)finder.find(R.id.tv_done);

        tvRating = (TextView)headerView.findViewById(R.id.tv_model_rating);
        tvRateTimes = (TextView)headerView.findViewById(R.id.tv_rate_times);
        ratingBar = (RatingBar)headerView.findViewById(R.id.rating_bar);

        // Cached values are shown until the server answers. With no cache, the header shows an
        // empty rating, five stars and a count of 0.
        DynamicData dynamicData = ProductDynamicDataDB.query(this.getActivity(), productId);
        if (dynamicData != null) {
            tvRating.setText(new DecimalFormat("#.0").format(dynamicData.getRating()));
            ratingBar.setRating((float)dynamicData.getRating());
            tvRateTimes.setText(Integer.toString(dynamicData.getRateTimes()));
        }
        else {
            tvRating.setText("");
            ratingBar.setRating(5);
            tvRateTimes.setText("0");
        }

        FragmentActivity activity = this.getActivity();
        if(activity != null){
            comments = new ArrayList<ModelComment>();

            adapter = new ModelCommentAdapter(getActivity());
            listView.setAdapter(adapter);

            // The first load runs only when the device is online; otherwise the list waits for the
            // user to pull.
            if (activity != null && NetUtils.isNetworkConnected(activity)) {
                refreshComments();
            }

            pullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    refreshComments();
                }
                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    loadMoreComments();
                }
            });

            Button btnComment = (Button)headerView.findViewById(R.id.btn_comment);
            btnComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LGUser userInfo = LGUser.loadUserInfo(getActivity());
                    // Without a saved user or session id the user is sent to login first; that
                    // result goes to super, not to a reload.
                    if (userInfo == null || TextUtils.isEmpty(userInfo.getSessionId())) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), UserLoginActivity.class);
                        startActivityForResult(intent, RequestCodes.USER_LOGIN);
                        return;
                    }

                    Intent intent = new Intent();
                    intent.setClass(getActivity(), ProductCommentActivity.class);
                    intent.putExtra(ProductCommentActivity.FIELD_ID, productId);
                    // The request code lets onActivityResult reload the comments after a
                    // successful post.
                    startActivityForResult(intent, RequestCodes.PRODUCT_COMMENT);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. PRODUCT_COMMENT reloads page 0, and other request codes go to
        // super.
        if (resultCode == Activity.RESULT_OK) {
            switch(requestCode){
                case RequestCodes.PRODUCT_COMMENT:
                    refreshComments();
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void refreshComments() {
        Log.i(TAG, "refreshComments");

        // A query already in flight makes this a no-op; the pull view is not completed here.
        if (isRefreshing) {
            return;
        }

        isRefreshing = true;

        String url = UrlGenerator.productQueryComment();

        RequestParams params = new RequestParams();
        params.put("product_id", Integer.toString(productId));
        params.put("lang", LString.getCurrLang());
        // The page is always 0, which makes the handler clear the list before adding the results.
        params.put("page", Integer.toString(0));

        Log.i(TAG, "post params: " + params.toString());

        NetworkManager.client.post(url, params, getQueryCommentHandler());
        Log.i(TAG, String.format("Add product QueryComment request to queue. URL: %s", url));
        Log.i(TAG, String.format("Product ID: %d, Page: %d", productId, 0));
    }

    private void loadMoreComments() {
        Log.i(TAG, "loadMoreComments");

        // Same guard as refreshComments, so a pull-up during a refresh is ignored.
        if (isRefreshing) {
            return;
        }

        isRefreshing = true;

        String url = UrlGenerator.productQueryComment();

        RequestParams params = new RequestParams();
        params.put("product_id", Integer.toString(productId));
        params.put("lang", LString.getCurrLang());
        // Requests the page after the last one received; for example, lastPage 2 asks for page 3.
        params.put("page", Integer.toString(lastPage + 1));

        Log.i(TAG, "post params: " + params.toString());

        NetworkManager.client.post(url, params, getQueryCommentHandler());
        Log.i(TAG, String.format("Add product QueryComment request to queue. URL: %s", url));
        Log.i(TAG, String.format("Product ID: %d, Page: %d", productId, lastPage + 1));
    }

    @Override
    public void setTabCaptionUpdater(TabCaptionUpdater updater) {
        // Once set, the next successful query writes "comment tab (total)" through this updater.
        this.captionUpdater = updater;
    }
}
