package com.melribex.brickguide.ui.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.a.a.c_2;
import com.chad.library.a.a.e_2;
import com.melribex.brickguide.R;
import com.melribex.brickguide.image.ImageLoader;
import com.melribex.brickguide.image.ImageLoader.ImageOptions;
import com.melribex.brickguide.sync.SyncManager;
import com.melribex.brickguide.db.ConversationDao;
import com.melribex.brickguide.db.MessageDao;
import com.melribex.brickguide.db.UserInfoDao;
import com.melribex.brickguide.entity.Conversation;
import com.melribex.brickguide.entity.UserInfo;
import com.melribex.brickguide.util.DateFormatUtil;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.OnSimplePostDoneListener;
import com.melribex.brickguide.ui.base.BaseChildActivity;

import java.util.ArrayList;
import java.util.List;

public class ConversationActivity extends BaseChildActivity implements SwipeRefreshLayout.b_2 {
	private RecyclerView mRecyclerView;
	private List<Conversation> mItems = new ArrayList<Conversation>();
	private ConversationAdapter mAdapter;
	public static final long PAGE_SIZE = 100;
	/**
	 * User id 0 is the system conversation. It shows the logo and opens SystemMessageActivity
	 * instead of a chat.
	 */
	public static final int SYSTEM_USER_ID = 0;
	private SwipeRefreshLayout mSwipeRefreshLayout;

	public class ConversationAdapter extends com.chad.library.a.a.c_2<Conversation, e_2> {

		public ConversationAdapter(List<Conversation> list) {
			super(R.layout.item_conversation, list);
		}

		@Override
		protected void convert(e_2 helper, Conversation item) {
			// Get updated conversation 
			Conversation cvt = ConversationDao.getConversation(mContext, item.userId);
			if (cvt != null) {
				// set avatar
				if (cvt.userId == SYSTEM_USER_ID) {
					helper.b(R.id.iv_avatar, R.drawable.logo96);
					helper.a(R.id.tv_user_name, R.string.system_message);
				} else {
					UserInfo user = UserInfoDao.get(ConversationActivity.this, cvt.userId);
					if (user == null) {
						helper.b(R.id.iv_avatar, R.drawable.avatar_default);
					} else {
						ImageView iv_avatar = helper.e(R.id.iv_avatar);
						ImageOptions opt = new ImageOptions();
						opt.placeholderRes = R.drawable.avatar_default;
						opt.errorRes = R.drawable.avatar_default;
						ImageLoader.display(ConversationActivity.this, user.avatarLink, iv_avatar, opt);
					}
					helper.a(R.id.tv_user_name, cvt.userName);
				}
				helper.a(R.id.tv_message, cvt.message);
				// The conversation timestamp is in seconds and is formatted in milliseconds.
				helper.a(R.id.tv_time, DateFormatUtil.formatTime(ConversationActivity.this, cvt.timestamp * 1000));
				// Above 99 only the red dot is shown, so 150 unread shows a dot. From 1 to 99 the
				// number is shown, so 5 shows "5". At 0 neither is shown.
				if (cvt.unreadCount > 99) {
					helper.a(R.id.iv_red_point, true);
					helper.a(R.id.tv_message_count, false);
				} else if (cvt.unreadCount > 0) {
					helper.a(R.id.iv_red_point, false);
					helper.a(R.id.tv_message_count, true);
					helper.a(R.id.tv_message_count, Long.toString(cvt.unreadCount));
				} else {
					helper.a(R.id.iv_red_point, false);
					helper.a(R.id.tv_message_count, false);
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation);
		setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
		getSupportActionBar().c(true);
		
		mRecyclerView = finder.find(R.id.list);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		
		mAdapter = new ConversationAdapter(mItems);
		mAdapter.bindToRecyclerView(mRecyclerView);
		mAdapter.setOnLoadMoreListener(new c_2.f() {
			
			@Override
			public void onLoadMoreRequested() {
				loadNext();
			}
		}, mRecyclerView);
		
		mSwipeRefreshLayout = finder.find(R.id.swipeLayout);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		
		mAdapter.setOnItemClickListener(new c_2.d() {
			@Override
			public void a(c_2 adapter, View view, int position) {
				final Conversation item = mAdapter.getItem(position);
				if (item.userId == SYSTEM_USER_ID) {
					Intent intent = new Intent(ConversationActivity.this, SystemMessageActivity.class);
					startActivityForResult(intent, 701);
				} else {
					Intent intent = new Intent(ConversationActivity.this, ChatMessageActivity.class);
					intent.putExtra(ChatMessageActivity.FIELD_SENDER_ID, item.userId);
					startActivityForResult(intent, 702);
				}
			}
		});
		
		// Local data is shown at once. After a successful sync, loadFirst rebuilds the list from
		// the database.
		refreshNetwork();
		loadFirst();
	}

	private void loadNext() {
		// The offset is the loaded count. With 230 rows, pages come back as 100, 100 and 30, and
		// the short page ends load-more. With exactly 200 rows, a further empty page is needed to
		// end it.
		List<Conversation> list = ConversationDao.queryConversations(this, mItems.size(), PAGE_SIZE);
		if (list.size() < PAGE_SIZE) {
			mAdapter.loadMoreEnd();
		}
		mItems.addAll(list);
		mAdapter.notifyDataSetChanged();
	}

	private void loadFirst() {
		mItems.clear();
		loadNext();
	}

	private void clearAllData() {
		MessageDao.clearAll(this);
		ConversationDao.clearAll(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Re-binding makes convert re-read counts that changed while the chat was open.
		mAdapter.notifyDataSetChanged();
	}
	
	private void refreshNetwork() {
		SyncManager.sync(this, new OnSimplePostDoneListener() {
			
			@Override
			public void onFailed(final int code, final String msg) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Both outcomes stop the pull-to-refresh spinner.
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
