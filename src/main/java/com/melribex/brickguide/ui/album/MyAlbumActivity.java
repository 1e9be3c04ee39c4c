/*
 * Shows two album grids for the current user: their own albums followed by an add tile, and albums
 * of other owners. Each grid is filled first from AlbumDB, and then network queries run. The
 * own-album query stores its results and prunes AlbumDB before reloading the grid. The other-owner
 * query replaces that grid's data without storing it. Tapping the add tile opens the edit screen,
 * tapping an album opens the view screen, and returning from any started screen repeats both
 * network queries.
 */
package com.melribex.brickguide.ui.album;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.melribex.brickguide.R;
import com.melribex.brickguide.app.RequestCodes;
import com.melribex.brickguide.db.AlbumDB;
import com.melribex.brickguide.entity.Album;
import com.melribex.brickguide.entity.LGUser;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.util.UiUtils;
import com.melribex.brickguide.network.NetCmdHelper;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.ResponsePageList;
import com.melribex.brickguide.network.command.CmdAlbumQueryUser;
import com.melribex.brickguide.network.command.CmdFavQueryAlbum;
import com.melribex.brickguide.ui.base.BaseChildActivity;

import java.util.List;

/**
 * Two grids: the current user's albums with a trailing add tile, and albums owned by other users.
 * Both are shown from AlbumDB first, then refreshed from the network.
 */
public class MyAlbumActivity extends BaseChildActivity {

    private static final String TAG = "MyAlbumActivity";

    RecyclerView rvAlbum;
    RecyclerView rvSubscribed;
    AlbumAdapter mMyAlbumAdapter;
    AlbumAdapter mSubscribedAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_album);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setupActionBar();

        // One column per 80 units of screen width, truncated, and both grids use the same count;
        // for example, a width of 1080 gives 13 columns.
        int column = (int) (UiUtils.getScreenWidth(this) / 80.0F);

        // Both adapters start with no data; the database loads below fill them before any network
        // result arrives.
        mMyAlbumAdapter = new AlbumAdapter(null);
        mSubscribedAdapter = new AlbumAdapter(null);
        rvAlbum = (RecyclerView) finder.find(R.id.rv_album);
        rvAlbum.setLayoutManager(new GridLayoutManager(this, column));
        rvAlbum.setAdapter(mMyAlbumAdapter);
        mMyAlbumAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                Album item = (Album) adapter.getItem(position);
                Log.i(TAG, String.format("Item: %s", item.toString()));
                // The add tile built in loadMyAlbums carries id -1. It opens the edit screen with
                // that blank album under the "ALBUM" key, while real albums go to the view screen
                // under "album".
                if (item.id == -1) {
                    Intent intent = new Intent(MyAlbumActivity.this, AlbumEditActivity.class);
                    intent.putExtra("ALBUM", item);
                    startActivityForResult(intent, RequestCodes.ALBUM_EDIT);
                } else {
                    Intent intent = new Intent(MyAlbumActivity.this, AlbumViewActivity.class);
                    intent.putExtra("album", item);
                    startActivityForResult(intent, RequestCodes.ALBUM_VIEW);
                }
            }
        });
        rvSubscribed = (RecyclerView) finder.find(R.id.rv_subscribed);
        rvSubscribed.setLayoutManager(new GridLayoutManager(this, column));
        rvSubscribed.setAdapter(mSubscribedAdapter);
        mSubscribedAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                // This grid has no add tile, so every tap opens the view screen.
                Album item = (Album) adapter.getItem(position);
                Log.i(TAG, String.format("Item: %s", item.toString()));
                    Intent intent = new Intent(MyAlbumActivity.this, AlbumViewActivity.class);
                    intent.putExtra("album", item);
                    startActivityForResult(intent, RequestCodes.ALBUM_VIEW);
            }
        });
        // Stored data is shown synchronously first; the two network refreshes then update each
        // grid when they answer.
        loadMyAlbums();
        loadSubscribedAlbums();

        refreshNetwork();
        refreshSubscribed();
    }

    private void refreshSubscribed() {
        LGUser user = LGUser.loadUserInfo(this);
        // On success, the returned list replaces the grid's data on the UI thread; it is not
        // written to AlbumDB here.
        CmdFavQueryAlbum.post(NetCmdHelper.getBasicParams(this), user.getUserId(), new CmdFavQueryAlbum.OnPostDoneListener() {
            @Override
            public void onDone(final List<Album> albums) {
                    MyAlbumActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSubscribedAdapter.setNewData(albums);
                        }
                    });
            }

            @Override
            public void onFailed(int errorCode) {

            }
        });
    }

    private void refreshNetwork() {
        LGUser user = LGUser.loadUserInfo(this);
        CmdAlbumQueryUser.post(NetCmdHelper.getBasicParams(this), user.getUserId(), new CmdAlbumQueryUser.OnPostDoneListener() {
            @Override
            public void onDone(ResponsePageList<Album> responsePageList) {
                // onDone calls updateAlbums directly on the callback's thread, and only the final
                // grid reload is posted to the UI thread. When data is null, nothing is saved or
                // removed.
                if (responsePageList.data != null) {
                    updateAlbums(responsePageList.data.list);
                }
            }

            @Override
            public void onFailed(final int errorCode) {
                MyAlbumActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The stored list stays on screen; only this own-album query reports
                        // errors to the user.
                        showToast(NetworkManager.getErrorMessage(MyAlbumActivity.this, errorCode));

                    }
                });
            }
        });
    }

    /**
     * Saves every returned album, then deletes each stored album of the current user whose id is not in list.
     */
    private void updateAlbums(List<Album> list) {
        // Taken before the saves and limited to the current user's albums, so albums of other
        // owners are kept.
        List<Album> exists = AlbumDB.queryByUserId(this, LGUser.loadUserInfo(this).getUserId());
        Log.i(TAG, String.format("exists: %s", exists.toString()));
        // Each returned album is written through AlbumDB.update before the stale check below
        // compares ids against the same list.
        for (Album item : list) {
            AlbumDB.update(this, item);
        }
        // drop local albums the server no longer returns
        for (Album item : exists) {
            boolean exist = false;
            for (Album it : list) {
                // equals compares Integer values, whereas == on two Integer objects would compare
                // references. Example: stored ids 1, 2 and 3 with returned ids 2, 3 and 4 save 2,
                // 3 and 4 and delete 1.
                if (item.id.equals(it.id)) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                int row = AlbumDB.delete(this, item.id);
                Log.i(TAG, String.format("delete: id: %d, deleted: %d", item.id, row));
            }
        }
        // The grid reload goes through the UI thread because this method runs from the network
        // callback.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadMyAlbums();
            }
        });
    }

    private void loadSubscribedAlbums() {
        // Every stored album whose owner differs from the current user; these are shown until
        // refreshSubscribed replaces them.
        List<Album> subscribed = AlbumDB.queryByNotUserId(this, LGUser.loadUserInfo(this).getUserId());
        mSubscribedAdapter.setNewData(subscribed);
    }

    private void loadMyAlbums() {
        LGUser user = LGUser.loadUserInfo(this);
        Log.i(TAG, String.format("userId: %d", user.getUserId()));
        List<Album> list = AlbumDB.queryByUserId(this, user.getUserId());
        // trailing empty album that is shown as the "add" entry
        Album item = new Album();
        // Album.id is an Integer that starts out null; the add tile is marked with id -1.
        item.id = -1;
        list.add(item);
        Log.i(TAG, String.format("my albums: %s", list));
        // setNewData replaces the adapter's list, so each call rebuilds the grid from AlbumDB with
        // exactly one add tile at the end.
        mMyAlbumAdapter.setNewData(list);
        Log.i(TAG, String.format("list.size: %d", list.size()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both queries rerun for every request code and result code, including cancels. Edit and
        // view results are then consumed here, and other codes go to the superclass.
        refreshNetwork();
        refreshSubscribed();
        switch (requestCode) {
            case RequestCodes.ALBUM_EDIT:
            case RequestCodes.ALBUM_VIEW:
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;

        }
    }

    /**
     * Adapter shared by both grids; each cell shows only the album image.
     */
    public class AlbumAdapter extends BaseQuickAdapter<Album, BaseViewHolder> {
        public AlbumAdapter(List<Album> data) {
            super(R.layout.item_album, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, Album item) {
            ImageView imageView = (ImageView) helper.getView(R.id.iv_image);
            // The add-tile check comes first, since that blank album has no url and would
            // otherwise get the default image.
            if (item.id == -1) {
                imageView.setImageResource(R.drawable.selector_image_add);
            } else if (TextUtils.isEmpty(item.url)) {
                imageView.setImageResource(R.drawable.default_small_image);
            } else {
                // The stored url goes straight to thumbnail, and the default image is shown while
                // loading and if loading fails.
                String url = AlbumHelper.thumbnail(item.url);
                BGImageLoader.DisplayOptions options = new BGImageLoader.DisplayOptions();
                options.imageResOnFail = R.drawable.default_small_image;
                options.imageResOnLoading = R.drawable.default_small_image;
                BGImageLoader.displayImage(url, imageView, options);
            }
        }
    }


}
