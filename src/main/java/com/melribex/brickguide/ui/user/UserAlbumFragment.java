/*
 * Shows one user's albums as a grid of thumbnails with swipe-to-refresh, and opens an album viewer
 * when an item is tapped. The user id comes from the FIELD_ID argument and the column count from
 * the screen width. onViewCreated wires the adapter and triggers the first load. refreshNetwork
 * empties the list and posts the album query. On the UI thread it then refills the shared mItems
 * list, stops the refresh spinner, and pushes an album count into the tab caption through the
 * updater the tabs adapter supplies.
 */
package com.melribex.brickguide.ui.user;

import android.content.Intent;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.melribex.brickguide.R;
import com.melribex.brickguide.app.RequestCodes;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.entity.Album;
import com.melribex.brickguide.util.UiUtils;
import com.melribex.brickguide.util.ToastUtils;
import com.melribex.brickguide.network.NetCmdHelper;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.ResponsePageList;
import com.melribex.brickguide.network.command.CmdAlbumQueryUser;
import com.melribex.brickguide.ui.album.AlbumHelper;
import com.melribex.brickguide.ui.album.AlbumViewActivity;
import com.melribex.brickguide.ui.base.DialogFragment;
import com.melribex.brickguide.ui.base.TabCaptionUpdater;
import com.melribex.brickguide.ui.base.TabsAdapter;

import java.util.ArrayList;
import java.util.List;

public class UserAlbumFragment extends DialogFragment implements TabsAdapter.TabCaptionUpdateSupporter {

	private static final String TAG = "UserAlbumFragment";

	public static final String FIELD_ID = "user_id";

	private int mUserId;

	private RecyclerView mRecyclerView;

	private TabCaptionUpdater mCaptionUpdater;

	private SwipeRefreshLayout mSwipeRefreshLayout;

	private GridLayoutManager mLayoutManager;

	private AlbumListAdapter mAdapter;

	/**
	 * Created once in the constructor and handed to the adapter in onViewCreated; refreshNetwork
	 * clears and refills this same list and then notifies the adapter.
	 */
	private List<Album> mItems;

	private int mColumnCount = 2;

	public UserAlbumFragment() {
		mItems = new ArrayList<>();
	}

	public class AlbumListAdapter extends BaseQuickAdapter<Album, BaseViewHolder> implements LoadMoreModule {

		public AlbumListAdapter(List<Album> data) {
			super(R.layout.item_album_list_small, data);
		}

		/**
		 * Albums without a cover URL show a default image; otherwise the relative URL is completed
		 * and turned into a thumbnail URL before loading.
		 */
		@Override
		protected void convert(BaseViewHolder helper, Album item) {
			helper.setText(R.id.tv_title, item.title);
			helper.setText(R.id.tv_count, Integer.toString(item.count));
			ImageView iv = helper.getView(R.id.iv_image);
			if (TextUtils.isEmpty(item.url)) {
				iv.setImageResource(R.drawable.default_small_image);
			} else {
				final String url = AlbumHelper.completeUrl(item.url);
				final String urlS = AlbumHelper.thumbnail(url);
				BGImageLoader.displayImage(urlS, iv, null);
			}
		}
	}

	@Override
	public void setTabCaptionUpdater(TabCaptionUpdater updater) {
		this.mCaptionUpdater = updater;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
		if (args != null) {
			// Without arguments mUserId stays 0, and that value is still sent with the album
			// query.
			mUserId = args.getInt(FIELD_ID);
			Log.i(TAG, String.format("mUserId: %d", mUserId));
		}
		float screenWidth = UiUtils.getScreenWidth(getActivity());
		// One column per 120 of screen width, truncated: a width of 1080 gives 9 columns, 700
		// gives 5.
		mColumnCount = (int) (screenWidth / 120.0F);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_album_image_list, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mAdapter = new AlbumListAdapter(mItems);
		mRecyclerView = finder.find(R.id.list);
		mLayoutManager = new GridLayoutManager(getContext(), mColumnCount);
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
				Album item = (Album) adapter.getItem(position);
				Intent intent = new Intent(getActivity(), AlbumViewActivity.class);
				intent.putExtra("album", item);
				startActivityForResult(intent, RequestCodes.ALBUM_VIEW);
			}
		});

		// The first load runs only once the adapter and refresh layout exist, since refreshNetwork
		// and its callbacks use both.
		refreshNetwork();
	}

	private void refreshNetwork() {
		// Clearing before the request empties the grid while the query is in flight.
		mItems.clear();
		mAdapter.notifyDataSetChanged();
		CmdAlbumQueryUser.post(NetCmdHelper.getBasicParams(getContext()), mUserId, new CmdAlbumQueryUser.OnPostDoneListener() {

			@Override
			public void onDone(final ResponsePageList<Album> response) {
				// The reply can arrive after the fragment has left its activity; without one there
				// is no UI thread to post to and nothing to update.
				if (getActivity() == null) {
					return;
				}
				// Results are handed to the activity's UI thread before touching views or the
				// adapter's list.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mSwipeRefreshLayout.setRefreshing(false);
						if (response != null && response.data != null) {
							mItems.clear();
							if (response.data.list != null) {
								mItems.addAll(response.data.list);
							}
							mAdapter.notifyDataSetChanged();
							if (mCaptionUpdater != null) {
								// The caption gets the list size: 3 albums make the tab label
								// followed by "(3)", and a null list counts as 0.
								mCaptionUpdater.updateCaption(UserAlbumFragment.this,
										String.format("%s(%d)", getString(R.string.tab_album),
												response.data.list == null ? 0 : response.data.list.size()));
							}
						} else {
							/* No data returned. */
							if (mCaptionUpdater != null) {
								mCaptionUpdater.updateCaption(UserAlbumFragment.this, getString(R.string.tab_album));
							}
							// With no data, load-more is marked finished and the list keeps what
							// it had, which after refreshNetwork's clear is nothing.
							mAdapter.getLoadMoreModule().loadMoreEnd();
						}
					}
				});
			}

			@Override
			public void onFailed(final int errorCode) {
				if (getActivity() == null) {
					return;
				}
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// On failure the spinner stops and a toast shows the message
						// NetworkManager maps from the error code; the cleared list stays empty.
						mSwipeRefreshLayout.setRefreshing(false);
						ToastUtils.show(getActivity(),
								NetworkManager.getErrorMessage(getContext(), errorCode));
					}
				});
			}
		});
	}

}
