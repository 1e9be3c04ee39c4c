/*
 * Drives the home screen under Robolectric against a StubServer: tab lists and their counts, the
 * drawer and options menu logged in and out, the feedback poll's dialog, and Back. home starts the
 * app at most once per test through the shared mMain field, then builds a fresh HomeActivity on
 * each call. drawer, tapDrawer and opened work together: they open the drawer, tap a text and
 * report which screen was started. They consume the started intents so that each check sees only
 * its own. option rebuilds the toolbar menu before searching it by title, and poll clears recorded
 * dialogs before building a new home screen, so it returns only that screen's dialog.
 */
package com.melribex.brickguide.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.melribex.brickguide.AppRun;
import com.melribex.brickguide.R;
import com.melribex.brickguide.db.FeedbackDB;
import com.melribex.brickguide.ui.album.AlbumListFragment;
import com.melribex.brickguide.ui.brickset.BrickSetListFragment;
import com.melribex.brickguide.ui.model.ModelListFragment;
import com.melribex.brickguide.ui.user.UserLoginActivity;
import com.melribex.brickguide.ui.user.UserProfileActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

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
    /**
     * Started by each test and stopped in tearDown when set.
     */
    private StubServer mServer;
    /**
     * Reused by home(). Tests that must log in before any home screen exists start the app and set
     * this field themselves.
     */
    private MainActivity mMain;

    @After
    public void tearDown() {
        // Runs after every test, so no server outlives the test that started it.
        if (mServer != null) mServer.stop();
    }

    /** Starts the app, then the home screen from its manifest entry. */
    private HomeActivity home() throws Exception {
        // The app starts only once per test; later calls reuse it, so several home screens share
        // one login state.
        if (mMain == null) mMain = AppRun.start();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(mMain, HomeActivity.class)).setup().get();
        // Idling runs the work posted during setup before the caller inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** Opens the drawer; the texts its header and menu show, joined by "|". */
    private static String drawer(HomeActivity home) {
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        // The drawer opens without animation, and the idle lays out its header and menu before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return AppRun.shown(home.findViewById(R.id.nav_view));
    }

    /** The simple name of the screen the home screen started last (with its request code), forgetting the rest. */
    private static String opened(HomeActivity home) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // All started intents are cleared after the next one is read, so a tap that starts nothing
        // yields null rather than an earlier screen.
        shadowOf(home).clearNextStartedActivities();
        // Everything up to the last dot is stripped, so .ui.user.UserLoginActivity becomes
        // UserLoginActivity. A non-negative request code is appended, as in /51, while a plain
        // startActivity, recorded with -1, adds nothing.
        return started == null ? null : started.intent.getComponent().getShortClassName().replaceAll(".*\\.", "")
                + (started.requestCode >= 0 ? "/" + started.requestCode : "");
    }

    /** Taps the text in the opened drawer; the screen it opens. */
    private static String tapDrawer(HomeActivity home, String text) {
        drawer(home);
        // tap returns false when the text is not shown, so a missing entry fails here with the
        // text as the message.
        assertTrue(text, AppRun.tap(home.findViewById(R.id.nav_view), text));
        return opened(home);
    }

    /** The options menu item showing the title, or null. */
    private static MenuItem option(HomeActivity home, String title) {
        // Invalidating and idling rebuild the menu, so its visibility reflects the current login
        // state.
        home.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares the string with the item's CharSequence title.
            if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        return null;
    }

    /** The texts a tab's list shows, joined by "|". */
    private static String rows(HomeActivity home, Class<? extends Fragment> cls, int list) {
        // The fragment is found by class in the home screen's fragment manager, and its list by
        // the id the caller passes, since the tabs use different list ids.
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
        // The three tabs load independently, so the wait covers all three at once.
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
        // Tab titles carry row counts, including the model and set added above: 4 models, 5 sets
        // and 2 albums.
        assertEquals("[Models(4), Sets(5), Albums(2)]", AppRun.texts(tabs).toString());
        assertEquals(View.GONE, fab.getVisibility());
        // The sequence goes from Albums to Sets and back, then on to Models, so the fab is checked
        // turning both on and off.
        for (String tab : new String[]{"Albums(2)", "Sets(5)", "Albums(2)", "Models(4)"}) {
            assertTrue(AppRun.tap(tabs, tab));
            AppRun.settle();
            assertEquals(tab, pager.getAdapter().getPageTitle(pager.getCurrentItem()));
            assertEquals(tab, tab.startsWith("Albums") ? View.VISIBLE : View.GONE, fab.getVisibility());
        }

        // Pulled down, the models tab asks the stand-in again.
        mServer.getStore().add("models", JSON.parseObject("{model_id: 12003, name_en_us: 'Tool Cart', level: 1,"
                + " filename: 'bg_101_truck', release_date: '2024-04-01', pieces: 5, bgm_timestamp: 1711000000}"));
        ModelListFragment modelTab = AppRun.fragment(home.getSupportFragmentManager(), ModelListFragment.class);
        SwipeRefreshLayout swipe = modelTab.getView().findViewById(R.id.swipeLayout);
        swipe.setRefreshing(true);
        // The refresh is started by hand, with the spinner set first as a pull would set it. The
        // spinner stopping shows the load has finished.
        modelTab.onRefresh();
        AppRun.waitFor(() -> rows(home, ModelListFragment.class, R.id.rv_list).startsWith("|Tool Cart|") && !swipe.isRefreshing());
        // The models tab title now counts the added Tool Cart, giving 5.
        assertEquals("Models(5)", pager.getAdapter().getPageTitle(0));
    }

    @Test
    public void drawerLoggedOutOffersLoginAndSendsTheUserThereFirst() throws Exception {
        mServer = AppRun.startServer();
        HomeActivity home = home();
        // Logged out, the header offers both Log in and Register, yet Log out is still listed.
        assertEquals("|Not logged in|Log in|Register|Log out|Favourites|My album|Messages|Downloads|Feedback|Share with|About|",
                drawer(home));
        // Log in and Log out both open the login screen for a result with code 51, while Register
        // starts without a request code.
        assertEquals("UserLoginActivity/51", tapDrawer(home, "Log in"));
        assertEquals("UserRegisterActivity", tapDrawer(home, "Register"));
        assertEquals("UserLoginActivity/51", tapDrawer(home, "Log out"));
        // Each of these needs a login, so each opens the login screen with request code 104
        // instead.
        for (String needsLogin : new String[]{"Favourites", "My album", "Feedback"}) {
            assertEquals(needsLogin, "UserLoginActivity/104", tapDrawer(home, needsLogin));
        }
        assertEquals("ConversationActivity", tapDrawer(home, "Messages"));
        assertEquals("UserDownloadActivity", tapDrawer(home, "Downloads"));
        assertEquals("AboutActivity", tapDrawer(home, "About"));
        // The tab strip is found through the pager's parent; the albums tab is the one that shows
        // the fab.
        assertTrue(AppRun.tap((View) home.findViewById(R.id.container).getParent(), "Albums(2)"));
        home.findViewById(R.id.fab).performClick();
        // Logged out, the fab leads to the same login request as the screens that need a login.
        assertEquals("UserLoginActivity/104", opened(home));
    }

    @Test
    public void drawerLoggedInShowsTheUserAndOpensTheirScreens() throws Exception {
        mServer = AppRun.startServer();
        mMain = AppRun.start();
        AppRun.login(mServer, 1);
        HomeActivity home = home();
        // Logged in, the header shows the user's name and Profile in place of Log in and Register.
        assertEquals("|Alice|Profile|Log out|Favourites|My album|Messages|Downloads|Feedback|Share with|About|", drawer(home));
        assertEquals("UserProfileActivity/103", tapDrawer(home, "Profile"));
        assertEquals("UserFavoriteActivity", tapDrawer(home, "Favourites"));
        assertEquals("MyAlbumActivity", tapDrawer(home, "My album"));
        assertEquals("FeedbackActivity", tapDrawer(home, "Feedback"));
        home.findViewById(R.id.fab).performClick();
        // Logged in, the fab opens the user's album directly.
        assertEquals("MyAlbumActivity", opened(home));

        // Logged out on the profile screen (which gives no result): the drawer shows it once opened again.
        HomeActivity again = home();
        Menu menu = ((Toolbar) again.findViewById(R.id.toolbar)).getMenu();
        // The profile is opened from the options menu, and its started intent builds the real
        // profile screen.
        assertTrue(menu.performIdentifierAction(option(again, "Profile").getItemId(), 0));
        Intent intent = shadowOf(again).getNextStartedActivity();
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
        profile.findViewById(R.id.btn_logout).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(profile.isFinishing());
        // The profile's result is handed back to the home screen manually, with whatever code the
        // profile set.
        shadowOf(again).receiveResult(intent, shadowOf(profile).getResultCode(), null);
        AppRun.find(again.findViewById(R.id.toolbar), ImageButton.class).performClick();  // the drawer toggle
        // The header updates only after the drawer opens again, with no new login state reported
        // through a result.
        assertEquals("Not logged in", ((TextView) again.findViewById(R.id.tv_nickname)).getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.btn_login).getVisibility());
    }

    @Test
    public void loginFromTheDrawerRefreshesHeaderAndOptions() throws Exception {
        mServer = AppRun.startServer();
        HomeActivity home = home();
        // Logged out, the menu shows Log in and Register and hides Profile.
        assertTrue(option(home, "Log in").isVisible() && option(home, "Register").isVisible());
        assertFalse(option(home, "Profile").isVisible());
        // Unlike the drawer's, the options menu's favourites need no login.
        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        // performIdentifierAction returns true when the item was handled.
        assertTrue(menu.performIdentifierAction(option(home, "Favourites").getItemId(), 0));
        assertEquals("UserFavoriteActivity", opened(home));

        drawer(home);
        assertTrue(AppRun.tap(home.findViewById(R.id.nav_view), "Log in"));
        Intent intent = shadowOf(home).getNextStartedActivity();
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.et_email)).setText("alice@example.com");
        ((EditText) login.findViewById(R.id.et_password)).setText("secret1");
        login.findViewById(R.id.btn_user_login).performClick();
        // The login screen finishes only after the server accepts the credentials.
        AppRun.waitFor(login::isFinishing);
        // Delivering the login's result is what makes the home screen refresh its header and menu.
        shadowOf(home).receiveResult(intent, shadowOf(login).getResultCode(), null);
        assertTrue(drawer(home).startsWith("|Alice|Profile|Log out|"));
        assertFalse(option(home, "Log in").isVisible() || option(home, "Register").isVisible());
        assertTrue(option(home, "Profile").isVisible());
    }

    /** The feedback poll's dialog showing once the poll of a new home screen is answered, or null. */
    private AlertDialog poll() throws Exception {
        // Clearing recorded dialogs stops a dialog from an earlier home screen being taken for
        // this one's.
        ShadowDialog.reset();
        home();
        AppRun.settle();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        // A dialog that was already dismissed counts as none.
        return notice != null && notice.isShowing() ? notice : null;
    }

    @Test
    public void feedbackPollTellsOfNewRepliesOnceAndNotOnARefusedSession() throws Exception {
        mServer = AppRun.startServer();
        mMain = AppRun.start();
        AppRun.login(mServer, 1);
        // Rows 1 and 2 belong to user 1, a message and a role-2 reply; row 3 belongs to user 2 and
        // must not reach user 1's store.
        mServer.getStore().add("feedback", JSON.parseObject("{id: 1, user_id: 1, role: 1, content: 'Where is the crane?', timestamp: 1700000000}"));
        mServer.getStore().add("feedback", JSON.parseObject("{id: 2, user_id: 1, role: 2, content: 'In set 42001', timestamp: 1700000060}"));
        mServer.getStore().add("feedback", JSON.parseObject("{id: 3, user_id: 2, role: 2, content: 'Thanks Bob', timestamp: 1700000090}"));
        AlertDialog notice = poll();
        assertTrue(AppRun.texts(notice.getWindow().getDecorView()).contains(mMain.getString(R.string.feedback_hint_new_message_received)));
        // The notice is dismissed, yet user 1's two rows are stored anyway.
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, FeedbackDB.queryAll(mMain).size());
        // A second home screen finds nothing newer than the stored rows, so no notice shows.
        assertNull(poll());  // nothing newer than what the app stored

        mServer.getStore().add("feedback", JSON.parseObject("{id: 4, user_id: 1, role: 2, content: 'Fixed', timestamp: 1700000120}"));
        // With the stored session id changed, the poll is refused, so no notice shows and the new
        // reply is not stored.
        mServer.getStore().find("users", "user_id", 1).put("session_id", "s-alice-2");
        assertNull(poll());
        assertEquals(2, FeedbackDB.queryAll(mMain).size());
    }

    @Test
    public void backClosesTheDrawerThenAsksBeforeClosing() throws Exception {
        mServer = AppRun.startServer();
        HomeActivity home = home();
        drawer(home);
        ShadowDialog.reset();
        home.onBackPressed();
        for (int i = 0; i < 10; i++) {  // the drawer slides shut as it is drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Each 100 ms step draws the decor view onto a 320 by 800 bitmap so that the drawer's
            // slide advances.
            home.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 800, Bitmap.Config.ARGB_8888)));
        }
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerVisible(Gravity.START));
        // The first Back only closes the drawer and raises no exit question.
        assertNull(ShadowDialog.getLatestDialog());
        drawer.closeDrawer(Gravity.START, false);  // the slide's end, which the host does not report

        home.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppRun.texts(ask.getWindow().getDecorView()).contains("Exit the app?"));
        // The negative answer dismisses the question and leaves the screen running.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing() || home.isFinishing());
        home.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }
}
