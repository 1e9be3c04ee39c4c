/*
 * Shows a one-to-one chat with the user whose id arrives in the sender_id extra, and lets the
 * current user send text to them. Messages come from MessageDB into mItems, which
 * ChatMessageAdapter renders as sent or received bubbles, marking each bound message read. Sending
 * posts CmdMessageSendChat and appends the saved message once the server answers. A Handler loop
 * re-runs MessageManager.queryMessage every ten seconds and appends rows newer than the last shown
 * timestamp; onDestroy cancels that loop. Network callbacks switch to the UI thread with
 * runOnUiThread before touching views or the adapter.
 */
package com.melribex.brickguide.ui.message;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.chad.library.adapter.base.listener.OnItemChildLongClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.melribex.brickguide.R;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.imageloader.BGImageLoader.DisplayOptions;
import com.melribex.brickguide.manager.MessageManager;
import com.melribex.brickguide.db.MessageDB;
import com.melribex.brickguide.db.UserInfoDB;
import com.melribex.brickguide.entity.LGUser;
import com.melribex.brickguide.entity.Message;
import com.melribex.brickguide.entity.UserInfo;
import com.melribex.brickguide.util.DateFormatUtils;
import com.melribex.brickguide.util.StringUtils;
import com.melribex.brickguide.network.NetCmdHelper;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.OnSimplePostDoneListener;
import com.melribex.brickguide.network.command.CmdMessageSendChat;
import com.melribex.brickguide.network.command.CmdUserQueryFull;
import com.melribex.brickguide.ui.base.BaseChildActivity;

import java.util.LinkedList;
import java.util.List;

public class ChatMessageActivity extends BaseChildActivity {
	public static final String FIELD_SENDER_ID = "sender_id";
	public static final long NEAR_TIME_DURATION = 60;// 在这个秒数内的消息则不显示时间，单位：秒
	private static final String TAG = "ChatMessageActivity";
	private RecyclerView mRecyclerView;
	/**
	 * Same list instance the adapter wraps, so loadFirst can clear it directly, and loadNext uses
	 * its size as the database offset for the next page.
	 */
	private List<ChatMessage> mItems = new LinkedList<ChatMessage>();
	private ChatMessageAdapter mAdapter;
	private long mSenderId;
	private UserInfo mSender;
	private LinearLayoutManager mLayoutManager;
	private LGUser mUser;
	private static final long REFRESH_INTERVAL = 10000;// 十秒刷新一次
	private Handler mRefreshHandler;
	private Runnable mRefreshRunnable;

	/**
	 * Pairs a stored Message with the view type the adapter switches on: SEND_TEXT for the current
	 * user's messages, RECV_TEXT for the other user's.
	 */
	public static class ChatMessage implements MultiItemEntity {
		public static final int SEND_TEXT = 1;
		public static final int RECV_TEXT = 100;
		public int itemType;
		public Message message;

		@Override
		public int getItemType() {
			return itemType;
		}

	}

	public class ChatMessageAdapter extends BaseMultiItemQuickAdapter<ChatMessage, BaseViewHolder> {

		public ChatMessageAdapter(List<ChatMessage> list) {
			super(list);
			addItemType(ChatMessage.SEND_TEXT, R.layout.item_chat_sent_message);
			addItemType(ChatMessage.RECV_TEXT, R.layout.item_chat_received_message);
			// Only the content text view reports long clicks, which open the copy/delete dialog
			// set up in onCreate.
			addChildLongClickViewIds(R.id.tv_chatcontent);
		}

		@Override
		protected void convert(final BaseViewHolder helper, final ChatMessage item) {
			// Binding a row is what marks it read, and the new status is written back so later
			// database reads see it as read.
			if (item.message.status == Message.STATUS_UNREAD) {
				// 设置消息已读
				item.message.status = Message.STATUS_READ;
				MessageDB.update(getContext(), item.message);
			}
			Log.i(TAG, String.format("position: %d, item: %s", helper.getAdapterPosition(), item.message.toString()));
			boolean showTimestamp = false;
			// The first row always shows a time; later rows show one only when more than
			// NEAR_TIME_DURATION seconds passed since the previous row, e.g. previous 1000 and
			// current 1050 gives 50 and hides it, while current 1061 gives 61 and shows it.
			if (helper.getAdapterPosition() == 0) {
				showTimestamp = true;
			} else {
				ChatMessage prev = getItem(helper.getAdapterPosition() - 1);
				long timeDiff = item.message.timestamp - prev.message.timestamp;
				Log.i(TAG, String.format("timeDiff: %d", timeDiff));
				showTimestamp = timeDiff > NEAR_TIME_DURATION;
			}
			if (showTimestamp) {
				helper.setGone(R.id.timestamp, false);
				// Message timestamps are in seconds, so they are multiplied by 1000 to get
				// milliseconds for formatting.
				helper.setText(R.id.timestamp, DateFormatUtils.format(getContext(), item.message.timestamp * 1000));
			} else {
				helper.setGone(R.id.timestamp, true);
			}
			switch(helper.getItemViewType()) {
				case ChatMessage.SEND_TEXT: {
					// Sent rows hide the progress and delivered views, because a message is only
					// added here after the server has accepted it.
					helper.setGone(R.id.progress_bar, true);
					helper.setGone(R.id.tv_delivered, true);
					helper.setText(R.id.tv_chatcontent, item.message.content);
					// The user's own avatar loads only for a known account (user id not -1);
					// otherwise the default avatar is set.
					if (mUser != null && mUser.getUserId() != -1) {
						ImageView iv_userhead = helper.getView(R.id.iv_userhead);
						DisplayOptions opt = new DisplayOptions();
						opt.imageResOnLoading = R.drawable.ease_default_avatar;
						opt.imageResOnFail = R.drawable.ease_default_avatar;
						BGImageLoader.displayImage(mUser.getAvatarLink(), iv_userhead, opt);
					} else {
						helper.setImageResource(R.id.iv_userhead, R.drawable.ease_default_avatar);
					}
					
					break;
				}
				case ChatMessage.RECV_TEXT: {
					helper.setText(R.id.tv_chatcontent, item.message.content);
					// mSender stays null until it is found in UserInfoDB or fetched by
					// refreshSenderInfo, which then rebinds every row so these avatars update.
					if (mSender == null) {
						helper.setImageResource(R.id.iv_userhead, R.drawable.avatar_default);
					} else {
						ImageView iv_userhead = helper.getView(R.id.iv_userhead);
						DisplayOptions opt = new DisplayOptions();
						opt.imageResOnLoading = R.drawable.avatar_default;
						opt.imageResOnFail = R.drawable.avatar_default;
						BGImageLoader.displayImage(mSender.avatarLink, iv_userhead, opt);
					}
					break;
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_message);
		mSenderId = getLongExtra(FIELD_SENDER_ID);
		Log.i(TAG, String.format("mSenderId: %d", mSenderId));
		mSender = UserInfoDB.queryById(this, mSenderId);
		if (mSender == null) {
			refreshSenderInfo();
		} else {
			setTitle(mSender.nickname);
		}
		mUser = LGUser.loadUserInfo(this);
		
		mRecyclerView = finder.find(R.id.list);
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);
		
		mAdapter = new ChatMessageAdapter(mItems);
		mRecyclerView.setAdapter(mAdapter);

		mRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, final int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
                // The list's bottom moved up (for example, the keyboard opened), so after a 100 ms
                // delay it scrolls to the last message to keep it in view.
                if (bottom < oldBottom) { // 列表底部上移
                    mRecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mAdapter.getItemCount() > 0) {
                                mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount() - 1);
                            }
                        }
                    }, 100);
                }
            }
        });
		
		mAdapter.setOnItemChildLongClickListener(new OnItemChildLongClickListener() {
			
			@Override
			public boolean onItemChildLongClick(BaseQuickAdapter adapter, View view, final int position) {
				// Dialog entry 0 copies the message and entry 1 deletes it; the switch below
				// depends on this order.
				CharSequence[] items = new CharSequence[] { getString(R.string.menu_copy), getString(R.string.menu_delete) };
				AlertDialog.Builder dialog = new AlertDialog.Builder(ChatMessageActivity.this);
				dialog.setItems(items, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.i(TAG, String.format("item %d clicked", which));
						// position is the one captured at long-click time, and it is read again
						// only when a menu entry is chosen.
						final ChatMessage item = mAdapter.getItem(position);
						switch(which) {
						case 0:
							ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("Message",  item.message.content);
							cm.setPrimaryClip(clip);
							break;
						case 1:
							// The message is marked deleted in the database first, then removed
							// from the adapter so the list and the database agree.
							MessageDB.markDelete(ChatMessageActivity.this, item.message);
							mAdapter.remove(position);
							break;
						}
					}
				});
				dialog.show();
				return true;
			}
		});
		
		finder.onClick(R.id.btn_send, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String content = finder.getEditText(R.id.edit_content);
				// Empty input sends nothing; the edit box is cleared before the request is posted,
				// so the text is not kept if the send fails.
				if (!StringUtils.isEmpty(content)) {
					finder.setText(R.id.edit_content, "");
					CmdMessageSendChat.post(NetCmdHelper.getBasicParams(ChatMessageActivity.this), mSenderId, content, new CmdMessageSendChat.OnPostDoneListener() {
						
						@Override
						public void onFailed(final int code, final String msg) {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// Code -7 shows the dirty-words error with the server's
									// message appended; any other code shows the generic network
									// error text.
									if (code == -7) {
										showToast(getString(R.string.error_dirty_words_detected) + msg);
									} else {
										showToast(NetworkManager.getErrorMessage(ChatMessageActivity.this, code));
									}
								}
							});
						}
						
						@Override
						public void onDone(CmdMessageSendChat.Data data) {
							// The local copy takes its id and timestamp from the server reply and
							// its sender fields from the current user. It is saved as already
							// read, so it is stored before it is shown.
							final Message message = new Message();
							message.id = data.id;
							message.msgType = 100;
							message.senderId = mUser.getUserId();
							message.senderName = mUser.getNickname();
							message.receiverId = mSenderId;
							message.receiverName = mSender != null ? mSender.nickname : null;
							message.content = content;
							message.timestamp = data.timestamp;
							message.status = Message.STATUS_READ;
							MessageDB.update(ChatMessageActivity.this, message);
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									ChatMessage msg = new ChatMessage();
									msg.message = message;
									msg.itemType = ChatMessage.SEND_TEXT;
	
									mAdapter.addData(msg);
									// Sending always jumps to the newest message, even if the user
									// had scrolled up.
									mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
								}
							});
						}
					});
				}
			}
		});
		
		loadFirst();
		// The refresh runnable posts itself again after each run, so it repeats every
		// REFRESH_INTERVAL ms; the first run happens one interval after creation, not immediately.
		mRefreshHandler = new Handler();
        mRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                refreshMessage();
                mRefreshHandler.postDelayed(this, REFRESH_INTERVAL);
            }
        };
        mRefreshHandler.postDelayed(mRefreshRunnable, REFRESH_INTERVAL);
	}

	@Override
	protected void onDestroy() {
		// Removing the pending callback stops the self-reposting loop, so no refresh runs after
		// the activity is destroyed.
		mRefreshHandler.removeCallbacks(mRefreshRunnable);
		super.onDestroy();
	}
	
	/**
	 * Called only when the other user is not cached in UserInfoDB; it fetches their profile and
	 * stores it with the time it was refreshed.
	 */
	private void refreshSenderInfo() {
		CmdUserQueryFull.post(NetCmdHelper.getBasicParams(this), mSenderId, new CmdUserQueryFull.OnPostDoneListener() {
			
			@Override
			public void onFailed(final int code) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showToast(NetworkManager.getErrorMessage(ChatMessageActivity.this, code));
					}
				});
			}
			
			@Override
			public void onDone(final UserInfo data) {
				data.refreshTimestamp = System.currentTimeMillis();
				UserInfoDB.update(ChatMessageActivity.this, data);
				mSender = data;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						setTitle(mSender.nickname);
						// Rebinding all rows swaps placeholder avatars for the fetched one on
						// received messages.
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		});
	}

	private void loadFirst() {
		// Clears the list, loads the first page, then jumps to the bottom so the newest message is
		// visible.
		mItems.clear();
		loadNext();
		mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
	}

	private void loadNext() {
		// Loads up to 100 messages, starting after the ones already held (offset mItems.size()).
		List<Message> msgs = MessageDB.queryChat(this, mSenderId, mItems.size(), 100L);
		for (Message msg : msgs) {
			ChatMessage chatMessage = new ChatMessage();
			chatMessage.message = msg;
			chatMessage.itemType = msg.senderId == mSenderId ? ChatMessage.RECV_TEXT : ChatMessage.SEND_TEXT;
			// Each message is inserted at index 0, so the last one returned by queryChat ends up
			// at the top of the list.
			mAdapter.addData(0, chatMessage);
		}
		
	}
	
	private void refreshMessage() {
		MessageManager.queryMessage(this, new OnSimplePostDoneListener() {
			
			@Override
			public void onFailed(int code, String msg) {
			}
			
			@Override
			public void onDone() {
			    runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        loadNewMessage();
                    }
                });
			}
		});
	}
	
	private void loadNewMessage() {
		// With an empty list the cutoff is 0, so queryChatNew receives 0 as the lower timestamp
		// bound.
		long lastTimestamp = 0;
		if (mAdapter.getItemCount() > 0) {
			ChatMessage msg = mAdapter.getItem(mAdapter.getItemCount() - 1);
			lastTimestamp = msg.message.timestamp;
		}
		boolean lastItemVisible = false;
		int position = mLayoutManager.findLastVisibleItemPosition();
		// Checked before appending: if the user was already at the bottom, the list follows new
		// messages. On an empty list the position is -1 and the count minus one is also -1, so
		// this counts as visible.
		if (position >= mAdapter.getItemCount() - 1) {
		    lastItemVisible = true;
		}
		Log.i(TAG, String.format("position: %d, mAdapter.getItemCount(): %d, lastItemVisible: %b", position, mAdapter.getItemCount(), lastItemVisible));
		List<Message> msgs = MessageDB.queryChatNew(this, mSenderId, lastTimestamp);
		for (Message msg : msgs) {
			ChatMessage chatMessage = new ChatMessage();
			chatMessage.message = msg;
			chatMessage.itemType = msg.senderId == mSenderId ? ChatMessage.RECV_TEXT : ChatMessage.SEND_TEXT;
			mAdapter.addData(chatMessage);
			// New rows are appended at the end, unlike loadNext, which inserts at the top.
			if (lastItemVisible) {
			    mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount() - 1);
			}
		}
		
	}
}
