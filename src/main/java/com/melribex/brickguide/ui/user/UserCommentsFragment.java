/*
 * Shows, in a tab, the comments written by one user, fetched from the server for the user id
 * passed in the fragment arguments. onViewCreated builds a list adapter over mItems, wires
 * pull-to-refresh and item clicks, and starts the first fetch. refreshNetwork empties the list,
 * posts the query, and on the UI thread fills mItems and puts the count in the tab caption.
 * Tapping a row opens the commented album, model or product. Albums are fetched from the server
 * first; models and products are looked up in local databases. CommentAdapter draws each row,
 * taking its name and image from the local databases or from fixed icons, depending on the item
 * type.
 */
package com.melribex.brickguide.ui.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.melribex.brickguide.R;
import com.melribex.brickguide.app.RequestCodes;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.db.ModelDB;
import com.melribex.brickguide.db.ProductDB;
import com.melribex.brickguide.entity.Album;
import com.melribex.brickguide.entity.Comment;
import com.melribex.brickguide.entity.ModelInfo;
import com.melribex.brickguide.entity.ProductInfo;
import com.melribex.brickguide.util.DateFormatUtils;
import com.melribex.brickguide.util.UiUtils;
import com.melribex.brickguide.util.ToastUtils;
import com.melribex.brickguide.network.NetCmdHelper;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.network.command.CmdAlbumQuery;
import com.melribex.brickguide.network.command.CmdCommentQueryUser;
import com.melribex.brickguide.ui.album.AlbumViewActivity;
import com.melribex.brickguide.ui.base.DialogFragment;
import com.melribex.brickguide.ui.base.TabCaptionUpdater;
import com.melribex.brickguide.ui.base.TabsAdapter;
import com.melribex.brickguide.ui.brickset.BrickSetInfoActivity;
import com.melribex.brickguide.ui.model.ModelInfoActivity;

import java.util.ArrayList;
import java.util.List;

public class UserCommentsFragment extends DialogFragment implements TabsAdapter.TabCaptionUpdateSupporter {

    private static final String TAG = "UserAlbumFragment";

    /**
     * This is the argument key under which the caller stores the id of the user whose comments are
     * listed. onCreate reads it.
     */
    public static final String FIELD_ID = "user_id";

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private int mColumnCount = 2;
    /**
     * Stays 0 when no arguments were supplied, and that value is then sent with the query.
     */
    private int mUserId;

    /**
     * The adapter holds this same list. It is cleared and refilled in place, and the adapter shows
     * the changes after notifyDataSetChanged.
     */
    private List<Comment> mItems = new ArrayList<>();
    private CommentAdapter mAdapter;

    private LinearLayoutManager mLayoutManager;

    /**
     * The tabs adapter sets this, but it may be null, so every caption update checks it first.
     */
    private TabCaptionUpdater mCaptionUpdater;

    @Override
    public void setTabCaptionUpdater(TabCaptionUpdater updater) {
        mCaptionUpdater = updater;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        if (arguments != null) {
            mUserId = arguments.getInt(FIELD_ID);
            Log.i(TAG, String.format("mUserId: %d", mUserId));
        }

        // Counts how many 120-wide slices fit into the value UiUtils.getScreenWidth returns,
        // truncated. For example, 1080 gives 9.
        mColumnCount = (int) (UiUtils.getScreenWidth(getActivity()) / 120.0F);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Uses the album image list layout, which supplies the list and swipeLayout ids looked up
        // in onViewCreated.
        View view = inflater.inflate(R.layout.fragment_album_image_list, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is created here, not in onCreate. It must exist before the refreshNetwork
        // call at the end of this method, because that method notifies it.
        mAdapter = new CommentAdapter(mItems);

        // Set the adapter
        mRecyclerView = finder.find(R.id.list);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        mSwipeRefreshLayout = finder.find(R.id.swipeLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshNetwork();
            }
        });

        mAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {

                // itemType decides which screen opens. A type with no case here, such as
                // show_image, does nothing on tap.
                Comment comment = mAdapter.getItem(position);

                switch (comment.itemType) {
                    case "show_album":
                        viewAlbum(comment);
                        break;

                    case "model":
                        viewModel(comment);
                        break;

                    case "product":
                        viewProduct(comment);
                        break;
                }
            }
        });

        refreshNetwork();
    }

    private void viewAlbum(Comment comment) {
        // Albums are not looked up locally. The full album is fetched by id before the viewer can
        // open.
        CmdAlbumQuery.post(NetCmdHelper.getBasicParams(getContext()), comment.itemId, new CmdAlbumQuery.OnPostDoneListener() {

            @Override
            public void onDone(final Album album) {

                Activity ctx = getActivity();
                // The reply may come after the fragment has left its activity or while the
                // activity is closing. In either case nothing is shown.
                if (ctx == null || ctx.isFinishing()) {
                    return;
                }

                // The album screen is started on the UI thread. The fetched Album goes in as an
                // extra, and a result is expected under ALBUM_VIEW.
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getContext(), AlbumViewActivity.class);
                        intent.putExtra("album", album);
                        startActivityForResult(intent, RequestCodes.ALBUM_VIEW);
                    }
                });
            }

            @Override
            public void onFailed(int errCode) {

                Activity ctx = getActivity();
                if (ctx == null || ctx.isFinishing()) {
                    return;
                }

                ToastUtils.show(ctx, NetworkManager.getErrorMessage(getContext(), errCode));
            }
        });
    }

    private void viewProduct(Comment comment) {
        // Products are resolved from the local database. If the id is not found, the tap is
        // ignored without any message.
        ProductInfo productInfo = ProductDB.queryInfo(getContext(), comment.itemId);
        if (productInfo == null) {
            return;
        }

        Intent intent = new Intent(getContext(), BrickSetInfoActivity.class);
        intent.putExtra("number", productInfo.getNumber());
        startActivity(intent);
    }

    private void viewModel(Comment comment) {
        // A model missing from the local database also makes the tap do nothing. Otherwise the
        // model screen opens by the model's file name.
        ModelInfo modelInfo = ModelDB.queryInfo(getContext(), comment.itemId);
        if (modelInfo == null) {
            return;
        }

        Intent intent = new Intent(getContext(), ModelInfoActivity.class);
        intent.putExtra("model_filename", modelInfo.getFilename());
        startActivityForResult(intent, RequestCodes.MODEL_VIEW_INFO);
    }

    private void refreshNetwork() {
        // The list is emptied before the request, so old rows disappear at once and stay gone if
        // the request fails.
        mItems.clear();
        mAdapter.notifyDataSetChanged();
        CmdCommentQueryUser.post(NetCmdHelper.getBasicParams(getContext()), mUserId, new CmdCommentQueryUser.OnPostDoneListener() {

            @Override
            public void onDone(final List<Comment> commentList) {

                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The spinner is stopped whatever the result, so a pull-to-refresh
                            // never keeps spinning after a reply.
                            mSwipeRefreshLayout.setRefreshing(false);

                            // A null list leaves the caption without a count and marks load-more
                            // as finished. The list stays empty from the clear in refreshNetwork.
                            if (commentList == null) {
                                if (mCaptionUpdater != null) {
                                    mCaptionUpdater.updateCaption(UserCommentsFragment.this, getString(R.string.tab_comment));
                                }
                                mAdapter.getLoadMoreModule().loadMoreEnd();
                            } else {
                                mItems.clear();
                                mItems.addAll(commentList);
                                mAdapter.notifyDataSetChanged();
                                // 设置tab标题
                                if (mCaptionUpdater != null) {
                                    // The caption is the tab text followed by the count, for
                                    // example the label plus "(12)" for twelve comments.
                                    String title = String.format("%s(%d)", getString(R.string.tab_comment), commentList.size());
                                    mCaptionUpdater.updateCaption(UserCommentsFragment.this, title);
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailed(final int errCode) {

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure only the spinner stops and an error toast appears. The
                            // list keeps the empty state refreshNetwork left it in.
                            mSwipeRefreshLayout.setRefreshing(false);

                            ToastUtils.show(getActivity(), NetworkManager.getErrorMessage(getContext(), errCode));
                        }
                    });
                }
            }
        });
    }


    // ============================================================================================

    private class CommentAdapter extends BaseQuickAdapter<Comment, BaseViewHolder> implements LoadMoreModule {
        /**
         * The adapter is built over the fragment's mItems list, and each row is inflated from
         * item_user_comment.
         */
        public CommentAdapter(List<Comment> data) {
            super(R.layout.item_user_comment, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, Comment item) {
            bindComment(helper, item);
        }

        /**
         * bind comment item
         */
        protected void bindComment(BaseViewHolder helper, Comment comment) {
            helper.setText(R.id.tv_comment, comment.comment);

            // comment.time is in seconds and is multiplied by 1000 to get milliseconds; for
            // example, 1500000000 becomes 1500000000000. The 1000L literal makes this long
            // arithmetic.
            helper.setText(R.id.tv_time, DateFormatUtils.format(comment.time * 1000L));

            RatingBar ratingBar = helper.getView(R.id.rating_bar);
            if (ratingBar != null) {
                ratingBar.setRating(comment.rating);
            }

            // Model and product rows need the local database for image and name. If the item is
            // not found there, those two views are cleared for this row.
            if (getContext() != null) {
                ImageView imageView = helper.getView(R.id.iv_avatar);
                // Rows are recycled, so any grey tint left by an album or image row is cleared
                // before this row's icon is set.
                imageView.clearColorFilter();
                if (TextUtils.equals(comment.itemType, "model")) {
                    ModelInfo modelInfo = ModelDB.queryInfo(getContext(), comment.itemId);
                    if (modelInfo != null) {
                        String url = UrlGenerator.downloadModelImage(modelInfo);
                        BGImageLoader.displayImage(url, imageView, null);
                        // The name shows the models tab label and the model name, joined by a
                        // colon.
                        helper.setText(R.id.tv_name, String.format("%s:%s", getString(R.string.tab_models), modelInfo.getName()));
                    } else {
                        imageView.setImageDrawable(null);
                        helper.setText(R.id.tv_name, "");
                    }
                }
                if (TextUtils.equals(comment.itemType, "product")) {
                    ProductInfo productInfo = ProductDB.queryInfo(getContext(), comment.itemId);
                    if (productInfo != null) {
                        String url = UrlGenerator.downloadProductImage(productInfo.getNumber());
                        BGImageLoader.displayImage(url, imageView, null);
                        // Product rows also show the product id in parentheses after the name.
                        helper.setText(R.id.tv_name, String.format("%s:%s(%d)", getString(R.string.tab_brickset), productInfo.getName(), productInfo.getProductId()));
                    } else {
                        imageView.setImageDrawable(null);
                        helper.setText(R.id.tv_name, "");
                    }
                }
                if (TextUtils.equals(comment.itemType, "show_album")) {
                    // Album and image rows need no database lookup. They get a fixed icon tinted
                    // grey, and the name is just the tab label.
                    imageView.setImageResource(R.drawable.ic_nav_album);
                    imageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.grey_border));
                    helper.setText(R.id.tv_name, String.format("%s", getString(R.string.tab_album)));
                }
                if (TextUtils.equals(comment.itemType, "show_image")) {
                    imageView.setImageResource(R.drawable.ic_image_black);
                    imageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.grey_border));
                    helper.setText(R.id.tv_name, String.format("%s", getString(R.string.tab_album_image)));
                }
            }
        }
    }
}
