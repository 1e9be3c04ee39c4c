/*
 * Shows the latest album images in a staggered grid, with pull-to-refresh and load-more paging.
 * The list data lives in the shared AlbumImageStore singleton. refreshFirstPage, refreshNextPage
 * and the network callback all change the store and then notify the adapter. refreshNetwork posts
 * CmdAlbumQueryLatestImage with the store's last id and page, and on the UI thread it appends the
 * results, updates the paging state and sets the tab caption to the total count. Tapping an image
 * opens AlbumImageViewActivity at that position.
 */
package com.melribex.brickguide.ui.album;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnLoadMoreListener;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.melribex.brickguide.R;
import com.melribex.brickguide.app.RequestCodes;
import com.melribex.brickguide.entity.AlbumImage;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.util.UiUtils;
import com.melribex.brickguide.util.ToastUtils;
import com.melribex.brickguide.network.NetCmdHelper;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.ResponsePageList;
import com.melribex.brickguide.network.command.CmdAlbumQueryLatestImage;
import com.melribex.brickguide.ui.base.FixAspectImageView;

import java.util.List;

public class AlbumImageListFragment extends com.melribex.brickguide.ui.base.DialogFragment
    implements com.melribex.brickguide.ui.base.TabsAdapter.TabCaptionUpdateSupporter{

    private static final String TAG = "AlbumImageListFragment";

    /**
     * The tab host supplies the updater; until it does, mTabCaptionUpdater stays null and the
     * caption update below is skipped.
     */
    @Override
    public void setTabCaptionUpdater(com.melribex.brickguide.ui.base.TabCaptionUpdater updater) {
        mTabCaptionUpdater = updater;
    }

    private com.melribex.brickguide.ui.base.TabCaptionUpdater mTabCaptionUpdater;

    private ImageListAdapter mAdapter;


    private RecyclerView mRecyclerView;

    private StaggeredGridLayoutManager mLayoutManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * The default of 2 is replaced in onCreate by a value based on the screen width.
     */
    private int mColumnCount = 2;

    public static AlbumImageListFragment newInstance() {
        AlbumImageListFragment fragment = new AlbumImageListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public AlbumImageListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        // There is one column for each 160 units of screen width, with the fraction dropped: a
        // width of 1080 gives 6.75, so 6 columns.
        mColumnCount = (int) (UiUtils.getScreenWidth(getActivity()) / 160.0F);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_album_image_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is built on the list the store returns. Later changes go through the store
        // followed by notifyDataSetChanged, and new data is never set on the adapter.
        mAdapter = new ImageListAdapter(AlbumImageStore.getInstance().getImages());

        mRecyclerView = (RecyclerView) finder.find(R.id.list);

        mLayoutManager = new StaggeredGridLayoutManager(mColumnCount, StaggeredGridLayoutManager.VERTICAL);

        // GAP_HANDLING_NONE stops the layout manager from moving items between spans to fill gaps
        // after scrolling.
        mLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        mSwipeRefreshLayout = (SwipeRefreshLayout) finder.find(R.id.swipeLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFirstPage();
            }
        });

        // When the store reports no more pages, the footer is set to its end state and no request
        // is sent; refreshNextPage checks hasMore again as well.
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if(AlbumImageStore.getInstance().hasMore()) {
                    refreshNextPage();
                }
                else {
                    mAdapter.getLoadMoreModule().loadMoreEnd();
                }
            }
        });

        mAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                Intent intent = new Intent(getActivity(), AlbumImageViewActivity.class);
                intent.putExtra("view_mode", 1);
                intent.putExtra("position", position);
                startActivityForResult(intent, RequestCodes.ALBUM_IMAGE_VIEW);
            }
        });


        // The first page is requested as soon as the view is set up, without waiting for a swipe.
        refreshFirstPage();
    }

    private void refreshFirstPage() {
        Log.i(TAG, "refreshFirstPage: ");
        // The store is cleared and the adapter notified before the request, so the grid empties at
        // once instead of showing old items until the reply comes.
        AlbumImageStore.getInstance().clear();
        mAdapter.notifyDataSetChanged();
        refreshNetwork();
    }

    private void refreshNextPage() {
        Log.i(TAG, "refreshNextPage: ");
        if(AlbumImageStore.getInstance().hasMore()) {
            // The page moves forward before the request is sent; onFailed calls previousPage to
            // undo this step.
            AlbumImageStore.getInstance().nextPage();
            refreshNetwork();
        }
    }

    private void refreshNetwork() {
        CmdAlbumQueryLatestImage.post(NetCmdHelper.getBasicParams(getContext()),
                AlbumImageStore.getInstance().getLastId(),
                AlbumImageStore.getInstance().getPage(),
                new CmdAlbumQueryLatestImage.OnPostDoneListener() {
                    @Override
                    public void onDone(final ResponsePageList<AlbumImage> response) {
                        // The reply is applied through runOnUiThread because this block changes
                        // views and the adapter.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeRefreshLayout.setRefreshing(false);
                                if( response != null && response.data != null) {
                                    if(response.data.list != null)
                                        AlbumImageStore.getInstance().addAll(response.data.list);

                                    mAdapter.notifyDataSetChanged();

                                    // While no last id is set, it becomes one more than the
                                    // largest id loaded: ids 5, 12 and 9 give 13. If every id is 0
                                    // or less, it stays 0.
                                    if(AlbumImageStore.getInstance().getLastId() == 0) {
                                        int maxSize = 0;
                                        for(AlbumImage image : AlbumImageStore.getInstance().getImages()) {
                                            maxSize = image.id > maxSize ? image.id : maxSize;
                                        }
                                        if(maxSize > 0) {
                                            AlbumImageStore.getInstance().setLastId(maxSize + 1);
                                        }
                                    }
                                    AlbumImageStore.getInstance().setHasMore(response.data.hasMore);
                                    // The footer follows the server's hasMore flag:
                                    // loadMoreComplete allows loading the next page, and
                                    // loadMoreEnd shows that nothing more will load.
                                    if(response.data.hasMore) {
                                        mAdapter.getLoadMoreModule().loadMoreComplete();
                                    }
                                    else {
                                        mAdapter.getLoadMoreModule().loadMoreEnd();

                                    }

                                    if(mTabCaptionUpdater != null) {
                                        // The caption is the show-tab string followed by the total
                                        // in brackets, so a total of 37 appends "(37)".
                                        String text = getString(R.string.tab_show) + String.format("(%d)", response.data.total);
                                        mTabCaptionUpdater.updateCaption(AlbumImageListFragment.this, text);
                                    }
                                }
                                else {
                                    // A null response or null data is handled as the last page:
                                    // the footer ends, and the store and caption are left as they
                                    // are.
                                    mAdapter.getLoadMoreModule().loadMoreEnd();
                                }
                            }
                        });

                    }

                    @Override
                    public void onFailed(final int retCode) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On failure the refresh indicator still stops, the store goes back
                                // to the failed page, and the adapter's items are left as they were.
                                mSwipeRefreshLayout.setRefreshing(false);
                                AlbumImageStore.getInstance().previousPage();
                                mAdapter.getLoadMoreModule().loadMoreFail();

                                ToastUtils.show(getActivity(), NetworkManager.getErrorMessage(getContext(), retCode));
                            }
                        });
                    }
                }
                );
    }


    /**
     * Binds each AlbumImage to a grid cell; LoadMoreModule gives the adapter the load-more footer
     * that the fragment drives.
     */
    public class ImageListAdapter extends BaseQuickAdapter<AlbumImage, BaseViewHolder> implements LoadMoreModule {

        public ImageListAdapter(List<AlbumImage> data) {
            super(R.layout.item_album_image, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, final AlbumImage item) {
            FixAspectImageView ivSmall = (FixAspectImageView) helper.getView(R.id.iv_small);
            // An image with an empty url gets an initial size of 40 by 30 and the default
            // drawable; other images use their own width and height before their thumbnail loads.
            if(TextUtils.isEmpty(item.url)) {
                ivSmall.setInitSize(40, 30);
                ivSmall.setImageResource(R.drawable.default_small_image);
            }
            else {
                ivSmall.setInitSize(item.width,  item.height);

                // completeUrl runs twice, once directly and once inside thumbnail; the second call
                // returns the URL unchanged because it already starts with "http".
                String url = AlbumHelper.thumbnail(AlbumHelper.completeUrl(item.url));

                BGImageLoader.displayImage(url , ivSmall, null);
            }

            // The status layout is hidden on every bind, so a recycled cell never shows it.
            helper.setVisible(R.id.layout_status, false);
        }
    }
}
