/*
 * Loads a paged list of comments from the server into a RecyclerView. onCreate reads the item from
 * the intent extras, makes load-more advance mPage and pull-to-refresh reset it to 0, then fetches
 * the first page. refreshNetwork posts the query for mPage, and its callbacks switch to the UI
 * thread. There, mItems (the list handed to the adapter) is cleared or extended, and the load-more
 * state is set from hasMore. A failed request undoes the page step, so the next load-more asks for
 * the same page again.
 */
package com.melribex.brickguide.ui.comment;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.melribex.brickguide.R;
import com.melribex.brickguide.entity.Comment;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.network.NetCmdHelper;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.ResponsePageList;
import com.melribex.brickguide.network.command.CmdCommentQuery;
import com.melribex.brickguide.ui.base.BaseChildActivity;
import com.melribex.brickguide.util.DateFormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the comments on one album (item_type 3) or album image (item_type 4), given by item_id,
 * page by page, with pull-to-refresh.
 */
public class CommentListActivity extends BaseChildActivity {

    /**
     * Intent extra keys, both read as ints in onCreate.
     */
    public static final String FIELD_ITEM_TYPE = "item_type";
    public static final String FIELD_ITEM_ID = "item_id";

    private String mItemType;
    private int mItemId;
    /**
     * Zero-based page of the latest request: load-more raises it before asking, refresh sets it
     * back to 0, and a failure lowers it again.
     */
    private int mPage = 0;
    private final List<Comment> mItems = new ArrayList<>();
    private CommentAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_list);

        // The server names the item types: type 3 is an album, type 4 an album image.
        mItemType = getIntExtra(FIELD_ITEM_TYPE) == 3 ? "show_album" : "show_image";
        // Any type other than 3 falls through to "show_image" above.
        mItemId = getIntExtra(FIELD_ITEM_ID);

        // The adapter shows mItems, so the callbacks change that list and then call
        // notifyDataSetChanged.
        mAdapter = new CommentAdapter(mItems);
        RecyclerView recyclerView = finder.find(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
        // After page 0 arrives with hasMore true, scrolling to the end asks for page 1, then page
        // 2, and so on.
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(() -> {
            mPage++;
            refreshNetwork();
        });

        mSwipeRefreshLayout = finder.find(R.id.swipeLayout);
        // Page 0 makes onDone clear the list before adding, so a refresh replaces the rows instead
        // of appending duplicates.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            mPage = 0;
            refreshNetwork();
        });

        refreshNetwork();
    }

    /**
     * Asks for page mPage; page 0 replaces the list, later pages are appended.
     */
    private void refreshNetwork() {
        CmdCommentQuery.post(NetCmdHelper.getBasicParams(this), mItemType, mItemId, mPage,
                new CmdCommentQuery.OnPostDoneListener() {
                    @Override
                    public void onDone(final ResponsePageList<Comment> result) {
                        // Views and mItems are changed only inside runOnUiThread, whatever thread
                        // delivers the result.
                        runOnUiThread(() -> {
                            mSwipeRefreshLayout.setRefreshing(false);
                            if (mPage == 0) {
                                mItems.clear();
                            }
                            // A null data or list adds nothing, but the adapter is still notified
                            // and loading is still ended below.
                            if (result.data != null && result.data.list != null) {
                                mItems.addAll(result.data.list);
                            }
                            mAdapter.notifyDataSetChanged();
                            // Missing data counts as no more pages: loadMoreEnd stops further
                            // load-more calls until a refresh.
                            if (result.data != null && result.data.hasMore) {
                                mAdapter.getLoadMoreModule().loadMoreComplete();
                            } else {
                                mAdapter.getLoadMoreModule().loadMoreEnd();
                            }
                        });
                    }

                    @Override
                    public void onFailed(final int code) {
                        runOnUiThread(() -> {
                            mSwipeRefreshLayout.setRefreshing(false);
                            // If page 2 fails, mPage drops back to 1, so the next load-more asks
                            // for page 2 again; a failed page 0 stays at 0.
                            if (mPage > 0) {
                                mPage--;
                            }
                            mAdapter.getLoadMoreModule().loadMoreFail();
                            showToast(NetworkManager.getErrorMessage(CommentListActivity.this, code));
                        });
                    }
                });
    }

    /**
     * One row per comment: the writer's avatar and name, the text and the time.
     */
    private class CommentAdapter extends BaseQuickAdapter<Comment, BaseViewHolder> implements LoadMoreModule {

        CommentAdapter(List<Comment> data) {
            super(R.layout.item_comment, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, Comment item) {
            helper.setText(R.id.tv_name, item.nickname);
            helper.setText(R.id.tv_comment, item.comment);
            // The server's time is in seconds.
            helper.setText(R.id.tv_time, DateFormatUtils.format(item.time * 1000L));

            ImageView avatar = helper.getView(R.id.iv_avatar);
            // A null or empty link shows the default avatar without loading anything; otherwise
            // the same drawable fills in while loading and on failure.
            if (TextUtils.isEmpty(item.avatarLink)) {
                avatar.setImageResource(R.drawable.avatar_default);
            } else {
                BGImageLoader.DisplayOptions options = new BGImageLoader.DisplayOptions();
                options.imageResOnLoading = R.drawable.avatar_default;
                options.imageResOnFail = R.drawable.avatar_default;
                BGImageLoader.displayImage(item.avatarLink, avatar, options);
            }
        }
    }
}
