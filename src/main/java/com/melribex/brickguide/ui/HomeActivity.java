/*
 * Runs the app's home screen: three list tabs in a swipeable pager, a navigation drawer whose
 * header follows the login state, an options menu built in code, and start-up network work. Login
 * state is never cached; each check reloads the user through LGUser.loadUserInfo and treats a
 * non-null user with an id other than -1 as logged in. Sharing moves from the share dialog's
 * result into mShareId and then to shareAppTo, which may first request permissions and be
 * re-entered from onRequestPermissionsResult. refreshFeedback posts the newest stored feedback
 * timestamp, saves returned entries to FeedbackDB, and triggers notifyFeedback when it saves at
 * least one.
 */
package com.melribex.brickguide.ui;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.util.TextUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.melribex.brickguide.R;
import com.melribex.brickguide.app.LGApplication;
import com.melribex.brickguide.app.RequestCodes;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.manager.MessageManager;
import com.melribex.brickguide.manager.UpgradeManager;
import com.melribex.brickguide.db.FeedbackDB;
import com.melribex.brickguide.entity.Feedback;
import com.melribex.brickguide.entity.LGUser;
import com.melribex.brickguide.entity.LString;
import com.melribex.brickguide.entity.UpdateInfo;
import com.melribex.brickguide.share.ShareHelper;
import com.melribex.brickguide.util.NetUtils;
import com.melribex.brickguide.util.ToastUtils;
import com.melribex.brickguide.network.DataRefresher;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.ResponseList;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.ui.album.AlbumListFragment;
import com.melribex.brickguide.ui.album.MyAlbumActivity;
import com.melribex.brickguide.ui.base.BaseActivity;
import com.melribex.brickguide.ui.base.DialogFragment;
import com.melribex.brickguide.ui.base.TabsAdapter;
import com.melribex.brickguide.ui.base.ViewFinder;
import com.melribex.brickguide.ui.brickset.BrickSetListFragment;
import com.melribex.brickguide.ui.feedback.FeedbackActivity;
import com.melribex.brickguide.ui.message.ConversationActivity;
import com.melribex.brickguide.ui.model.ModelListFragment;
import com.melribex.brickguide.ui.share.ShareToDialog;
import com.melribex.brickguide.ui.user.UserDownloadActivity;
import com.melribex.brickguide.ui.user.UserFavoriteActivity;
import com.melribex.brickguide.ui.user.UserLoginActivity;
import com.melribex.brickguide.ui.user.UserProfileActivity;
import com.melribex.brickguide.ui.user.UserRegisterActivity;
import com.umeng.socialize.UMShareAPI;

public class HomeActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, TabsAdapter.TabCaptionChangeListener {
    /**
     * Item ids for the options menu built in onCreateOptionsMenu; onPrepareOptionsMenu looks items
     * up by these ids, and MENU_PROFILE also serves as the request code when the profile screen is
     * opened for a result.
     */
    private static final int MENU_REGISTER = 100;
    private static final int MENU_LOGIN = 101;
    private static final int MENU_LOGOUT = 102;
    private static final int MENU_PROFILE = 103;
    private static final int MENU_ABOUT = 104;
    private static final int MENU_MESSAGE = 105;
    private static final int MENU_SHARE = 106;
    private static final int MENU_LOGIN_OR_PROFILE = 107;
    private static final int MENU_FAVORITE = 108;

    public static final String TAG = "HomeActivity";

    private FloatingActionButton mFab;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private TabsAdapter mTabsPagerAdapter;
    private DrawerLayout mDrawer;
    private ViewFinder mNavFinder;
    /**
     * Share target picked in ShareToDialog. It is kept in a field so that shareAppTo can still
     * read it after a permission request interrupts the flow and onRequestPermissionsResult calls
     * shareAppTo again.
     */
    private int mShareId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Subclassing the toggle lets the drawer header be refreshed as the drawer starts to move,
        // not only in onCreate.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close){
            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                // Acts only when the drawer is settling and not yet fully open, so the header is
                // reloaded as it opens. Login changes made in other screens then appear without
                // any extra callback.
                if (newState == DrawerLayout.STATE_SETTLING && !mDrawer.isDrawerOpen(Gravity.LEFT)){
                    updateNavDrawerHeader();
                }
            }
        };
        mDrawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The drawer header is the first header view of the NavigationView. mNavFinder wraps it so
        // the login, register, profile and logout buttons, nickname and avatar can be reached by
        // id here and in updateNavDrawerHeader.
        View header = navigationView.getHeaderView(0);
        mNavFinder = new ViewFinder(header);
        mNavFinder.onClick(R.id.btn_login, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, UserLoginActivity.class);
                // Started for a result so that onActivityResult can refresh the menu and drawer
                // header after a successful login.
                startActivityForResult(intent, RequestCodes.USER_LOGIN);
                mDrawer.closeDrawer(Gravity.START);
            }
        });
        mNavFinder.onClick(R.id.btn_register, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, UserRegisterActivity.class);
                startActivity(intent);
                mDrawer.closeDrawer(Gravity.START);
            }
        });
        mNavFinder.onClick(R.id.btn_profile, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, UserProfileActivity.class);
                startActivityForResult(intent, MENU_PROFILE);
                mDrawer.closeDrawer(Gravity.START);
            }
        });
        mNavFinder.onClick(R.id.btn_logout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, UserLoginActivity.class);
                startActivityForResult(intent, RequestCodes.USER_LOGIN);
                mDrawer.closeDrawer(Gravity.START);
            }
        });

        mFab = (FloatingActionButton) findViewById(R.id.fab);
        // The floating button opens the user's own album. It goes through the same login check as
        // the drawer's album entry.
        mFab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showMyAlbum();
            }
        });

        // Tab order sets pager positions: models is 0, brick sets is 1 and album show is 2. The
        // tab listener below relies on position 2.
        mTabsPagerAdapter = new TabsAdapter(this, getSupportFragmentManager());
        mTabsPagerAdapter.addTab(getString(R.string.tab_models), ModelListFragment.class, null);
        mTabsPagerAdapter.addTab(getString(R.string.tab_brickset), BrickSetListFragment.class, null);
        mTabsPagerAdapter.addTab(getString(R.string.tab_show), AlbumListFragment.class, null);
        mTabsPagerAdapter.setCaptionChangeListener(this);

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) finder.find(R.id.container);
        mViewPager.setAdapter(mTabsPagerAdapter);
        // With three tabs, a limit of 3 keeps every page attached, so swiping between tabs does
        // not recreate their fragments.
        mViewPager.setOffscreenPageLimit(3);

        mTabLayout = (TabLayout) finder.find(R.id.tabs);
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 2 is the AlbumListFragment tab, the only tab where the album button is
                // shown. The listener fires on selection changes only.
                if (tab.getPosition() == 2){
                    mFab.show();
                } else{
                    mFab.hide();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Fills the drawer header once at start-up so it is correct before the drawer is first
        // opened.
        updateNavDrawerHeader();

        // Without a connection only a toast is shown and the model, product and network refreshes
        // are skipped. The version check, feedback and message calls below still run either way.
        if (!NetUtils.isNetworkConnected(this)){
            ToastUtils.show(this, R.string.error_no_network);
        } else{
            DataRefresher.getInstance().refreshModels(this);
            DataRefresher.getInstance().refreshProducts(this);
            NetworkManager.refresh(this);
        }

        checkVersion();

        refreshFeedback();
        refreshDynamicData();
        showLatestMessage();
    }

    private void refreshDynamicData() {
    }

    private void showLatestMessage() {
        // Starts a message query with no callback (null), so this screen does not handle its
        // result.
        MessageManager.queryMessage(this, null);
    }

    private void checkVersion() {
        // Only the new-version path has a listener here; when a newer version is reported, the
        // update dialog is shown over this activity. The third argument is passed as null.
        UpgradeManager.checkVersion(this, new UpgradeManager.OnNewVersionListener() {
            @Override
            public void onNewVersion(UpdateInfo updateInfo) {
                UpgradeManager.showUpdateDialog(HomeActivity.this, updateInfo);
            }
        }, null);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer. Only when the drawer is closed does it ask for
        // confirmation to exit.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.mb_title_sure_to_exit));
            builder.setPositiveButton(getString(R.string.mb_btn_sure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((LGApplication)getApplication()).setRunning(false);
                    finish();
                }
            });
            // The cancel button has an empty handler; the dialog's own button handling dismisses
            // it and the activity stays open.
            builder.setNegativeButton(getString(R.string.mb_btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog dlg = builder.create();
            dlg.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean logined;
        LGUser user = LGUser.loadUserInfo(this);
        // The visibilities set from this flag are only a starting point: onPrepareOptionsMenu sets
        // them again from the stored user each time the menu is prepared.
        logined = (user==null || user.getUserId()==-1);

        MenuItem menuItem = menu.add(Menu.NONE, MENU_REGISTER, 100, R.string.menu_register);
        menuItem.setVisible(!logined);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(HomeActivity.this, UserRegisterActivity.class);
                startActivity(intent);
                return true;
            }
        });

        menuItem = menu.add(Menu.NONE, MENU_LOGIN, 101, R.string.menu_login);
        menuItem.setVisible(!logined);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(HomeActivity.this, UserLoginActivity.class);
                startActivityForResult(intent, RequestCodes.USER_LOGIN);
                return true;
            }
        });

        menuItem = menu.add(Menu.NONE, MENU_PROFILE, 102, R.string.title_activity_profile);
        menuItem.setVisible(logined);
        menuItem.setIcon(R.drawable.ic_menu_profile);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent i = new Intent(HomeActivity.this, UserProfileActivity.class);
                startActivityForResult(i, MENU_PROFILE);
                return true;
            }
        });

        // Menu order values run on from 103 and increase by one for each item added. With the
        // Chinese locale, share gets 103, favorite 104, messages 105 and about 106. In any other
        // locale share is not added and favorite takes 103.
        int order = 103;
        if (LString.getCurrLang().equals(LString.ZH_CN)){
            menuItem = menu.add(Menu.NONE, MENU_SHARE, order++, R.string.action_share_with);
            menuItem.setIcon(android.R.drawable.ic_menu_share);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The language is checked again on click because the item only exists for the
                    // Chinese locale at menu creation, and the current language may differ when
                    // the item is clicked.
                    if (LString.getCurrLang().equals(LString.ZH_CN)){
                        String title = getString(R.string.share_title_app);
                        ShareToDialog.show(HomeActivity.this, RequestCodes.SHARE_TO, title);
                    }
                    return true;
                }
            });
        }

        menuItem = menu.add(Menu.NONE, MENU_FAVORITE, order++, R.string.title_favorite);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(HomeActivity.this, UserFavoriteActivity.class);
                startActivity(intent);
                return true;
            }
        });

        menuItem = menu.add(Menu.NONE, MENU_MESSAGE, order++, R.string.title_push_message);
        menuItem.setIcon(R.drawable.ic_action_chat);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Intent i = new Intent(HomeActivity.this, ConversationActivity.class);
                startActivity(i);
                return true;
            }
        });

        menuItem = menu.add(Menu.NONE, MENU_ABOUT, order++, R.string.menu_about);
        menuItem.setIcon(R.drawable.ic_action_about);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Intent i = new Intent(HomeActivity.this, AboutActivity.class);
                startActivity(i);
                return true;
            }
        });

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Any denied permission stops here with no feedback. An empty results array passes the
        // loop, and the request-code check below still runs.
        for (int result:grantResults){
            if (result != PackageManager.PERMISSION_GRANTED){
                return;
            }
        }

        // Only the share flow is resumed. shareAppTo reads the target already stored in mShareId
        // by onDialogResult.
        if (requestCode == RequestCodes.SHARE_TO){
            shareAppTo();
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The register item serves as a sign that the runtime-built menu exists. If it is missing,
        // the other lookups are skipped instead of calling setVisible on null.
        MenuItem item = menu.findItem(MENU_REGISTER);
        if (item != null) {
            LGUser user = LGUser.loadUserInfo(this);
            // Logged in (a user with an id other than -1) shows only profile, otherwise only
            // register and login. This runs every time the menu is prepared, and
            // invalidateOptionsMenu in onActivityResult forces it to run again.
            if (user != null && user.getUserId() != -1) {
                menu.findItem(MENU_REGISTER).setVisible(false);
                menu.findItem(MENU_LOGIN).setVisible(false);
                menu.findItem(MENU_PROFILE).setVisible(true);
            } else {
                menu.findItem(MENU_REGISTER).setVisible(true);
                menu.findItem(MENU_LOGIN).setVisible(true);
                menu.findItem(MENU_PROFILE).setVisible(false);
            }
        } else {
            Log.i(TAG, "menu item is null");
        }

        return true;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        switch (id){
            case R.id.nav_favorite:
                // isLoginRequired already starts the login screen when needed, so these entries
                // only open their target for a logged-in user.
                if (!isLoginRequired()){
                    startActivity(new Intent(this, UserFavoriteActivity.class));
                }
                break;
            case R.id.nav_my_album:
                showMyAlbum();
                break;
            case R.id.nav_messages:
                startActivity(new Intent(this, ConversationActivity.class));
                break;
            case R.id.nav_download:
                startActivity(new Intent(this, UserDownloadActivity.class));
                break;
            case R.id.nav_feedback:
                if (!isLoginRequired()){
                    startActivity(new Intent(this, FeedbackActivity.class));
                }
                break;
            case R.id.nav_share:
                // Sharing is offered only in the Chinese locale. In other locales the drawer
                // closes and false is returned, so the tapped item is not shown as selected.
                if (LString.getCurrLang().equals(LString.ZH_CN)){
                    ShareToDialog.show(this, RequestCodes.SHARE_TO, getString(R.string.share_title_app));
                } else {
                    mDrawer.closeDrawers();
                    return false;
                }
                break;
            case R.id.nav_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            default:
                break;
        }

        // Each handled branch ends here: the drawer closes and true marks the item as selected.
        mDrawer.closeDrawer(Gravity.START);
        return true;
    }

    private void showMyAlbum() {
        if (!isLoginRequired()){
            Intent i = new Intent(this, MyAlbumActivity.class);
            startActivity(i);
        }
    }

    /**
     * Returns true and launches the login screen for a result when no usable user is stored (null
     * or id -1). Callers treat true as "stop, the user is being sent to log in".
     */
    private boolean isLoginRequired(){
        LGUser user = LGUser.loadUserInfo(this);
        if (user == null || user.getUserId() == -1){
            Intent i = new Intent(this, UserLoginActivity.class);
            startActivityForResult(i, 104);
            return true;
        }

        return false;
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, Bundle data) {
        switch (requestCode){
            case RequestCodes.SHARE_TO:
                if (RESULT_OK == resultCode){
                    // Stores the chosen target before calling shareAppTo, because shareAppTo may
                    // stop to request permissions and run again later from
                    // onRequestPermissionsResult.
                    mShareId = ShareToDialog.getSelected(data);
                    shareAppTo();
                }
                break;
            default:
                // Any other dialog result goes to the fragment of the currently selected tab. When
                // the adapter reports no selected fragment, the result is dropped.
                DialogFragment fragment = mTabsPagerAdapter.getSelected();
                if (fragment != null){
                    fragment.onDialogResult(requestCode, resultCode, data);
                }

                break;
        }
    }

    @Override
    public void onTabCaptionChanged(int index, String caption) {
        // The index must be a valid tab position, 0 to 2 for the three tabs added in onCreate,
        // because getTabAt returns null otherwise.
        TabLayout.Tab tab = mTabLayout.getTabAt(index);
        tab.setText(caption);
    }

    private void shareAppTo() {
        // Without the share permissions this only issues a request, and sharing resumes from
        // onRequestPermissionsResult once every permission is granted. With them, the app's title,
        // description, download link and logo link come from string resources and are sent to the
        // target in mShareId.
        if (!ShareHelper.hasSharePermissions(this)){
            ShareHelper.requestSharePermissions(this);
        } else{
            String title = getString(R.string.share_title_app);
            String content = getString(R.string.share_des_app);
            String link = getString(R.string.share_apk_link);
            String imageLink = getString(R.string.share_logo_link);

            ShareHelper.shareTo(this, mShareId,
                    title, content, link, imageLink);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results refresh the menu and drawer header, so a cancelled login leaves
        // both unchanged. The superclass and the share SDK receive results only on this path too.
        if (resultCode == RESULT_OK) {
            invalidateOptionsMenu();
            updateNavDrawerHeader();
            switch (requestCode) {
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    /**
     * Two states are shown. Logged in hides login and register, shows profile, the nickname and
     * the avatar from its link, with the default avatar used while loading and on failure.
     * Otherwise the reverse buttons, a "not logged in" label and the default avatar are shown. The
     * logout button's visibility is not changed here.
     */
    private void updateNavDrawerHeader(){
        Log.i(TAG, "updateNavDrawerHeader: ");
        LGUser user = LGUser.loadUserInfo(this);
        if (user != null && user.getUserId() != -1) {
            mNavFinder.setVisibility(R.id.btn_login, View.GONE);
            mNavFinder.setVisibility(R.id.btn_register, View.GONE);
            mNavFinder.setVisibility(R.id.btn_profile, View.VISIBLE);

            mNavFinder.setText(R.id.tv_nickname, user.getNickname());
            ImageView imageView = mNavFinder.imageView(R.id.iv_avatar);
            String url = user.getAvatarLink();
            BGImageLoader.DisplayOptions options = new BGImageLoader.DisplayOptions();
            options.imageResOnFail = R.drawable.avatar_default;
            options.imageResOnLoading = R.drawable.avatar_default;
            BGImageLoader.displayImage(url, imageView, options);
        } else{
            mNavFinder.setVisibility(R.id.btn_login, View.VISIBLE);
            mNavFinder.setVisibility(R.id.btn_register, View.VISIBLE);
            mNavFinder.setVisibility(R.id.btn_profile, View.GONE);
            mNavFinder.setText(R.id.tv_nickname, getString(R.string.label_not_logged_in));
            mNavFinder.setDrawable(R.id.iv_avatar, R.drawable.avatar_default);
        }
    }

    public void refreshFeedback(){
        final LGUser user = LGUser.loadUserInfo(this);
        // Feedback is tied to a user, so without a logged-in user (null or id -1) no request is
        // sent.
        if (user == null || user.getUserId()==-1) return;

        Log.i(TAG, "refreshFeedback: ");

        // Sends the largest timestamp already stored in FeedbackDB along with the user id, session
        // id and current language.
        long time = FeedbackDB.getMaxTimestamp(this);
        Log.i(TAG, String.format("timestamp: %d", time));

        String url = UrlGenerator.feedbackUserQuery();
        RequestParams params = new RequestParams();
        params.put("timestamp", time);
        params.put("session_id", user.getSessionId());
        params.put("user_id", user.getUserId());
        params.put("lang", LString.getCurrLang());

        Log.i(TAG, "url:" + url);

        NetworkManager.client.post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i(TAG, String.format("refreshFeedback response: %s", responseString));

                // An empty body is ignored. Otherwise a null parse result and a code other than 1
                // are only logged, and a success with no data does nothing.
                if (!TextUtils.isEmpty(responseString)){
                    ResponseList<Feedback> response = JSON.parseObject(
                            responseString, new TypeReference<ResponseList<Feedback>>(){},
                            new Feature[0]);
                    if (response == null){
                        Log.i(TAG, "request failed. ");
                    } else if (response.code != 1){
                        Log.i(TAG, "request failed. " + response.message);
                    } else if (response.data != null && response.data.size() > 0){
                        boolean hasResult = false;
                        for (Feedback i : response.data) {
                            // Only entries that pass isValidRole are written to FeedbackDB; the
                            // others are logged and skipped. hasResult makes the prompt appear
                            // once per response, and only if at least one entry was saved.
                            if (i.isValidRole()){
                                FeedbackDB.update(HomeActivity.this, i);
                                hasResult = true;
                            } else {
                                Log.i(TAG, String.format("invalid role: %s", i.toString()));
                            }
                        }

                        if (hasResult){
                            notifyFeedback();
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failures are only logged, with no retry and no message to the user.
                Log.i(TAG, "request failed. " + throwable.getMessage());
                Log.i(TAG, String.format("response: %s", responseString));
            }
        });
    }

    private void notifyFeedback() {
        final LGUser user = LGUser.loadUserInfo(this);
        // Runs from the network callback, so the user is loaded again here. If no user is logged
        // in by then, no dialog is shown.
        if (user == null || user.getUserId()==-1) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_activity_feedback);
        builder.setMessage(R.string.feedback_hint_new_message_received);
        // "Yes" opens the feedback screen. "No" has an empty handler and just closes the dialog,
        // and the saved entries remain in FeedbackDB.
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(HomeActivity.this, FeedbackActivity.class);
                startActivity(i);
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }
}
