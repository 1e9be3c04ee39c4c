package com.melribex.brickguide.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.google.android.material.navigation.NavigationView;
import com.melribex.brickguide.AppRun;
import com.melribex.brickguide.R;
import com.melribex.brickguide.ui.album.AlbumListFragment;
import com.melribex.brickguide.ui.album.MyAlbumActivity;
import com.melribex.brickguide.ui.brickset.BrickSetListFragment;
import com.melribex.brickguide.ui.feedback.FeedbackActivity;
import com.melribex.brickguide.ui.message.ConversationActivity;
import com.melribex.brickguide.ui.model.ModelListFragment;
import com.melribex.brickguide.ui.user.UserDownloadActivity;
import com.melribex.brickguide.ui.user.UserFavoriteActivity;
import com.melribex.brickguide.ui.user.UserLoginActivity;
import com.melribex.brickguide.ui.user.UserProfileActivity;
import com.melribex.brickguide.ui.user.UserRegisterActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older home screen: its three tabs, the drawer, the options menu, the feedback poll, Back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")  // the drawer's whole menu on the screen
public class HomeTest {
    private StubServer mServer;
    private MainActivity mMain;

    @After
    public void tearDown() {
        if (mServer != null) mServer.stop();
    }

    /** Starts the app, then the home screen from its manifest entry. */
    private HomeActivity home() throws Exception {
        if (mMain == null) mMain = AppRun.start();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(mMain, HomeActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** Opens the drawer; the texts its header and menu show, joined by "|". */
    private static String drawer(HomeActivity home) {
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        return AppRun.shown(home.findViewById(R.id.nav_view));
    }

    /** The simple name of the screen the home screen started last (with its request code), forgetting the rest. */
    private static String opened(HomeActivity home) {
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).clearNextStartedActivities();
        return started == null ? null : started.intent.getComponent().getShortClassName().replaceAll(".*\\.", "")
                + (started.requestCode >= 0 ? "/" + started.requestCode : "");
    }

    /** Taps the text in the opened drawer; the screen it opens. */
    private static String tapDrawer(HomeActivity home, String text) {
        drawer(home);
        assertTrue(text, AppRun.tap(home.findViewById(R.id.nav_view), text));
        return opened(home);
    }

    /** The options menu item showing the title, or null. */
    private static MenuItem option(HomeActivity home, String title) {
        home.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        return null;
    }

    /** The texts a tab's list shows, joined by "|". */
    private static String rows(HomeActivity home, Class<? extends androidx.fragment.app.Fragment> cls, int list) {
        return AppRun.shown(AppRun.fragment(home.getSupportFragmentManager(), cls).getView().findViewById(list));
    }

    @Test
    public void tabsListTheStandInAndTheFabShowsOnAlbumsOnly() throws Exception {
        mServer = AppRun.startServer();
        mMain = AppRun.start();
        // Added on the stand-in after the app's start: the home screen's own refresh brings them.
        mServer.getStore().add("models", JSON.parseObject("{model_id: 12002, name_en_us: 'Garden Shed', level: 3,"
                + " filename: 'moc_12001_house', release_date: '2024-03-01', pieces: 6, bgm_timestamp: 1710000000}"));
        mServer.getStore().add("products", JSON.parseObject("{set_number: '70001', product_id: 1005,"
                + " name_en_us: 'Castle Gate', theme: 'creator', year: '2024', pieces: 120, timestamp: 1710000000}"));
        HomeActivity home = home();
        AppRun.waitFor(() -> rows(home, ModelListFragment.class, R.id.rv_list).contains("Garden Shed")
                && rows(home, BrickSetListFragment.class, R.id.rv_list).contains("Castle Gate")
                && rows(home, AlbumListFragment.class, R.id.list).contains("Bob's Harbour"));
        String models = rows(home, ModelListFragment.class, R.id.rv_list);
        assertTrue(models, models.startsWith("|Garden Shed|6|Lamp Tower|") && models.contains("Small Truck"));
        assertTrue(rows(home, BrickSetListFragment.class, R.id.rv_list).contains("Police Boat"));
        assertTrue(rows(home, AlbumListFragment.class, R.id.list).contains("Truck Mods"));

        View tabs = home.findViewById(R.id.tabs);
        ViewPager pager = home.findViewById(R.id.container);
        View fab = home.findViewById(R.id.fab);
        assertEquals("[Models(4), Sets(5), Albums(2)]", AppRun.texts(tabs).toString());
        assertEquals(View.GONE, fab.getVisibility());
        for (String tab : new String[]{"Albums(2)", "Sets(5)", "Albums(2)", "Models(4)"}) {
            assertTrue(AppRun.tap(tabs, tab));
            AppRun.settle();
            assertEquals(tab, pager.getAdapter().getPageTitle(pager.getCurrentItem()));
            assertEquals(tab, tab.startsWith("Albums") ? View.VISIBLE : View.GONE, fab.getVisibility());
        }
    }

    @Test
    public void drawerLoggedOutOffersLoginAndSendsTheUserThereFirst() throws Exception {
        mServer = AppRun.startServer();
        HomeActivity home = home();
        assertEquals("|Not logged in|Log in|Register|Log out|Favourites|My album|Messages|Downloads|Feedback|Share with|About|",
                drawer(home));
        assertEquals("UserLoginActivity/51", tapDrawer(home, "Log in"));
        assertEquals("UserRegisterActivity", tapDrawer(home, "Register"));
        assertEquals("UserLoginActivity/51", tapDrawer(home, "Log out"));
        for (String needsLogin : new String[]{"Favourites", "My album", "Feedback"}) {
            assertEquals(needsLogin, "UserLoginActivity/104", tapDrawer(home, needsLogin));
        }
        assertEquals("ConversationActivity", tapDrawer(home, "Messages"));
        assertEquals("UserDownloadActivity", tapDrawer(home, "Downloads"));
        assertEquals("AboutActivity", tapDrawer(home, "About"));
        assertTrue(AppRun.tap((View) home.findViewById(R.id.container).getParent(), "Albums(2)"));
        home.findViewById(R.id.fab).performClick();
        assertEquals("UserLoginActivity/104", opened(home));
    }

    @Test
    public void drawerLoggedInShowsTheUserAndOpensTheirScreens() throws Exception {
        mServer = AppRun.startServer();
        mMain = AppRun.start();
        AppRun.login(mServer, 1);
        HomeActivity home = home();
        assertEquals("|Alice|Profile|Log out|Favourites|My album|Messages|Downloads|Feedback|Share with|About|", drawer(home));
        assertEquals("UserProfileActivity/103", tapDrawer(home, "Profile"));
        assertEquals("UserFavoriteActivity", tapDrawer(home, "Favourites"));
        assertEquals("MyAlbumActivity", tapDrawer(home, "My album"));
        assertEquals("FeedbackActivity", tapDrawer(home, "Feedback"));
        home.findViewById(R.id.fab).performClick();
        assertEquals("MyAlbumActivity", opened(home));
    }

    @Test
    public void probe() throws Exception {
        mServer = AppRun.startServer();
        HomeActivity home = home();
        System.out.println("PROBE " + drawer(home));
        System.out.println("PROBE " + tapDrawer(home, "Log in"));
        System.out.println("PROBE " + tapDrawer(home, "Favourites"));
        System.out.println("PROBE " + tapDrawer(home, "Messages"));
        MenuItem fav = option(home, "Favourites");
        System.out.println("PROBE " + fav + " " + option(home, "Log in").isVisible() + option(home, "Profile").isVisible());
    }
}
