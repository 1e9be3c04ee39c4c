/*
 * Shows another user's profile. On creation it reads the user id from the launching intent and
 * requests that user's full info from the server; on success it stores the info with a refresh
 * time and fills in the nickname, avatar and counts, and on failure it shows the error and closes.
 * A follow button adds or removes the user as a favorite of kind 5 through FavoriteManager and
 * redraws its icon from that state. A message button opens the chat when a stored login with an id
 * other than -1 exists, and otherwise opens the login screen. Two pager tabs, album and comments,
 * each receive the user id, and caption changes reported by the adapter rename the matching tab.
 */
package com.melribex.brickguide.ui.user;

import android.content.Intent;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.melribex.brickguide.R;
import com.melribex.brickguide.app.RequestCodes;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.manager.FavoriteManager;
import com.melribex.brickguide.db.UserInfoDB;
import com.melribex.brickguide.entity.LGUser;
import com.melribex.brickguide.entity.UserInfo;
import com.melribex.brickguide.network.NetCmdHelper;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.command.CmdUserQueryFull;
import com.melribex.brickguide.ui.base.BaseChildActivity;
import com.melribex.brickguide.ui.base.TabsAdapter;
import com.melribex.brickguide.ui.message.ChatMessageActivity;

public class UserInfoActivity extends BaseChildActivity implements TabsAdapter.TabCaptionChangeListener {
    private static final String TAG = "UserInfoActivity";

    /**
     * Intent extra key that callers must set to the profile's user id; the tab fragments receive
     * their id under the same "user_id" key.
     */
    public static final String FIELD_ID = "user_id";
    private int mUserId;

    private TabsAdapter mTabsPagerAdapter;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        setupActionBar();

        setTitle("");
        // Read before loadUserInfo and refreshButtons, because both key their work on mUserId.
        mUserId = getIntExtra(FIELD_ID);
        Log.i(TAG, String.format("UserID: %d", mUserId));

        loadUserInfo();
        // Sets the follow icon from the stored favorite state before the user can tap it.
        refreshButtons();

        finder.onClick(R.id.btn_follow, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                subscribeUser();
            }
        });

        finder.onClick(R.id.btn_message, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LGUser user = LGUser.loadUserInfo(UserInfoActivity.this);
                // An id of -1 counts as not logged in; the login screens save -1 when the server
                // reply has no user_id.
                if (user != null && user.getUserId() != -1) {
                    Intent intent = new Intent(UserInfoActivity.this, ChatMessageActivity.class);
                    // The id is put as a long extra, so the chat screen has to read "sender_id" as
                    // a long rather than an int.
                    intent.putExtra("sender_id", (long) mUserId);
                    startActivityForResult(intent, RequestCodes.VIEW_CHAT_MSG);

                } else {
                    Intent intent = new Intent(UserInfoActivity.this, UserLoginActivity.class);
                    startActivityForResult(intent, 104);
                }
            }
        });

        // 初始化TabsAdapter，并添加tab页，完成之后再对TabLayout进行初始化
        mTabsPagerAdapter = new TabsAdapter(this, getSupportFragmentManager());

        // Each tab gets its own Bundle, so the two fragments never share one arguments object.
        Bundle bundle = new Bundle();
        bundle.putInt("user_id", mUserId);
        mTabsPagerAdapter.addTab(getString(R.string.tab_album), UserAlbumFragment.class, bundle);

        bundle = new Bundle();
        bundle.putInt("user_id", mUserId);
        mTabsPagerAdapter.addTab(getString(R.string.tab_comment), UserCommentsFragment.class, bundle);
        // The listener is attached only after both tabs exist, so any caption position it reports
        // refers to a tab that is already present.
        mTabsPagerAdapter.setCaptionChangeListener(this);

        mViewPager = finder.find(R.id.container);
        mViewPager.setAdapter(mTabsPagerAdapter);

        mTabLayout = finder.find(R.id.tabs);
        // Runs after the adapter is set on the pager, so the tabs are built from the adapter's
        // page titles.
        mTabLayout.setupWithViewPager(mViewPager);
    }


    /**
     * Toggles the follow state. Removal completes through a callback, so the icon refresh is
     * posted to the UI thread. Adding uses the current time in milliseconds and the icon is
     * refreshed right away.
     */
    private void subscribeUser() {
        if (FavoriteManager.isFavored(this, 5, mUserId)) {
            FavoriteManager.removeFavorite(this, 5, mUserId, new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshButtons();
                        }
                    });
                }
            });
        } else {
            FavoriteManager.addFavorite(this, 5, mUserId, System.currentTimeMillis(), 0);
            refreshButtons();
        }
    }

    private void refreshButtons() {
        // A favored user shows the cancel icon, and any other user shows the plain eye icon.
        int subscribedImageRid = FavoriteManager.isFavored(this, 5, mUserId) ? R.drawable.ic_eye_cancel : R.drawable.ic_eye;
        finder.imageView(R.id.btn_follow).setImageResource(subscribedImageRid);
    }

    private void loadUserInfo() {
        CmdUserQueryFull.post(NetCmdHelper.getBasicParams(this), mUserId, new CmdUserQueryFull.OnPostDoneListener() {
            @Override
            public void onDone(final UserInfo userInfo) {
                // The fetch time is stamped on the info before it is written to UserInfoDB, so the
                // stored row records when it was last refreshed.
                userInfo.refreshTimestamp = System.currentTimeMillis();
                UserInfoDB.update(UserInfoActivity.this, userInfo);
                // View updates are posted with runOnUiThread instead of being made directly in the
                // network callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finder.setText(R.id.tv_nickname, userInfo.nickname);
                        ImageView ivAvatar = finder.find(R.id.iv_avatar);
                        BGImageLoader.DisplayOptions options = new BGImageLoader.DisplayOptions();
                        options.imageResOnLoading = R.drawable.avatar_default;
                        options.imageResOnFail = R.drawable.avatar_default;
                        BGImageLoader.displayImage(userInfo.avatarLink, ivAvatar, options);
                        Log.i(TAG, String.format("user.avatarLink: %s", userInfo.avatarLink));

                        finder.setText(R.id.tv_comment_count, Integer.toString(userInfo.commentCount));
                        finder.setText(R.id.tv_follower_count, Integer.toString(userInfo.fanCount));
                        finder.setText(R.id.tv_following_count, Integer.toString(userInfo.followedCount));
                    }
                });
            }

            @Override
            public void onFailed(final int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(NetworkManager.getErrorMessage(UserInfoActivity.this, errorCode));
                        // A failed fetch closes the screen rather than leaving an empty profile on
                        // display.
                        finish();
                    }
                });

            }
        });
    }

    /**
     * 用户自定义标题发生变化，需要更新TabLayout的标题
     */
    @Override
    public void onTabCaptionChanged(int position, String caption) {
        // position must be a valid tab index, here 0 for album or 1 for comments, since getTabAt
        // returns null otherwise.
        mTabLayout.getTabAt(position).setText(caption);
    }

}
