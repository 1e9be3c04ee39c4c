/*
 * Shows system messages from the local MessageDB in pages of PAGE_SIZE rows, with pull-to-refresh,
 * load-more paging, per-row delete and a delete-all menu action. A refresh asks MessageManager to
 * fetch messages, then reloads the list from the database starting at the first page. mItems is
 * the list the adapter was built on, and its size is the database offset for the next page, so
 * every change to the shown rows must keep the two in step. Binding a row marks its message read,
 * and tapping some rows opens an album or a user profile.
 */
package com.melribex.brickguide.ui.message;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemLongClickListener;
import com.chad.library.adapter.base.listener.OnLoadMoreListener;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.melribex.brickguide.R;
import com.melribex.brickguide.app.RequestCodes;
import com.melribex.brickguide.manager.FavoriteManager;
import com.melribex.brickguide.manager.MessageManager;
import com.melribex.brickguide.db.MessageDB;
import com.melribex.brickguide.entity.Album;
import com.melribex.brickguide.entity.Message;
import com.melribex.brickguide.util.DateFormatUtils;
import com.melribex.brickguide.network.NetCmdHelper;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.OnSimplePostDoneListener;
import com.melribex.brickguide.network.command.CmdAlbumQuery;
import com.melribex.brickguide.ui.album.AlbumViewActivity;
import com.melribex.brickguide.ui.base.BaseChildActivity;
import com.melribex.brickguide.ui.user.UserInfoActivity;

import java.util.ArrayList;
import java.util.List;

public class SystemMessageActivity extends BaseChildActivity implements SwipeRefreshLayout.OnRefreshListener {
    public static final String TAG = "SystemMessageActivity";

    /**
     * Sender id passed to markDeleteAll by the delete-all menu action.
     */
    public static final int SENDER_SYSTEM = 0;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private SystemMessageAdapter mAdapter;

    private List<Message> mItems = new ArrayList<>();

    /**
     * Rows fetched per page; a page shorter than this tells loadNext that nothing is left.
     */
    public static final long PAGE_SIZE = 100;

    @Override
    public void onRefresh() {
        refreshNetwork();
    }

    /**
     * Both callbacks post their work to the UI thread, where views may be changed; each stops the
     * refresh spinner, but only success reloads the list from the database.
     */
    private void refreshNetwork() {
        MessageManager.queryMessage(this, new OnSimplePostDoneListener() {
            @Override
            public void onDone() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                        // Restarts at offset 0 so the rows fetched by the refresh appear in order.
                        loadFirst();
                    }
                });
            }

            @Override
            public void onFailed(final int code, String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                        // NetworkManager turns the failure code into a message, and the rows
                        // already shown are kept.
                        showToast(NetworkManager.getErrorMessage(SystemMessageActivity.this, code));
                    }
                });
            }
        });
    }

    /**
     * Binds one Message row; implementing LoadMoreModule enables getLoadMoreModule, which drives
     * the paging in loadNext.
     */
    public class SystemMessageAdapter extends BaseQuickAdapter<Message, BaseViewHolder> implements LoadMoreModule {
        public SystemMessageAdapter(List<Message> data) {
            super(R.layout.item_system_message, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, Message item) {
            // Binding a row is what marks it read: the status change is saved the first time the
            // row is bound, so a message counts as read even without a tap.
            if (item.status == Message.STATUS_UNREAD) {
                item.status = Message.STATUS_READ;
                MessageDB.update(getContext(), item);
            }
                // The timestamp is in seconds and the formatter takes milliseconds; the long
                // literal 1000L also keeps the product in long arithmetic.
                helper.setText(R.id.tv_time, DateFormatUtils.format(getContext(), item.timestamp*1000L));

            // Type 1 is a system notice with a fixed title, type 2 carries its own title, and type
            // 3 is a comment notice built from the item's type name and name. Other types clear the
            // title and text.
            switch (item.msgType) {
                case 1:
                    helper.setText(R.id.tv_title, R.string.msg_type_system_notify);
                    helper.setText(R.id.tv_message, item.content);
                    break;
                case 2:
                    helper.setText(R.id.tv_title, item.title);
                    helper.setText(R.id.tv_message, item.content);
                    break;
                case 3:
                    helper.setText(R.id.tv_title, R.string.msg_type_new_comment);
                    helper.setText(R.id.tv_message,
                            String.format(getString(R.string.msg_content_new_comment),
                                    FavoriteManager.getItemTypeName(getContext(), item.itemType), item.itemName));
                    break;
                default:
                    helper.setText(R.id.tv_title, "");
                    helper.setText(R.id.tv_message, "");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_message);

        mRecyclerView = (RecyclerView) finder.find(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new SystemMessageAdapter(mItems);
        mRecyclerView.setAdapter(mAdapter);
        // Fires when the list reaches its end; loadNext then appends the next page starting at
        // offset mItems.size().
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadNext();
            }
        });
        mAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                Message item = mAdapter.getItem(position);
                // Only type 2 messages react to a tap: item type 3 opens the album with that id
                // and item type 5 opens the user profile, while type 3 messages and every other
                // combination do nothing.
                switch (item.msgType) {
                    case 2:
                        switch (item.itemType) {
                            case 3:
                                viewAlbum(item.itemId);
                                break;
                            case 5:
                                viewUser(item.itemId);
                                break;
                        }
                        break;
                    case 3:
                        break;
                }
            }
        });

        mAdapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, final int position) {
                // The menu has a single entry, so index 0 in the handler below is Delete.
                CharSequence[] items = new CharSequence[] {
                        getString(R.string.menu_delete)
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(SystemMessageActivity.this);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(TAG, String.format("item %d clicked", which));
                        Message item = mAdapter.getItem(position);
                        switch (which) {
                            case 0: // Delete
                                // Flagged deleted in the database and removed from the adapter
                                // together, so mItems.size() stays equal to the listed row count
                                // used as the paging offset.
                                MessageDB.markDelete(SystemMessageActivity.this, item);
                                mAdapter.remove(position);
                                break;
                        }
                    }
                });
                builder.show();

                return true;
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) finder.find(R.id.swipeLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // Runs last, after the adapter and its load-more listener are set, because loadNext calls
        // into mAdapter.
        loadFirst();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_system_message, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();
        if (itemId == R.id.action_delete_all) {
            // Flags the system sender's messages deleted, then rebuilds the list from offset 0 so
            // no stale rows remain in mItems.
            MessageDB.markDeleteAll(this, SENDER_SYSTEM);
            loadFirst();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Opens the profile for the user id held in the message's itemId.
     */
    private void viewUser(int itemId) {
        Intent intent = new Intent(this, UserInfoActivity.class);
        intent.putExtra("user_id", itemId);
        startActivity(intent);
    }

    /**
     * Fetches the album by id from the server first, because AlbumViewActivity takes the whole
     * Album object as an extra. On success it starts that activity from the UI thread, for a
     * result under RequestCodes.ALBUM_VIEW.
     */
    private void viewAlbum(int albumId) {
        CmdAlbumQuery.post(NetCmdHelper.getBasicParams(this), albumId, new CmdAlbumQuery.OnPostDoneListener() {
            @Override
            public void onDone(final Album album) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(SystemMessageActivity.this, AlbumViewActivity.class);
                        intent.putExtra("album", album);
                        startActivityForResult(intent, RequestCodes.ALBUM_VIEW);
                    }
                });
            }

            @Override
            public void onFailed(int code) {
                showToast(NetworkManager.getErrorMessage(SystemMessageActivity.this, code));
            }
        });
    }

    /**
     * Clearing first makes loadNext start at offset 0, as after a refresh or a delete-all.
     */
    private void loadFirst() {
        mItems.clear();
        loadNext();
    }

    /**
     * Uses the current row count as the offset: with 100 rows shown, the next query asks for up to
     * 100 rows starting at 100. If it returns 37, fewer than PAGE_SIZE, loadMoreEnd stops further
     * paging. A full page of 100 calls loadMoreComplete so the next reach of the end loads again,
     * and if that returns 0 rows paging ends there.
     */
    private void loadNext() {
        int next = mItems.size();
        List<Message> records = MessageDB.querySystem(this, 0L, next, PAGE_SIZE);
        if (records.size() < PAGE_SIZE) {
            mAdapter.getLoadMoreModule().loadMoreEnd();
        } else {
            mAdapter.getLoadMoreModule().loadMoreComplete();
        }
        // Appends to the adapter's backing list, and notifyDataSetChanged below redraws it.
        mItems.addAll(records);

        Log.i(TAG, String.format("records count: %d", records.size()));
        Log.i(TAG, String.format("record: %s", records.toString()));
        mAdapter.notifyDataSetChanged();
    }
}
