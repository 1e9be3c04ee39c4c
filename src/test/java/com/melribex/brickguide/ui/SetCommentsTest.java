/*
 * Robolectric tests drive the set page BrickSetInfoActivity, opened by set number, against a
 * StubServer that each test starts. They cover the comments tab, posting through
 * ProductCommentActivity, likes, favourites and the models tab. Each test acts on views, then
 * checks both what the screen shows and the rows in the server's store. The helpers chain
 * together: openSet builds the page, comments finds its comment fragment, rows flattens that
 * fragment's adapter into one string, and tapComment and post drive the comment flow. tearDown
 * stops whichever server the test started.
 */
package com.melribex.brickguide.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melribex.brickguide.AppRun;
import com.melribex.brickguide.R;
import com.melribex.brickguide.db.ProductDynamicDataDB;
import com.melribex.brickguide.db.ProductModelDB;
import com.melribex.brickguide.ui.brickset.BrickSetInfoActivity;
import com.melribex.brickguide.ui.brickset.ProductCommentActivity;
import com.melribex.brickguide.ui.brickset.ProductCommentListFragment;
import com.melribex.brickguide.ui.user.UserLoginActivity;
import com.melribex.brickguide.util.DeviceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older set page (BrickSetInfoActivity): its comments tab, posting a comment, like, favourite, models. */
@RunWith(RobolectricTestRunner.class)
public class SetCommentsTest {
    /**
     * Set by each test that calls AppRun.startServer; JUnit makes a new instance per test, so this
     * stays null in a test that never starts one.
     */
    private StubServer mServer;

    @After
    public void tearDown() {
        // The null check keeps tearDown from throwing when the test failed or returned before a
        // server was started.
        if (mServer != null) mServer.stop();
    }

    /** The set page as a user's comment or a push message opens it: by the set's number. */
    private static BrickSetInfoActivity openSet(Activity from, String number) throws InterruptedException {
        // The "number" extra is the set's number, such as "60001", not its product id.
        Intent intent = new Intent(from, BrickSetInfoActivity.class).putExtra("number", number);
        // setup() takes the activity through create, start and resume; callers then read views
        // only after AppRun.settle has been called.
        BrickSetInfoActivity page = Robolectric.buildActivity(BrickSetInfoActivity.class, intent).setup().get();
        AppRun.settle();
        return page;
    }

    private static ProductCommentListFragment comments(BrickSetInfoActivity page) {
        // get() throws if no ProductCommentListFragment is attached to the page, so every caller
        // needs a page that includes the comments tab.
        return (ProductCommentListFragment) page.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ProductCommentListFragment).findFirst().get();
    }

    /** The texts of the comment list's rows (the rating header first), joined by "|". */
    private static String rows(ProductCommentListFragment fragment) {
        // The R.id.list view is a wrapper around the real ListView, which is looked up inside it
        // by android.R.id.list.
        ListView list = fragment.getView().findViewById(R.id.list).findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        // Each row is inflated fresh through the adapter, so rows that would be off screen are
        // included too.
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.addAll(AppRun.texts(adapter.getView(i, null, list)));
        }
        // The bars at both ends let tests match a whole entry as "|Note 1|" without also matching
        // "Note 15".
        return "|" + String.join("|", texts) + "|";
    }

    /** Taps the list header's Comment button; the intent it starts, for a result. */
    private static ShadowActivity.IntentForResult tapComment(BrickSetInfoActivity page) {
        ProductCommentListFragment fragment = comments(page);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Position 0 is the header row holding the Comment button; a new header view is built and
        // its button clicked.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_comment).performClick();
        // Robolectric records the start instead of launching it, so the caller builds the next
        // screen from the returned intent.
        return shadowOf(page).getNextStartedActivityForResult();
    }

    /** Types a comment and a rating in the comment screen and taps Post. */
    private static void post(ProductCommentActivity screen, String text, float rating) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.et_comment)).setText(text);
        ((RatingBar) screen.findViewById(R.id.rating_bar)).setRating(rating);
        // The wait condition covers both outcomes: a refused or failed post leaves the screen open
        // with the button enabled, while a success finishes the screen.
        screen.findViewById(R.id.btn_post).performClick();
        AppRun.waitFor(() -> screen.findViewById(R.id.btn_post).isEnabled() || screen.isFinishing());
    }

    /**
     * Set 60001 starts with one comment by Bob rated 4, and logged-in user 1 posts as Alice.
     */
    @Test
    public void commentsListedAndAPostedCommentAppearsWithTheNewRating() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        AppRun.login(mServer, 1);
        BrickSetInfoActivity page = openSet(main, "60001");
        ProductCommentListFragment fragment = comments(page);
        String before = rows(fragment);
        // The header contributes "4.0", "1", " ratings" and "Comment" before Bob's row; page 4 of
        // the pager is the comments tab.
        assertTrue(before, before.startsWith("|4.0|1| ratings|Comment|Bob|") && before.endsWith("|Great set, the ladder truck is fun to build.|"));
        assertEquals("Comments (1)", ((ViewPager) page.findViewById(R.id.pager)).getAdapter().getPageTitle(4));

        ShadowActivity.IntentForResult started = tapComment(page);
        assertEquals(ProductCommentActivity.class.getName(), started.intent.getComponent().getClassName());
        // The comment screen is built by hand from the recorded intent and is titled with the
        // set's name.
        ProductCommentActivity screen = Robolectric.buildActivity(ProductCommentActivity.class, started.intent).setup().get();
        assertEquals("Fire Station", screen.getTitle().toString());
        // Rating 2 next to Bob's 4 gives an average of (4 + 2) / 2 = 3.0 over 2 ratings, as
        // checked below.
        post(screen, "Nice windows", 2);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Handing the result back through receiveResult is what lets the page react and reload its
        // list.
        shadowOf(page).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        AppRun.waitFor(() -> rows(fragment).contains("Nice windows"));
        String rows = rows(fragment);
        // Newest first: Alice's new comment must come before Bob's older one.
        assertTrue(rows, rows.startsWith("|3.0|2| ratings|Comment|Alice|") && rows.indexOf("Nice windows") < rows.indexOf("Bob"));
        assertEquals("Alice", mServer.getStore().find("product_comments", "comment", "Nice windows").getString("nickname"));

        // The set's new rating is fetched into the database: the page shows it when opened again.
        AppRun.waitFor(() -> ProductDynamicDataDB.query(main, 1001).getRateTimes() == 2);
        // 1001 is the product id of set 60001; the reopened page takes its rate bar value from the
        // stored dynamic data.
        assertEquals(3.0f, ((RatingBar) openSet(main, "60001").findViewById(R.id.rb_rate)).getRating(), 0.01f);
    }

    @Test
    public void loggedOutUserIsSentToLoginAndAnEmptyCommentIsRefused() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        BrickSetInfoActivity page = openSet(main, "60001");
        // Without a login, the Comment button starts UserLoginActivity instead of the comment
        // screen.
        assertEquals(UserLoginActivity.class.getName(), tapComment(page).intent.getComponent().getClassName());

        AppRun.login(mServer, 1);
        ProductCommentActivity screen = Robolectric.buildActivity(ProductCommentActivity.class, tapComment(page).intent).setup().get();
        // Text made only of spaces is refused with a toast, and the store keeps just its one
        // seeded comment.
        post(screen, "  ", 4);
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.error_invalid_submitted_data), ShadowToast.getTextOfLatestToast());
        assertEquals(1, mServer.getStore().rows("product_comments").size());

        // Alice's session ended on the stand-in (she logged in elsewhere): sent to login, the text kept.
        mServer.getStore().find("users", "user_id", 1).put("session_id", "s-alice-2");
        // The server no longer accepts the app's session, so the post is rejected.
        post(screen, "Nice windows", 4);
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.error_invalid_session), ShadowToast.getTextOfLatestToast());
        // The screen stays open, sends the user to login and keeps the typed text so it can be
        // posted again.
        assertEquals(UserLoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Nice windows", ((EditText) screen.findViewById(R.id.et_comment)).getText().toString());
        assertEquals(1, mServer.getStore().rows("product_comments").size());
    }

    @Test
    public void pullUpLoadsTheNextPageOfComments() throws Exception {
        mServer = AppRun.startServer();
        // Adds 25 comments for product 1002 with ids 101 to 125 and rising times, so "Note 25" is
        // the newest.
        for (int i = 1; i <= 25; i++) {
            mServer.getStore().add("product_comments", JSON.parseObject("{id: " + (100 + i) + ", product_id: 1002, user_id: 2,"
                    + " nickname: 'Bob', rating: 4, comment: 'Note " + i + "', time: " + (1700000000 + i) + "}"));
        }
        BrickSetInfoActivity page = openSet(AppRun.start(), "42001");
        ProductCommentListFragment fragment = comments(page);
        String first = rows(fragment);
        // The first page holds 20 comments, Note 25 down to Note 6 (25 − 20 + 1 = 6), and leaves
        // out Note 5.
        assertTrue(first, first.contains("|Note 25|") && first.contains("|Note 6|") && !first.contains("|Note 5|"));
        ((ViewPager) page.findViewById(R.id.pager)).setCurrentItem(4, false);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Scrolling to the last row and idling the looper puts the list at its end before the
        // pull.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        View pull = fragment.getView().findViewById(R.id.list);
        // The drag goes upward by 300 pixels, from y 400 to y 100 at x 100, and is sent to the
        // wrapper rather than to the ListView.
        for (int[] event : new int[][]{{MotionEvent.ACTION_DOWN, 400}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}}) {
            pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, event[0], 100, event[1], 0));
        }
        // The footer text counts what remains: 25 − 20 = 5 comments.
        assertTrue(String.join("|", AppRun.texts(pull)), AppRun.texts(pull).contains("5 more comments"));
        AppRun.waitFor(() -> rows(fragment).contains("|Note 1|"));
        String all = rows(fragment);
        // Splitting on "|Bob|" gives 26 pieces for 25 rows, and Note 5 comes after Note 6 because
        // the new page is appended.
        assertTrue(all, all.indexOf("|Note 6|") < all.indexOf("|Note 5|") && all.split("\\|Bob\\|").length == 26);
    }

    @Test
    public void likeCountsOnceAndShowsTheStandInCount() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        BrickSetInfoActivity page = openSet(main, "60001");
        // Set 60001 starts with 2 likes.
        assertEquals("2", ((TextView) page.findViewById(R.id.tv_like)).getText().toString());
        page.findViewById(R.id.layout_like).performClick();
        // The like area is disabled once the like is counted, which is what the condition waits
        // for.
        AppRun.waitFor(() -> !page.findViewById(R.id.layout_like).isEnabled());
        assertEquals("3", ((TextView) page.findViewById(R.id.tv_like)).getText().toString());
        assertEquals(page.getString(R.string.hint_like_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(1, mServer.getStore().rows("product_likes").size());

        // Opened again, the page keeps the like and shows the new count.
        AppRun.waitFor(() -> ProductDynamicDataDB.query(main, 1001).getLike() == 3);
        BrickSetInfoActivity again = openSet(main, "60001");
        assertFalse(again.findViewById(R.id.layout_like).isEnabled());
        // The reopened page reads the stored data, so the like area stays disabled and shows 3.
        assertEquals("3", ((TextView) again.findViewById(R.id.tv_like)).getText().toString());

        // A set the stand-in already counts this device's like for (the app's data since cleared).
        JSONObject like = new JSONObject();
        like.put("product_id", 1002);
        // The row uses this device's id, the same id the app sends when it likes a set.
        like.put("device_id", DeviceInfo.getDeviceId(main));
        mServer.getStore().add("product_likes", like);
        BrickSetInfoActivity crane = openSet(main, "42001");
        crane.findViewById(R.id.layout_like).performClick();
        AppRun.waitFor(() -> !crane.findViewById(R.id.layout_like).isEnabled());
        // The page shows the count it got back, "0", and the store still holds only one like row
        // for product 1002, so a second row was never added.
        assertEquals("0", ((TextView) crane.findViewById(R.id.tv_like)).getText().toString());
        assertEquals(1, mServer.getStore().rows("product_likes", r -> r.getIntValue("product_id") == 1002).size());
    }

    @Test
    public void favouriteAddedAndRemovedOnTheStandIn() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        AppRun.login(mServer, 1);
        BrickSetInfoActivity page = openSet(main, "60001");
        // The first tap adds the favourite at once, with a toast and the filled icon.
        page.findViewById(R.id.layout_favorite).performClick();
        assertEquals(page.getString(R.string.favorite_hint_add_favorite_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_small_favorite, shadowOf(((ImageView) page.findViewById(R.id.iv_favorite)).getDrawable()).getCreatedFromResId());
        AppRun.waitFor(() -> mServer.getStore().find("subscriptions", "item_id", 1001) != null);
        // The subscription is stored under user 1, the logged-in user, for item 1001.
        assertEquals(1, mServer.getStore().find("subscriptions", "item_id", 1001).getIntValue("user_id"));

        page.findViewById(R.id.layout_favorite).performClick();
        // Idling lets the confirmation dialog for removing the favourite be shown before its
        // button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> page.getString(R.string.favorite_hint_remove_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(mServer.getStore().rows("subscriptions").isEmpty());
        // After the removal, the icon returns to the add drawable and no subscription rows are
        // left.
        assertEquals(R.drawable.ic_small_favorite_add, shadowOf(((ImageView) page.findViewById(R.id.iv_favorite)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void modelsTabListsTheSetsModelsFromTheStandIn() throws Exception {
        mServer = AppRun.startServer();
        // Adds a second model, id 12001, for set 60001 to the server's data.
        mServer.getStore().add("product_models", JSON.parseObject("{setNumber: '60001', modelId: 12001, timestamp: 1710000000}"));
        MainActivity main = AppRun.start();
        // The app copies the models into its own database after starting, so 60001 ends up with 2
        // entries.
        AppRun.waitFor(() -> ProductModelDB.queryAll(main, "60001").size() == 2);
        BrickSetInfoActivity page = openSet(main, "60001");
        ViewPager pager = page.findViewById(R.id.pager);
        // Tab 1 is the models tab, and its title has no space before the count, unlike the other
        // tabs.
        assertEquals("Models(2)", pager.getAdapter().getPageTitle(1));
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppRun.tap(page.getWindow().getDecorView(), "Little House"));
        // Tapping the model opens a screen whose extra names the file of model 12001.
        assertEquals("moc_12001_house", shadowOf(page).getNextStartedActivity().getStringExtra("model_filename"));
    }
}
