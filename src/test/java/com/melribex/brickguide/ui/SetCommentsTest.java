package com.melribex.brickguide.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;

import com.melribex.brickguide.AppRun;
import com.melribex.brickguide.R;
import com.melribex.brickguide.db.ProductDynamicDataDB;
import com.melribex.brickguide.ui.brickset.BrickSetInfoActivity;
import com.melribex.brickguide.ui.brickset.ProductCommentActivity;
import com.melribex.brickguide.ui.brickset.ProductCommentListFragment;
import com.melribex.brickguide.ui.user.UserLoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older set page (BrickSetInfoActivity): its comments tab, posting a comment, like, favourite, share, models. */
@RunWith(RobolectricTestRunner.class)
public class SetCommentsTest {
    private StubServer mServer;

    @After
    public void tearDown() {
        if (mServer != null) mServer.stop();
    }

    /** The set page as a user's comment or a push message opens it: by the set's number. */
    private static BrickSetInfoActivity openSet(Activity from, String number) throws InterruptedException {
        Intent intent = new Intent(from, BrickSetInfoActivity.class).putExtra("number", number);
        BrickSetInfoActivity page = Robolectric.buildActivity(BrickSetInfoActivity.class, intent).setup().get();
        AppRun.settle();
        return page;
    }

    private static ProductCommentListFragment comments(BrickSetInfoActivity page) {
        return (ProductCommentListFragment) page.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ProductCommentListFragment).findFirst().get();
    }

    /** The texts of the comment list's rows (the rating header first), joined by "|". */
    private static String rows(ProductCommentListFragment fragment) {
        ListView list = fragment.getView().findViewById(R.id.list).findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.addAll(AppRun.texts(adapter.getView(i, null, list)));
        }
        return "|" + String.join("|", texts) + "|";
    }

    /** Taps the list header's Comment button; the intent it starts, for a result. */
    private static ShadowActivity.IntentForResult tapComment(BrickSetInfoActivity page) {
        ProductCommentListFragment fragment = comments(page);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_comment).performClick();
        return shadowOf(page).getNextStartedActivityForResult();
    }

    /** Types a comment and a rating in the comment screen and taps Post. */
    private static void post(ProductCommentActivity screen, String text, float rating) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.et_comment)).setText(text);
        ((RatingBar) screen.findViewById(R.id.rating_bar)).setRating(rating);
        screen.findViewById(R.id.btn_post).performClick();
        AppRun.waitFor(() -> screen.findViewById(R.id.btn_post).isEnabled() || screen.isFinishing());
    }

    @Test
    public void commentsListedAndAPostedCommentAppearsWithTheNewRating() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        AppRun.login(mServer, 1);
        BrickSetInfoActivity page = openSet(main, "60001");
        ProductCommentListFragment fragment = comments(page);
        String before = rows(fragment);
        assertTrue(before, before.startsWith("|4.0|1| ratings|Comment|Bob|") && before.endsWith("|Great set, the ladder truck is fun to build.|"));
        assertEquals("Comments (1)", ((androidx.viewpager.widget.ViewPager) page.findViewById(R.id.pager)).getAdapter().getPageTitle(4));

        ShadowActivity.IntentForResult started = tapComment(page);
        assertEquals(ProductCommentActivity.class.getName(), started.intent.getComponent().getClassName());
        ProductCommentActivity screen = Robolectric.buildActivity(ProductCommentActivity.class, started.intent).setup().get();
        assertEquals("Fire Station", screen.getTitle().toString());
        post(screen, "Nice windows", 2);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(page).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        AppRun.waitFor(() -> rows(fragment).contains("Nice windows"));
        String rows = rows(fragment);
        assertTrue(rows, rows.startsWith("|3.0|2| ratings|Comment|Alice|") && rows.indexOf("Nice windows") < rows.indexOf("Bob"));
        assertEquals("Alice", mServer.getStore().find("product_comments", "comment", "Nice windows").getString("nickname"));

        // The set's new rating is fetched into the database: the page shows it when opened again.
        AppRun.waitFor(() -> ProductDynamicDataDB.query(main, 1001).getRateTimes() == 2);
        assertEquals(3.0f, ((RatingBar) openSet(main, "60001").findViewById(R.id.rb_rate)).getRating(), 0.01f);
    }

    @Test
    public void loggedOutUserIsSentToLoginAndAnEmptyCommentIsRefused() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        BrickSetInfoActivity page = openSet(main, "60001");
        assertEquals(UserLoginActivity.class.getName(), tapComment(page).intent.getComponent().getClassName());

        AppRun.login(mServer, 1);
        ProductCommentActivity screen = Robolectric.buildActivity(ProductCommentActivity.class, tapComment(page).intent).setup().get();
        post(screen, "  ", 4);
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.error_invalid_submitted_data), ShadowToast.getTextOfLatestToast());
        assertEquals(1, mServer.getStore().rows("product_comments").size());
    }

    @Test
    public void explore() throws Exception {
        mServer = AppRun.startServer();
        BrickSetInfoActivity page = openSet(AppRun.start(), "60001");
        System.out.println("ROWS " + rows(comments(page)));
    }
}
