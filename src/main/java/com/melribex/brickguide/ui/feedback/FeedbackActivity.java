/*
 * Runs a chat-style feedback thread between the signed-in user and the developer, with FeedbackDB
 * as the store the screen is always rebuilt from. refreshNetwork fetches messages newer than the
 * newest stored timestamp and saves them. refreshList then reloads everything from the database
 * and marks it read. submitFeedback sends the typed text with account, app and device details and
 * stores the server's reply as a user message. A Handler re-runs refreshNetwork every
 * REFRESH_INTERVAL until onDestroy removes it, and pull-to-refresh triggers the same fetch.
 */
package com.melribex.brickguide.ui.feedback;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melribex.brickguide.R;
import com.melribex.brickguide.db.FeedbackDB;
import com.melribex.brickguide.entity.Feedback;
import com.melribex.brickguide.entity.FeedbackExt;
import com.melribex.brickguide.entity.LGUser;
import com.melribex.brickguide.network.NetCmdHelper;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.network.command.CmdFeedbackQuery;
import com.melribex.brickguide.network.command.CmdFeedbackSubmit;
import com.melribex.brickguide.ui.base.BaseChildActivity;
import com.melribex.brickguide.util.AppUtils;
import com.melribex.brickguide.util.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class FeedbackActivity extends BaseChildActivity implements SwipeRefreshLayout.OnRefreshListener {

	private static final String TAG = "FeedbackActivity";

	/**
	 * 10 * 1000 = 10000 ms, so the thread is polled every ten seconds.
	 */
	public static final int REFRESH_INTERVAL = 10*1000;	// milliseconds
	private RecyclerView mRecyclerView;
	private FeedbackAdapter mAdapter;
	private EditText mEditFeedback;
	private SwipeRefreshLayout mSwipeRefreshLayout;

	private Handler mHandler;
	private Runnable mRunnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);

		mAdapter = new FeedbackAdapter(null);
		LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);

		mRecyclerView = finder.find(R.id.rv_list);
		mRecyclerView.setLayoutManager(mLinearLayoutManager);
		mRecyclerView.setAdapter(mAdapter);
		// When the list's bottom edge moves up, for example as the soft keyboard opens, scroll to
		// the newest message after 100 ms so it stays visible.
		mRecyclerView.addOnLayoutChangeListener((View v, int left, int top, int right, int bottom,
												 int oldLeft, int oldTop, int oldRight, int oldBottom) -> {
			if (bottom < oldBottom) {
				mRecyclerView.postDelayed(() -> {
					if (mAdapter.getItemCount() > 0) {
						mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount() - 1);
					}
				}, 100);
			}
		});

		mEditFeedback = finder.find(R.id.edit_feedback);
		mSwipeRefreshLayout = finder.find(R.id.swipeLayout);
		mSwipeRefreshLayout.setOnRefreshListener(this);

		finder.onClick(R.id.btn_send, (view) -> submitFeedback());

		// auto refresh timer
		mHandler = new Handler();
		// Reposts itself after each fetch, giving a fixed 10 s period; the first timed run comes
		// one interval after onCreate, which also fetches immediately at its end.
		mRunnable = new Runnable() {
			@Override
			public void run() {
				refreshNetwork();
				mHandler.postDelayed(this, REFRESH_INTERVAL);
			}
		};
		mHandler.postDelayed(mRunnable, REFRESH_INTERVAL);

		LGUser user = LGUser.loadUserInfo(this);
		// Without a signed-in user (none saved, or id -1) the screen closes before loading
		// anything; onDestroy still removes the timer posted above.
		if (user == null || user.getUserId() == -1) {
			finish();
			return;
		}
		setDebugMode();
		refreshList();
		refreshNetwork();
	}

	@Override
	protected void onDestroy() {
		// Stops the self-reposting runnable; otherwise it would keep fetching and keep this
		// activity referenced after it is destroyed.
		mHandler.removeCallbacks(mRunnable);
		super.onDestroy();
	}

	private void refreshList() {
		List<Feedback> items = FeedbackDB.queryAll(this);
		// An empty thread gets a developer greeting, saved so later loads find it. Its timestamp
		// is in seconds, matching the adapter's * 1000 conversion.
		if (items.isEmpty()) {
			// create a welcome message from developer
			Feedback welcome = new Feedback();
			welcome.id = 0;
			welcome.role = 2;	// developer
			welcome.content = getString(R.string.feedback_hint_welcome);
			welcome.timestamp = System.currentTimeMillis()/1000;
			FeedbackDB.update(this, welcome);	// save in local db
			items.add(welcome);
		}

		// build feedback items
		List<FeedbackItem> feedbackItems = new ArrayList<>();
		boolean hasUnread = false;
		for (Feedback feedback : items) {
			// Every loaded message is marked read and saved, so opening this screen clears unread
			// state; hasUnread records whether anything actually changed.
			if (feedback.read == false) {
				feedback.read = true;
				FeedbackDB.update(this, feedback);
				hasUnread = true;
			}
			// only user (1) and developer (2) messages are shown
			if (feedback.role != 1 && feedback.role != 2) {
				// should not be here
				Log.i(TAG, String.format("Invalid role: %s", feedback.toString()));
				continue;
			}
			FeedbackItem item = new FeedbackItem();
			item.feedback = feedback;
			feedbackItems.add(item);
		}

		// update UI
		mAdapter.setNewData(feedbackItems);
		mRecyclerView.scrollToPosition(feedbackItems.size()-1);
		// send broadcast to update unread message number
		if (hasUnread) {
			Intent intent = new Intent("com.melribex.brickguide.ui.payment.BROADCAST_USER_STATE_CHANGED");
			this.sendBroadcast(intent);
		}
	}

	private void refreshNetwork() {
		Log.i(TAG, "refreshNetwork: ");
		// Incremental fetch: only messages after the newest stored timestamp are requested, so
		// repeated polls do not pull the whole thread.
		long timestamp = FeedbackDB.getMaxTimestamp(this);
		Log.i(TAG, String.format("timestamp: %d", timestamp));
		LGUser user = LGUser.loadUserInfo(this);
		CmdFeedbackQuery.post(NetCmdHelper.getBasicParams(this), user.getUserId(), timestamp,
				(feedbackList) -> {
					// Callbacks switch to the UI thread before touching views. Both success and
					// failure stop the pull-to-refresh spinner. Messages with other roles are
					// dropped before saving, and the list is rebuilt only when something arrived.
					runOnUiThread(() -> {
						mSwipeRefreshLayout.setRefreshing(false);
						if (feedbackList.size() > 0) {
							for (Feedback feedback : feedbackList) {
								if (feedback.isValidRole()) {	// only support "user" or "dev".
									FeedbackDB.update(this, feedback);
								}
							}
							// refresh UI
							refreshList();
						}
					});
				}, (status, errMsg) -> {
					runOnUiThread(() -> {
						mSwipeRefreshLayout.setRefreshing(false);
						Log.i(TAG, "request failed. " + errMsg);
					});
		});
	}

	@Override
	public void onRefresh() {
		refreshNetwork();
	}

	private void submitFeedback() {
		String content = mEditFeedback.getText().toString();
		// Blank input sends nothing and leaves the screen as is.
		if (TextUtils.isEmpty(content)) {
			return;
		}
		LGUser user = LGUser.loadUserInfo(this);
		FeedbackExt ext = new FeedbackExt();
		ext.userId = user.userId;
		ext.email = user.email;
		ext.mobile = user.mobile;
		ext.appName = "BrickGuide";
		ext.appVer = AppUtils.getVersionCode(this);
		ext.appVerName = AppUtils.getVersionName(this);
		ext.devOsName = "Android";
		ext.devModel = DeviceInfo.getDeviceName();
		ext.devBrand = Build.BRAND;
		ext.devSdkVer = Build.VERSION.SDK_INT;
		ext.devOsVer = Build.VERSION.RELEASE;
		ext.devUuid = (new DeviceInfo(this)).getDeviceUuid().toString();
		ext.content = mEditFeedback.getText().toString();

		CmdFeedbackSubmit.post(NetCmdHelper.getBasicParams(this), ext,
				(feedback) -> {
					runOnUiThread(() -> {
						// Stored locally with the server-assigned id and timestamp and role 1, so
						// the message appears at once instead of waiting for the next poll.
						Feedback f = new Feedback();
						f.id = feedback.id;
						f.content = content;
						f.role = 1;	// user
						f.timestamp = feedback.timestamp;
						// save feedback message from user.
						FeedbackDB.update(this, f);
						// refresh chatroom UI
						refreshList();
						// Clear the box only if it still holds the sent text, so anything typed
						// while the request was in flight is kept.
						if (content.equals(mEditFeedback.getText().toString())) {
							mEditFeedback.getText().clear();
						}
					});
				}, (status, errMsg) -> {
					// A failed send only logs; the text stays in the box for another try.
					Log.i(TAG, "request failed. " + errMsg);
				});
	}

	void setDebugMode() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			// A missing key yields 0, and any exception from reading or applying the mode is
			// ignored so the screen still opens.
			int mode = prefs.getInt("debug_mode", 0);
			UrlGenerator.getInstance().setDebugMode(mode);
		} catch (Exception e) {}
	}
}
