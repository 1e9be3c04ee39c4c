/*
 * Drives the app under Robolectric against a local stub server to check sharing, the ad banner on
 * set and model pages, and access logging. Each test starts the server through AppRun and launches
 * MainActivity. It then builds each next activity from the intent the previous one recorded,
 * because Robolectric only records started activities and does not run them. The helpers pick,
 * click, openSet and openModel walk the UI as a user's taps would, and banner reduces a page's
 * banner container to one short string for asserts. tearDown restores the locale and stops the
 * server that tests change or start.
 */
package com.melribex.brickguide.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melribex.brickguide.AppRun;
import com.melribex.brickguide.R;
import com.melribex.brickguide.entity.Album;
import com.melribex.brickguide.entity.LGUser;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.ui.album.AlbumImageViewActivity;
import com.melribex.brickguide.ui.album.AlbumViewActivity;
import com.melribex.brickguide.ui.brickset.BrickSetInfoActivity;
import com.melribex.brickguide.ui.brickset.BrickSetListFragment;
import com.melribex.brickguide.ui.brickset.ProductInfoActivity;
import com.melribex.brickguide.ui.model.ModelCategoryFragment;
import com.melribex.brickguide.ui.model.ModelInfoActivity;
import com.melribex.brickguide.ui.model.ModelSearchActivity;
import com.melribex.brickguide.ui.user.UserLoginActivity;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.umeng.socialize.ShareAction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import stubserver.StubServer;

import static com.melribex.brickguide.AppRun.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Share through the Umeng stand-in, the ad banner and its removal, the access statistics. */
@RunWith(RobolectricTestRunner.class)
public class ShareAdsStatsTest {
    /**
     * Captured at construction so tearDown can undo the Locale.setDefault calls tests make; the
     * default is JVM-wide and would otherwise carry into later tests.
     */
    private final Locale mLocale = Locale.getDefault();
    /**
     * Null until a test starts the server; tearDown checks for that, so a test that fails before
     * starting it still tears down.
     */
    private StubServer mServer;

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
        if (mServer != null) mServer.stop();
    }

    /** Picks the target at the position in the share dialog (1 WeChat, 2 Moments, 3 QQ, 4 QZone). */
    private static void pick(int position) {
        // Idling first lets the dialog that the menu click posted actually show before
        // ShadowDialog is queried; the idle after the click runs whatever the item handler posted,
        // such as a permission request.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) AppRun.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
        // The position is passed as both position and id, so the listener gets the same number
        // whichever one it reads.
        grid.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view showing the text under a view (or its nearest clickable parent). */
    private static boolean click(View view, String text) {
        // contentEquals compares against the CharSequence, so styled or builder text still matches
        // a plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            while (!view.isClickable()) view = (View) view.getParent();
            return view.performClick();
        }
        // Depth-first over children in layout order, so the first matching view gets the click and
        // the search stops there.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** A tap on the set in the Bricksets tab: the set's page. */
    private static ProductInfoActivity openSet(MainActivity main, String name) throws Exception {
        View list = fragment(main.getSupportFragmentManager(), BrickSetListFragment.class).getView().findViewById(R.id.rv_list);
        // The set list loads from the server in the background; waiting until AppRun.shown lists
        // the name keeps the click from searching an empty list.
        AppRun.waitFor(() -> AppRun.shown(list).contains(name));
        assertTrue(click(list, name));
        // The click only records the intent in the shadow; building ProductInfoActivity from that
        // intent is what runs the set page.
        return Robolectric.buildActivity(ProductInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Searches the models for the text and opens the first result, the model of the name: the model page. */
    private static ModelInfoActivity openModel(MainActivity main, String text, String name) throws Exception {
        fragment(main.getSupportFragmentManager(), ModelCategoryFragment.class).getView().findViewById(R.id.iv_search).performClick();
        ModelSearchActivity search = Robolectric.buildActivity(ModelSearchActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) search.findViewById(R.id.edit_search)).setText(text);
        search.findViewById(R.id.btn_search).performClick();
        RecyclerView results = search.findViewById(R.id.rv_list);
        AppRun.waitFor(() -> AppRun.shown(results).contains(name));
        // Taps row 0, so the name waited for is expected to be the first result for the query.
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        return Robolectric.buildActivity(ModelInfoActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
    }

    /**
     * Yields, for example, "shown:1 banner" for a visible container holding one UnifiedBannerView,
     * or "hidden:0" for a hidden, empty one.
     */
    private static String banner(Activity page) {
        FrameLayout container = page.findViewById(R.id.layout_banner);
        return (container.getVisibility() == View.VISIBLE ? "shown" : "hidden") + ":" + container.getChildCount()
                + (container.getChildCount() > 0 && container.getChildAt(0) instanceof UnifiedBannerView ? " banner" : "");
    }

    @Test
    public void setShareGoesToThePickedPlatformOnceStorageIsAllowed() throws Exception {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);  // share is offered in Chinese only
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        BrickSetInfoActivity page = Robolectric.buildActivity(BrickSetInfoActivity.class,
                new Intent(main, BrickSetInfoActivity.class).putExtra("number", "60001")).setup().get();
        // Kept for an identity check: assertSame below proves lastShared was not replaced while
        // the permission was pending.
        String before = ShareAction.lastShared();
        assertTrue(shadowOf(page).clickMenuItem(R.id.action_share_with));
        pick(3);  // QZone
        // Picking a target first asks for storage with request code 301 instead of sharing right
        // away.
        assertEquals(301, shadowOf(page).getLastRequestedPermission().requestCode);
        assertSame(before, ShareAction.lastShared());  // nothing shared before the user allows storage

        // Granting in the shadow application as well as calling the callback mirrors the system,
        // so a later permission check also sees the grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.onRequestPermissionsResult(301, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The recorded summary lists the platform, the web link, a title, a description and a
        // thumbnail URL built from set number 60001.
        assertEquals("QZONE UMWeb(" + page.getString(R.string.share_apk_link) + ", 1001 消防局, Set 1001 消防局, UMImage("
                + UrlGenerator.downloadProductImage("60001") + "))", ShareAction.lastShared());
        // The failure toast is posted through the main looper, so it exists only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Share failed: QZONE is not installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void albumImageShareSendsTheShownImageToMoments() throws Exception {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        // The stored album row holds a ${base} placeholder for the server address; it is replaced
        // so image URLs point at this run's port.
        String row = mServer.getStore().find("albums", "id", 201).toJSONString().replace("${base}", mServer.getBase());
        AlbumViewActivity album = Robolectric.buildActivity(AlbumViewActivity.class, new Intent(main, AlbumViewActivity.class)
                .putExtra("album", JSON.parseObject(row, Album.class))).setup().get();
        RecyclerView grid = album.findViewById(R.id.rv_images);
        // The grid has to be filled and then laid out by AppRun.shown, or
        // findViewHolderForAdapterPosition finds no holder.
        AppRun.waitFor(() -> grid.getAdapter().getItemCount() > 0);
        AppRun.shown(grid);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The album opens the viewer for a result, so the intent is read with
        // getNextStartedActivityForResult.
        AlbumImageViewActivity viewer = Robolectric.buildActivity(AlbumImageViewActivity.class,
                shadowOf(album).getNextStartedActivityForResult().intent).setup().get();
        viewer.findViewById(R.id.btn_share).performClick();
        pick(1);  // WeChat Moments
        String image = mServer.getBase() + "uploads/album/201/501.jpg";
        // Expects the full image, and as its thumbnail the same URL with _s180 appended.
        assertEquals("WEIXIN_CIRCLE UMImage(" + image + ", UMImage(" + image + "_s180))", ShareAction.lastShared());
    }

    @Test
    public void setAndModelPagesPlaceTheBanner() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        // With no user logged in, both page types show exactly one banner view.
        assertEquals("shown:1 banner", banner(openSet(main, "Fire Station(1001)")));
        assertEquals("shown:1 banner", banner(openModel(main, "truck", "Small Truck")));
    }

    @Test
    public void adsRemovedUserGetsNoBanner() throws Exception {
        mServer = AppRun.startServer();
        // User 2 is marked in the store before the app starts, so the login response carries
        // ad_removed.
        mServer.getStore().find("users", "user_id", 2).put("ad_removed", 1);
        MainActivity main = AppRun.start();
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class,
                new Intent(main, UserLoginActivity.class)).setup().get();
        ((EditText) login.findViewById(R.id.et_email)).setText("bob@example.com");
        ((EditText) login.findViewById(R.id.et_password)).setText("secret2");
        login.findViewById(R.id.btn_user_login).performClick();
        // Login completes in the background; waiting for the saved user info to carry the seeded
        // nickname ensures the pages opened next see the logged-in user.
        AppRun.waitFor(() -> "Bob".equals(LGUser.loadUserInfo(main).getNickname()));
        assertEquals("hidden:0", banner(openSet(main, "Fire Station(1001)")));
        assertEquals("hidden:0", banner(openModel(main, "truck", "Small Truck")));
    }

    @Test
    public void searchAndModelPageLeaveAccessLogs() throws Exception {
        mServer = AppRun.startServer();
        openModel(AppRun.start(), "truck", "Small Truck");
        // Logs are sent asynchronously; exactly two rows are expected, one for the search and one
        // for the model page.
        AppRun.waitFor(() -> mServer.getStore().rows("access_logs").size() == 2);
        StringBuilder logs = new StringBuilder();
        for (JSONObject r : mServer.getStore().rows("access_logs")) {
            logs.append(String.join(",", r.getString("item_type"), r.getString("item_id"), r.getString("item_value"),
                    r.getString("app_ver_name"), r.getString("app_ver_code"))).append("|");
        }
        // Each row reads item_type, item_id, item_value, version name, version code: first 101
        // with value truck for the search, then 1 with id 101 and an empty value for the model.
        assertEquals("101,0,truck,6.0,64|1,101,,6.0,64|", logs.toString());
    }
}
