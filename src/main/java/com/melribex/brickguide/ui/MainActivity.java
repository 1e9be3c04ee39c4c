/*
 * Hosts the three-tab home screen, keeping a tab bar and a view pager in step, and on creation
 * starts data refreshes when online, applies stored URL overrides, checks for updates and shows
 * the privacy hint if it is still unaccepted. Unread state flows in a loop: each onResume queries
 * messages, a successful query sends a package-only broadcast, and the registered receiver
 * recounts unread feedback and messages to show or hide a tab dot. checkVersion stores any update
 * info in mUpdateInfo, and a later grant of the storage permission request reads it to open the
 * download dialog. Back presses are routed to an exit confirmation instead of closing the screen.
 */
package com.melribex.brickguide.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.flyco.tablayout.utils.UnreadMsgUtils;
import com.flyco.tablayout.widget.MsgView;
import com.jaeger.library.StatusBarUtil;
import com.melribex.brickguide.R;
import com.melribex.brickguide.app.LGApplication;
import com.melribex.brickguide.app.RequestCodes;
import com.melribex.brickguide.db.FeedbackDB;
import com.melribex.brickguide.db.MessageDB;
import com.melribex.brickguide.entity.SystemInfo;
import com.melribex.brickguide.entity.UpdateInfo;
import com.melribex.brickguide.manager.AdManager;
import com.melribex.brickguide.manager.MessageManager;
import com.melribex.brickguide.manager.UpgradeManager;
import com.melribex.brickguide.network.DataRefresher;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.OnSimplePostDoneListener;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.storage.InternalData;
import com.melribex.brickguide.ui.base.BaseActivity;
import com.melribex.brickguide.ui.base.DialogFragment;
import com.melribex.brickguide.ui.base.TabEntity;
import com.melribex.brickguide.ui.base.TabsAdapter;
import com.melribex.brickguide.ui.base.ViewPagerFixed;
import com.melribex.brickguide.ui.brickset.BrickSetListFragment;
import com.melribex.brickguide.ui.model.ModelCategoryFragment;
import com.melribex.brickguide.ui.user.UserPrivacyHintDialogFragment;
import com.melribex.brickguide.util.AppUtils;
import com.melribex.brickguide.util.NetUtils;
import com.melribex.brickguide.util.ToastUtils;
import com.melribex.brickguide.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends BaseActivity {

    public static final String LAST_RUN_DATE = "last_run_date";

    private static final String TAG = "MainActivity";
    /**
     * Filled by initTabLayout before tabs.setTabData reads it. Its order must match the pages
     * added to the adapter, since tab positions and page positions are used interchangeably.
     */
    private final ArrayList<CustomTabEntity> mTabEntities = new ArrayList<>();
    private ViewPagerFixed pager;
    private TabsAdapter adapter;
    private CommonTabLayout tabs;
    private UserStateChangedReceiver mUserStateChangedReceiver;

    private int mShareId;
    /**
     * Set when a newer version is reported, and read after a permission grant to show the download
     * dialog. It stays null when no update was found.
     */
    private UpdateInfo mUpdateInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        StatusBarUtil.setTransparent(this);
        StatusBarUtil.setLightMode(this);

        // Must run before setTabData, which takes the list as it stands at that moment.
        initTabLayout();

        pager = (ViewPagerFixed) findViewById(R.id.pager);
        tabs = (CommonTabLayout) findViewById(R.id.tabs);
        tabs.setTabData(mTabEntities);

        adapter = new TabsAdapter(this, getSupportFragmentManager());
        adapter.addTab(getString(R.string.tab_models), ModelCategoryFragment.class, null);
        adapter.addTab(getString(R.string.tab_brickset), BrickSetListFragment.class, null);
        adapter.addTab(getString(R.string.tab_about), AboutFragment.class, null);

        pager.setAdapter(adapter);
        // With three pages, a limit of 3 keeps every page's fragment alive, so switching tabs does
        // not rebuild them.
        pager.setOffscreenPageLimit(3);
        // This listener and the page change listener below mirror each other, so tapping a tab and
        // swiping a page keep both widgets on the same position. Passing false to setCurrentItem
        // jumps to the page without animation.
        tabs.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                pager.setCurrentItem(position, false);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                tabs.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Without a connection only a toast shows, and none of the refreshes below are started.
        if (!NetUtils.isNetworkConnected(this)) {
            ToastUtils.show(this, R.string.error_no_network);
        } else {

            DataRefresher.getInstance().refreshModels(this);
            DataRefresher.getInstance().refreshBanner(this);
            DataRefresher.getInstance().refreshProducts(this);
            NetworkManager.refresh(this);
        }

        initUrl();

        // Version checking here
        checkVersion();

        // checking permission
        checkPermission();

        // privacy agreements
        showAgreementDialog();

        // baidu statistics
        startBaiduStat();

        // ad sdk
        AdManager.initAd(this);

        // User state changed receiver
        mUserStateChangedReceiver = new MainActivity.UserStateChangedReceiver();
        // From Android 13 a context-registered receiver takes an export flag, and NOT_EXPORTED
        // keeps other apps from delivering this action. Older versions have no flag parameter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                    mUserStateChangedReceiver,
                    new IntentFilter("com.melribex.brickguide.ui.payment.BROADCAST_USER_STATE_CHANGED"),
                    Context.RECEIVER_NOT_EXPORTED
            );
        } else {
            registerReceiver(mUserStateChangedReceiver, new IntentFilter("com.melribex.brickguide.ui.payment.BROADCAST_USER_STATE_CHANGED"));
        }

        // The callback is enabled from the start and consumes every back press, so the activity
        // finishes only through the exit dialog's positive button.
        getOnBackPressedDispatcher().addCallback(
                this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        showExitDialog();
                    }
                }
        );
    }

    private void initTabLayout() {
        mTabEntities.add(new TabEntity(getString(R.string.tab_models), R.drawable.ic_tab_model_selected, R.drawable.ic_tab_model_normal));
        mTabEntities.add(new TabEntity(getString(R.string.tab_brickset), R.drawable.ic_tab_product_selected, R.drawable.ic_tab_product_normal));
        mTabEntities.add(new TabEntity(getString(R.string.tab_about), R.drawable.ic_tab_user_selected, R.drawable.ic_tab_user_normal));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate. Unregistering a receiver that is not registered
        // throws, so the two calls must stay together.
        unregisterReceiver(mUserStateChangedReceiver);
        super.onDestroy();
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, Bundle data) {
        // Dialog results go only to the fragment of the currently selected page. If the adapter
        // reports none, the result is dropped.
        DialogFragment fragment = adapter.getSelected();
        if (fragment != null) {
            fragment.onDialogResult(requestCode, resultCode, data);
        }
    }

    private void checkVersion() {
        // The update dialog is shown on the UI thread, and the info is kept so a later permission
        // grant can start the download. When there is no update, only a log line is written.
        UpgradeManager.checkVersion(this, (updateInfo) -> {
            runOnUiThread(()->{
                UpgradeManager.showUpdateDialog(this, updateInfo);
                mUpdateInfo = updateInfo;
            });
        }, ()->{
            Log.i(TAG, "checkVersion: no new version detected");
        });
    }

    private void refreshMessage() {

        // A successful query triggers a broadcast that makes UserStateChangedReceiver recount
        // unread items. Failures are ignored, so the dot keeps its previous state.
        MessageManager.queryMessage(this, new OnSimplePostDoneListener() {

            @Override
            public void onDone() {

                runOnUiThread(() -> {

                    Intent intent = new Intent("com.melribex.brickguide.ui.payment.BROADCAST_USER_STATE_CHANGED");
                    // setPackage limits delivery to this app's own receivers.
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                });
            }

            @Override
            public void onFailed(int reason, String message) {
            }
        });
    }

    // need invoke this on UI thread
    private void refreshState() {

        // Both counts are read synchronously from the local databases, and either one above zero
        // is enough to show the dot.
        long numFeedbackUnread = FeedbackDB.countUnread(this);
        long numMessageUnread = MessageDB.countUnreadAll(this);

        if (numFeedbackUnread > 0 || numMessageUnread > 0) {
            showRedDot(3);
        } else {
            hideRedDot(3);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including the first one after onCreate, so unread state is
        // refreshed each time the screen returns.
        refreshMessage();
    }

    /**
     * The positive button clears the application's inited flag before finishing. The cancel button
     * has an empty handler and only dismisses the dialog.
     */
    public void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.mb_title_sure_to_exit));
        builder.setPositiveButton(getString(R.string.mb_btn_sure), (dialog, which) -> {
            LGApplication app = (LGApplication) getApplication();
            app.setInited(false);
            finish();
        });

        builder.setNegativeButton(getString(R.string.mb_btn_cancel), (dialog, which) -> {
        });
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK return here and never reach the base class, so it only
        // handles successful results.
        if (resultCode != RESULT_OK) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Overrides URL bases only while the generator's debug mode is 0, and only for non-empty
     * fields, so a missing stored value keeps the current base. loadSystemInfo must return a
     * non-null object because its fields are read directly.
     */
    private void initUrl() {
        // load SystemInfo from local configure and replace the same key-value-pairs value in UrlGenerate
        SystemInfo systemInfo = NetworkManager.loadSystemInfo(this);

        // only change url values when debug mode is 0
        if (UrlGenerator.getInstance().getDebugMode() == 0) {
            if (!TextUtils.isEmpty(systemInfo.baseUrl)) {
                UrlGenerator.getInstance().setUrlBase(systemInfo.baseUrl);
            }
            if (!TextUtils.isEmpty(systemInfo.downloadBaseUrl)) {
                UrlGenerator.getInstance().setUrlDownload(systemInfo.downloadBaseUrl);
            }
            if (!TextUtils.isEmpty(systemInfo.imageBaseUrl)) {
                UrlGenerator.getInstance().setUrlCloudServerBase(systemInfo.imageBaseUrl);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(TAG, String.format("onRequestPermissionsResult:requestCode: %d, permissions: %s", requestCode, Arrays.toString(permissions)));

        // One denied permission ends the handling. An empty results array passes the loop, so the
        // data path setup below still runs.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        InternalData.initDataPath(this);

        switch (requestCode) {
            // The download needs the update info saved by checkVersion. Without it, the grant only
            // initialises the data path.
            case RequestCodes.DOWNLOAD_APK:
                if (mUpdateInfo != null) {
                    // download the binary file from the server
                    UpgradeManager.showDownloadDialog(this, mUpdateInfo);
                }
                break;
        }
    }

    private boolean hasPermission() {

        List<String> permissions = new ArrayList<>();
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return permissions.size() == 0;
    }

    private void checkPermission() {
        AppUtils.isPrivacyAgreed(this);
    }

    /**
     * Shows the dot for the given tab index and, when the layout has a message view for it, sizes
     * that view to 7.5 dp converted to pixels.
     */
    private void showRedDot(int index) {
        tabs.showDot(index);
        MsgView msgView = tabs.getMsgView(index);
        if (msgView != null) {
            UnreadMsgUtils.setSize(msgView, UiUtils.dp2px(this, 7.5f));
        }
    }

    private void hideRedDot(int index) {
        tabs.hideMsg(index);
    }

    private void showAgreementDialog() {
        // The hint dialog is shown on every launch until the privacy terms are agreed.
        if (!AppUtils.isPrivacyAgreed(this)) {
            // show privacy hint dialog
            UserPrivacyHintDialogFragment dialogFragment = new UserPrivacyHintDialogFragment();
            dialogFragment.show(getSupportFragmentManager(), "");
        }
    }

    /**
     * An inner class so it can call refreshState. It is registered without a handler, so onReceive
     * runs on the main thread, as refreshState requires.
     */
    public class UserStateChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshState();
        }
    }

    void startBaiduStat() {
    }
}
