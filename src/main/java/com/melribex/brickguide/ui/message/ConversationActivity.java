/*
 * Lists the user's conversations from ConversationDB in pages of PAGE_SIZE, with load-more at the
 * end of the list and pull-to-refresh. Refreshing runs MessageManager.queryMessage and, on
 * success, reloads from the first page. Each row rereads its conversation from the database when
 * bound, so rebinding shows current unread counts and last messages. Tapping a row opens the
 * system-message screen for user id 0 or a chat screen for any other user, and returning from
 * either rebinds all rows.
 */
package com.melribex.brickguide.ui.message;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnLoadMoreListener;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.melribex.brickguide.R;
import com.melribex.brickguide.app.RequestCodes;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.imageloader.BGImageLoader.DisplayOptions;
import com.melribex.brickguide.manager.MessageManager;
import com.melribex.brickguide.db.ConversationDB;
import com.melribex.brickguide.db.MessageDB;
import com.melribex.brickguide.db.UserInfoDB;
import com.melribex.brickguide.entity.Conversation;
import com.melribex.brickguide.entity.UserInfo;
import com.melribex.brickguide.util.DateFormatUtils;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.OnSimplePostDoneListener;
import com.melribex.brickguide.ui.base.BaseChildActivity;

import java.util.ArrayList;
import java.util.List;

public class ConversationActivity extends BaseChildActivity implements SwipeRefreshLayout.OnRefreshListener {
	private RecyclerView mRecyclerView;
	private List<Conversation> mItems = new ArrayList<Conversation>();
	private ConversationAdapter mAdapter;
	public static final long PAGE_SIZE = 100;
	/**
	 * Conversations whose userId equals this value get the logo and the system-message title, and
	 * open SystemMessageActivity instead of a chat.
	 */
	public static final int SYSTEM_USER_ID = 0;
	private SwipeRefreshLayout mSwipeRefreshLayout;

	public class ConversationAdapter extends BaseQuickAdapter<Conversation, BaseViewHolder> implements LoadMoreModule {

		public ConversationAdapter(List<Conversation> list) {
			super(R.layout.item_conversation, list);
		}

		@Override
		protected void convert(BaseViewHolder helper, Conversation item) {
			// Get updated conversation 
			Conversation cvt = ConversationDB.queryById(getContext(), item.userId);
			if (cvt != null) {
				// set avatar
				if (cvt.userId == SYSTEM_USER_ID) {
					helper.setImageResource(R.id.iv_avatar, R.drawable.logo96);
					helper.setText(R.id.tv_user_name, R.string.system_message);
				} else {
					UserInfo user = UserInfoDB.queryById(ConversationActivity.this, cvt.userId);
					if (user == null) {
						helper.setImageResource(R.id.iv_avatar, R.drawable.avatar_default);
					} else {
						ImageView iv_avatar = helper.getView(R.id.iv_avatar);
						DisplayOptions opt = new DisplayOptions();
						opt.imageResOnLoading = R.drawable.avatar_default;
						opt.imageResOnFail = R.drawable.avatar_default;
						BGImageLoader.displayImage(user.avatarLink, iv_avatar, opt);
					}
					helper.setText(R.id.tv_user_name, cvt.userName);
				}
				helper.setText(R.id.tv_message, cvt.message);
				helper.setText(R.id.tv_time, DateFormatUtils.format(ConversationActivity.this, cvt.timestamp * 1000));
				// Badge rule: above 99 only the red dot shows, 1 to 99 shows the number (e.g. 5
				// shows "5"), and 0 hides both; 150 shows just the dot.
				if (cvt.unreadCount > 99) {
					helper.setGone(R.id.iv_red_point, false);
					helper.setGone(R.id.tv_message_count, true);
				} else if (cvt.unreadCount > 0) {
					helper.setGone(R.id.iv_red_point, true);
					helper.setGone(R.id.tv_message_count, false);
					helper.setText(R.id.tv_message_count, Long.toString(cvt.unreadCount));
				} else {
					helper.setGone(R.id.iv_red_point, true);
					helper.setGone(R.id.tv_message_count, true);
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation);
		setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mRecyclerView = finder.find(R.id.list);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		
		mAdapter = new ConversationAdapter(mItems);
		mRecyclerView.setAdapter(mAdapter);
		mAdapter.getLoadMoreModule().setOnLoadMoreListener(new OnLoadMoreListener() {
			
			@Override
			public void onLoadMore() {
				loadNext();
			}
		});
		
		mSwipeRefreshLayout = finder.find(R.id.swipeLayout);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		
		mAdapter.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
				final Conversation item = mAdapter.getItem(position);
				if (item.userId == SYSTEM_USER_ID) {
					Intent intent = new Intent(ConversationActivity.this, SystemMessageActivity.class);
					startActivityForResult(intent, RequestCodes.VIEW_SYSTEM_MSG);
				} else {
					Intent intent = new Intent(ConversationActivity.this, ChatMessageActivity.class);
					intent.putExtra(ChatMessageActivity.FIELD_SENDER_ID, item.userId);
					startActivityForResult(intent, RequestCodes.VIEW_CHAT_MSG);
				}
			}
		});
		
		// Stored conversations are shown at once by loadFirst, while the network query runs and
		// reloads the list when it finishes.
		refreshNetwork();
		loadFirst();
	}

	private void loadNext() {
		// The offset is the number of conversations already loaded, so each call fetches the next
		// page.
		List<Conversation> list = ConversationDB.queryAll(this, mItems.size(), PAGE_SIZE);
		// A short page means there is nothing more to load: e.g. 37 rows ends load-more, while
		// exactly 100 marks the load complete and allows another page.
		if (list.size() < PAGE_SIZE) {
			mAdapter.getLoadMoreModule().loadMoreEnd();
		} else {
			mAdapter.getLoadMoreModule().loadMoreComplete();
		}
		mItems.addAll(list);
		mAdapter.notifyDataSetChanged();
	}

	private void loadFirst() {
		mItems.clear();
		loadNext();
	}

	private void clearAllData() {
		MessageDB.deleteAll(this);
		ConversationDB.deleteAll(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs after either child screen returns, whatever the result code, so rows re-read their
		// unread counts after messages were viewed.
		mAdapter.notifyDataSetChanged();
	}
	
	private void refreshNetwork() {
		MessageManager.queryMessage(this, new OnSimplePostDoneListener() {
			
			@Override
			public void onFailed(final int code, final String msg) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Both failure and success stop the swipe spinner; only success reloads
						// the list from the first page.
						mSwipeRefreshLayout.setRefreshing(false);
						showToast(NetworkManager.getErrorMessage(ConversationActivity.this, code));
					}
				});
			}
			
			@Override
			public void onDone() {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mSwipeRefreshLayout.setRefreshing(false);
						loadFirst();
					}
				});
			}
		});
	}

    @Override
    public void onRefresh() {
        refreshNetwork();
    }
}
