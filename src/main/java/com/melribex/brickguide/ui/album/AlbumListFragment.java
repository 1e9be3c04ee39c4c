/*
 * Shows the latest albums in a paged grid and opens an album's view screen when one is tapped.
 * onViewCreated wires up the grid, pull-to-refresh and load-more, then calls refreshFirstPage.
 * refreshFirstPage and refreshNextPage set the shared page and timestamp fields, and both go
 * through refreshNetwork. Its callbacks switch to the UI thread, append results to mItems (which
 * the adapter displays) and set the load-more state from hasMore. When a response carries data,
 * the tab caption is updated with the server's total count.
 */
package com.melribex.brickguide.ui.album;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnLoadMoreListener;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.melribex.brickguide.R;
import com.melribex.brickguide.app.RequestCodes;
import com.melribex.brickguide.entity.Album;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.util.UiUtils;
import com.melribex.brickguide.util.ToastUtils;
import com.melribex.brickguide.network.NetCmdHelper;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.ResponsePageList;
import com.melribex.brickguide.network.command.CmdAlbumQueryLatestAlbum;
import com.melribex.brickguide.ui.base.DialogFragment;
import com.melribex.brickguide.ui.base.TabCaptionUpdater;
import com.melribex.brickguide.ui.base.TabsAdapter;

import java.util.ArrayList;
import java.util.List;

public class AlbumListFragment extends DialogFragment implements TabsAdapter.TabCaptionUpdateSupporter {
    /**
     * Grid span count; onCreate overwrites this default before onViewCreated passes it to the
     * layout manager.
     */
    private int mColumnCount = 2;
    /**
     * Receives caption changes; it is set from outside through setTabCaptionUpdater and may stay
     * null, which the response handler checks.
     */
    private TabCaptionUpdater mTabCaptionUpdater;

    private static final String TAG = "AlbumListFragment";

    private RecyclerView mRecyclerView;
    private AlbumListAdapter mAdapter;
    /**
     * The list handed to the adapter; refreshes clear or extend it in place and then call
     * notifyDataSetChanged instead of giving the adapter a new list.
     */
    private List<Album> mItems = new ArrayList<>();
    private GridLayoutManager mLayoutManager;
    /**
     * Zero-based page index sent with each query; refreshNextPage raises it, and it is lowered
     * again when that request fails.
     */
    private int mPage = 0;
    /**
     * Timestamp sent with each query. It stays 0 until a response has items with a positive
     * updateTimestamp, then holds one past the largest such value until the next pull-to-refresh
     * resets it.
     */
    private long mTimestamp = 0;
    @Override
    public void setTabCaptionUpdater(TabCaptionUpdater tabCaptionUpdater) {
        this.mTabCaptionUpdater = tabCaptionUpdater;

    }

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public AlbumListFragment() {
    }

    @SuppressWarnings("unused")
    public static AlbumListFragment newInstance() {
        // The arguments bundle is empty; nothing in this class reads arguments.
        AlbumListFragment fragment = new AlbumListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Truncating division gives one column per 160 units of screen width; for example, a width
        // of 1080 yields 6.75 and so 6 columns.
        mColumnCount = (int)(UiUtils.getScreenWidth(getActivity()) / 160.0F);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album_image_list, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAdapter = new AlbumListAdapter(mItems);

        // Set the adapter
        mRecyclerView = (RecyclerView) finder.find(R.id.list);
        mLayoutManager = new GridLayoutManager(getContext(), mColumnCount);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        mSwipeRefreshLayout = (SwipeRefreshLayout) finder.find(R.id.swipeLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFirstPage();
            }
        });

        mAdapter.getLoadMoreModule().setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // When the store reports no more pages, the footer switches to its end state and
                // no request is made.
                if (AlbumImageStore.getInstance().canLoadMore()) {
                    refreshNextPage();
                } else {
                    mAdapter.getLoadMoreModule().loadMoreEnd();
                }
            }
        });
        mAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                Album item = (Album) adapter.getItem(position);
                Intent intent = new Intent(getActivity(), AlbumViewActivity.class);
                // Passes the tapped album to the view screen under the "album" key, the same key
                // MyAlbumActivity uses for viewing.
                intent.putExtra("album", item);
                startActivityForResult(intent, RequestCodes.ALBUM_VIEW);
            }
        });

        // Initial load when the view is created; the spinner is not started here, and both
        // callbacks stop it anyway.
        refreshFirstPage();
    }

    private void refreshFirstPage() {
        Log.i(TAG, "refreshFirstPage: ");
        // Clearing and notifying before the request empties the grid at once, so the first-page
        // response is appended to an empty list rather than after old rows.
        mItems.clear();
        mAdapter.notifyDataSetChanged();
        // Both fields are reset together, so the query starts at page 0 with no timestamp and the
        // response handler computes the timestamp again.
        mPage = 0;
        mTimestamp = 0;
        refreshNetwork();
    }

    private void refreshNextPage() {
        Log.i(TAG, "refreshNextPage: ");
        // The page is raised before the request; onFailed lowers it, so a retried load-more asks
        // for the same page again.
        ++mPage;
        refreshNetwork();
    }

    private void refreshNetwork() {
        CmdAlbumQueryLatestAlbum.post(NetCmdHelper.getBasicParams(getContext()), mTimestamp, mPage, new CmdAlbumQueryLatestAlbum.OnPostDoneListener() {
            @Override
            public void onDone(final ResponsePageList<Album> response) {
                // getActivity() is null once the fragment is detached; the response is then
                // dropped without touching any view.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Stops the spinner for both first-page and load-more responses.
                            mSwipeRefreshLayout.setRefreshing(false);
                            if (response != null && response.data != null) {
                                if (response.data.list != null) {
                                    mItems.addAll(response.data.list);
                                }
                                mAdapter.notifyDataSetChanged();
                                // on the first page, remember just past the newest update time for later queries
                                if (mTimestamp == 0) {
                                    // Example: items with updateTimestamp 100 and 250 give
                                    // mTimestamp 251. If every value is 0, the field stays 0 and
                                    // the scan runs again on the next response.
                                    long value = 0;
                                    for (Album item : mItems) {
                                        value = item.updateTimestamp > value ? item.updateTimestamp : value;
                                    }
                                    if (value > 0) {
                                        mTimestamp = value + 1;
                                    }
                                }
                                // hasMore decides whether the footer allows another load-more or
                                // shows its end state.
                                if (response.data.hasMore) {
                                    mAdapter.getLoadMoreModule().loadMoreComplete();
                                } else {
                                    mAdapter.getLoadMoreModule().loadMoreEnd();
                                }
                                if (mTabCaptionUpdater != null) {
                                    // The caption is the tab_show text followed by the total in
                                    // parentheses; for example, a total of 42 appends "(42)".
                                    mTabCaptionUpdater.updateCaption(AlbumListFragment.this,
                                            getString(R.string.tab_show) + String.format("(%d)", response.data.total));
                                }
                            } else {
                                // A null response or null data ends loading, and the items already
                                // shown stay.
                                mAdapter.getLoadMoreModule().loadMoreEnd();
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailed(final int errorCode) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(false);
                            // This guard keeps the page at 0 when the first page fails, so it
                            // never goes negative.
                            if (mPage > 0) {
                                --mPage;
                            }
                            // loadMoreFail puts the footer into its failed state, from which the
                            // library lets the user retry the load.
                            mAdapter.getLoadMoreModule().loadMoreFail();
                            ToastUtils.show(getActivity(), NetworkManager.getErrorMessage(getContext(), errorCode));
                        }
                    });
                }
            }
        });
    }


    /**
     * Grid adapter with one album per cell; implementing LoadMoreModule is what makes
     * getLoadMoreModule available for the paging footer.
     */
    public class AlbumListAdapter extends BaseQuickAdapter<Album, BaseViewHolder> implements LoadMoreModule {

        public AlbumListAdapter(List<Album> data) {
            super(R.layout.item_album_list, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, Album item) {
            helper.setText(R.id.tv_title, item.title);
            helper.setText(R.id.tv_count, Integer.toString(item.count));
            ImageView imageView = (ImageView) helper.getView(R.id.iv_image);
            // Albums without a url show the bundled default image. Otherwise the url is completed
            // and turned into a thumbnail url, then loaded with no placeholder options.
            if (TextUtils.isEmpty(item.url)) {
                imageView.setImageResource(R.drawable.default_small_image);
            } else {
                String url = AlbumHelper.thumbnail(AlbumHelper.completeUrl(item.url));
                BGImageLoader.displayImage(url, imageView, null);
            }
        }
    }
}
