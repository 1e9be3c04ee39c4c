/*
 * Robolectric tests that drive the model screens against a stub server: search with its history,
 * the model page with its images, parts, 3D pack download and comments, and reading a model under
 * Arabic digits. Each test starts the server into mServer and starts MainActivity through AppRun.
 * It then reaches each later screen by clicking a view, taking the intent that Robolectric
 * recorded, and building that activity from it with setup(). openModel chains openSearch and
 * search, then taps the first result row. List assertions compare the texts that AppRun.shown
 * joins with "|".
 */
package com.melribex.brickguide.ui;

import android.content.Intent;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.melribex.brickguide.db.ModelDB;
import com.melribex.brickguide.ui.model.ModelCommentActivity;
import com.melribex.brickguide.ui.model.ModelCommentListFragment;
import com.melribex.brickguide.ui.model.ModelDesFragment;
import com.melribex.brickguide.ui.model.ModelImageViewerActivity;
import com.melribex.brickguide.ui.model.ModelInfoActivity;
import com.melribex.brickguide.ui.model.ModelLatestFragment;
import com.melribex.brickguide.ui.model.ModelViewActivity;
import com.melribex.brickguide.ui.part.PartInfoDialogFragment;
import com.melribex.brickguide.ui.part.PartListFragment;
import com.melribex.brickguide.ui.user.UserLoginActivity;
import com.melribex.brickguide.util.MD5Utils;
import org.robolectric.shadows.ShadowToast;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import com.melribex.brickguide.storage.InternalData;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import static org.junit.Assert.assertNull;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melribex.brickguide.AppRun;
import com.melribex.brickguide.R;
import com.melribex.brickguide.ui.model.ModelCategoryFragment;
import com.melribex.brickguide.ui.model.ModelSearchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

import static com.melribex.brickguide.AppRun.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The models: search, the model page, its pack download and comments. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
    /**
     * Only a test that has started the stub server sets this; tearDown stops it.
     */
    private StubServer mServer;

    @After
    public void tearDown() {
        // A test that fails before the server starts leaves this null, hence the check.
        if (mServer != null) mServer.stop();
    }

    /** The texts of the rows of a list under a view, joined by "|". */
    private static String rows(View root, int listId) {
        return AppRun.shown(root.findViewById(listId));
    }

    /** Opens the model search from the Models tab's search icon. */
    private static ModelSearchActivity openSearch(MainActivity main) {
        ModelCategoryFragment models = fragment(main.getSupportFragmentManager(), ModelCategoryFragment.class);
        models.getView().findViewById(R.id.iv_search).performClick();
        // A click only records the intent in the shadow, and nothing is launched.
        // getNextStartedActivity consumes that intent, and setup() then creates, starts and
        // resumes the activity built from it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ModelSearchActivity.class, intent).setup().get();
    }

    /**
     * The text is set before the click so the search runs on it.
     */
    private static void search(ModelSearchActivity search, String text) {
        ((EditText) search.findViewById(R.id.edit_search)).setText(text);
        search.findViewById(R.id.btn_search).performClick();
    }

    @Test
    public void searchListsMatchesAndKeepsTheHistory() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        ModelSearchActivity search = openSearch(main);
        // An empty search shows the history panel rather than results, and it is not recorded: the
        // history checked below holds only "truck".
        search(search, "");
        assertEquals(View.VISIBLE, search.findViewById(R.id.frag_history).getVisibility());
        search(search, "truck");
        // Results arrive asynchronously from the stub server, so the test waits for a match. It
        // then checks that a non-matching model is absent from the same list.
        AppRun.waitFor(() -> rows(search.getWindow().getDecorView(), R.id.rv_list).contains("Small Truck"));
        assertFalse(rows(search.getWindow().getDecorView(), R.id.rv_list).contains("Little House"));

        // A new search screen from the same main shows the history stored by the first screen, so
        // the history outlives the activity.
        ModelSearchActivity again = openSearch(main);
        View root = again.getWindow().getDecorView();
        AppRun.waitFor(() -> rows(root, android.R.id.list).equals("|truck|"));
        ListView history = root.findViewById(android.R.id.list);
        // Tapping a history row fills the edit box with that text and searches again.
        history.performItemClick(history.getChildAt(0), 0, 0);
        AppRun.waitFor(() -> rows(root, R.id.rv_list).contains("Small Truck"));
        assertEquals("truck", ((EditText) again.findViewById(R.id.edit_search)).getText().toString());

        // Clearing asks for confirmation first. Only the positive button empties the list, down to
        // an adapter count of 0.
        shadowOf(again).clickMenuItem(R.id.action_clear_history);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> history.getAdapter().getCount() == 0);
    }

    @Test
    public void historyStillSearchesAfterTheSearchScreenIsRecreated() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        search(openSearch(main), "truck");
        ModelCategoryFragment models = fragment(main.getSupportFragmentManager(), ModelCategoryFragment.class);
        models.getView().findViewById(R.id.iv_search).performClick();
        ActivityController<ModelSearchActivity> controller = Robolectric.buildActivity(ModelSearchActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // recreate() replaces the activity instance, so the root is taken afterwards from
        // controller.get().
        controller.recreate();  // e.g. the screen is turned
        View root = controller.get().getWindow().getDecorView();
        // The literal comes first so that a null from rows does not throw while the list is still
        // loading.
        AppRun.waitFor(() -> "|truck|".equals(rows(root, android.R.id.list)));
        ListView history = root.findViewById(android.R.id.list);
        history.performItemClick(history.getChildAt(0), 0, 0);
        AppRun.waitFor(() -> rows(root, R.id.rv_list).contains("Small Truck"));
    }

    /** Searches for the text and taps the model of the name in the results: the model page. */
    private static ModelInfoActivity openModel(MainActivity main, String text, String name) throws Exception {
        ModelSearchActivity search = openSearch(main);
        search(search, text);
        View root = search.getWindow().getDecorView();
        AppRun.waitFor(() -> rows(root, R.id.rv_list).contains(name));
        ((RecyclerView) root.findViewById(R.id.rv_list)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(search).getNextStartedActivity();
        return Robolectric.buildActivity(ModelInfoActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void modelPageShowsDetailsImagesAndParts() throws Exception {
        mServer = AppRun.startServer();
        ModelInfoActivity page = openModel(AppRun.start(), "truck", "Small Truck");
        // The truck model costs no points, so the price label reads the free text.
        assertEquals(page.getString(R.string.point_label_free), text(page, R.id.tv_point_price));
        View des = fragment(page.getSupportFragmentManager(), ModelDesFragment.class).getView();
        assertTrue(AppRun.texts(des).containsAll(List.of("Small Truck", "A small truck to start with.")));

        View banner = des.findViewById(R.id.banner);
        // Banner images load asynchronously, so the test waits until an ImageView exists under the
        // banner before clicking it.
        AppRun.waitFor(() -> AppRun.find(banner, ImageView.class) != null);
        AppRun.find(banner, ImageView.class).performClick();
        ModelImageViewerActivity images = Robolectric.buildActivity(ModelImageViewerActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        // The indicator counts from 1 over two images. Moving the pager to index 1 updates it to
        // "2 / 2".
        assertEquals("1 / 2", text(images, R.id.tv_indicator));
        ((ViewPager) images.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals("2 / 2", text(images, R.id.tv_indicator));

        View parts = fragment(page.getSupportFragmentManager(), PartListFragment.class).getView();
        AppRun.waitFor(() -> rows(parts, R.id.rv_list).contains("x 2"));
        ((RecyclerView) parts.findViewById(R.id.rv_list)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Idling the main looper lets the part dialog fragment be committed before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        View part = fragment(page.getSupportFragmentManager(), PartInfoDialogFragment.class)
                .getDialog().getWindow().getDecorView();
        assertTrue(AppRun.texts(part).toString(), AppRun.texts(part).contains("Plate 2x4"));
    }

    @Test
    public void bannerOpensItsModelPageWithThePointPrice() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        ModelCategoryFragment models = fragment(main.getSupportFragmentManager(), ModelCategoryFragment.class);
        View latest = fragment(models.getChildFragmentManager(), ModelLatestFragment.class).getView();
        // All three parts must be ready: the list rows, the banner view and an image inside the
        // banner.
        AppRun.waitFor(() -> rows(latest, R.id.rv_list) != null && latest.findViewById(R.id.banner) != null
                && AppRun.find(latest.findViewById(R.id.banner), ImageView.class) != null);
        AppRun.find(latest.findViewById(R.id.banner), ImageView.class).performClick();
        ModelInfoActivity page = Robolectric.buildActivity(ModelInfoActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // This model has a point price of 10, which is formatted into the point-price label.
        assertEquals(page.getString(R.string.point_label_point_price, 10), text(page, R.id.tv_point_price));
        View des = fragment(page.getSupportFragmentManager(), ModelDesFragment.class).getView();
        assertTrue(AppRun.texts(des).contains("Lamp Tower"));
    }

    @Test
    public void view3dDownloadsChecksAndOffersTheUpdate() throws Exception {
        mServer = AppRun.startServer();
        ModelInfoActivity page = openModel(AppRun.start(), "truck", "Small Truck");
        // The path where the app stores the truck's pack; its parent directory may not exist yet.
        File pack = new File(InternalData.getLocallModelFullName("bg_101_truck", page));
        pack.getParentFile().mkdirs();
        // The tower pack's bytes are stored under the truck's name, so the stored file's MD5
        // differs from the one the database holds for model 101.
        try (InputStream older = new URL(mServer.getBase() + "files/bgm/bg_102_tower.bgm").openStream()) {
            Files.write(pack.toPath(), older.readAllBytes());  // a pack of another version stored
        }
        // With a stored pack that does not match, the click offers an update instead of opening
        // the viewer. The dialog is the framework AlertDialog, not the androidx one.
        page.findViewById(R.id.btn_view_3d).performClick();
        android.app.AlertDialog offer = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(page.getString(R.string.mb_title_sure_to_update_model),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peek leaves the intent queued. The wait ends once the download has finished and the
        // viewer has been started.
        AppRun.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(ModelViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(pack.getPath(), view.getStringExtra("filename"));
        // After the update, the file on disk matches the MD5 recorded for model 101.
        String md5 = ModelDB.query(page, 101).getFileMd5();
        assertEquals(md5, MD5Utils.md5(new FileInputStream(pack)));

        // With no pack stored, the click downloads directly without asking, then opens the viewer.
        pack.delete();  // none stored: downloaded again, then shown
        page.findViewById(R.id.btn_view_3d).performClick();
        AppRun.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        assertEquals(md5, MD5Utils.md5(new FileInputStream(pack)));

        // The second round's viewer intent is consumed, so the final assertNull checks only the
        // third click.
        shadowOf(page).getNextStartedActivity();
        // With the server stopped, the download fails. The progress layout hides, a toast reports
        // the failure, no partial file is left, and no viewer starts.
        mServer.stop();
        pack.delete();
        page.findViewById(R.id.btn_view_3d).performClick();
        AppRun.waitFor(() -> page.findViewById(R.id.layout_downloading).getVisibility() == View.GONE);
        assertEquals(page.getString(R.string.update_error_download_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(pack.exists());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void commentsListAndPostAfterLogin() throws Exception {
        mServer = AppRun.startServer();
        ModelInfoActivity page = openModel(AppRun.start(), "truck", "Small Truck");
        View list = fragment(page.getSupportFragmentManager(), ModelCommentListFragment.class).getView();
        AppRun.waitFor(() -> rows(list, R.id.list).contains("Nice first model."));
        // The pair reads as an average of 4.5 over 2 comments. Adding a rating of 3 gives
        // (4.5×2+3)/3 = 4.0 over 3, as checked at the end.
        assertTrue(rows(list, R.id.list), rows(list, R.id.list).contains("|4.5|2|"));

        // When no user is logged in, commenting starts the login screen for a result instead of
        // the comment screen.
        list.findViewById(R.id.btn_comment).performClick();
        Intent login = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
        // The user is logged in on the server side, then an OK result is delivered to the page as
        // if the login screen had returned.
        AppRun.login(mServer, 1);
        shadowOf(page).receiveResult(login, Activity.RESULT_OK, null);
        list.findViewById(R.id.btn_comment).performClick();
        Intent post = shadowOf(page).getNextStartedActivityForResult().intent;
        ModelCommentActivity comment = Robolectric.buildActivity(ModelCommentActivity.class, post).setup().get();
        // Posting with no text is rejected locally: the button comes back, the screen stays open,
        // and the store still has its 2 rows.
        comment.findViewById(R.id.btn_post).performClick();
        AppRun.waitFor(() -> comment.findViewById(R.id.btn_post).isEnabled());
        assertFalse(comment.isFinishing());
        assertEquals(2, mServer.getStore().rows("model_comments").size());

        ((EditText) comment.findViewById(R.id.et_comment)).setText("Wheels turn well.");
        ((RatingBar) comment.findViewById(R.id.rating_bar)).setRating(3);
        comment.findViewById(R.id.btn_post).performClick();
        AppRun.waitFor(comment::isFinishing);
        // The comment screen's OK result is delivered by hand so the page reloads its list.
        shadowOf(page).receiveResult(post, Activity.RESULT_OK, null);
        AppRun.waitFor(() -> rows(list, R.id.list).contains("Wheels turn well."));
        assertTrue(rows(list, R.id.list), rows(list, R.id.list).contains("|4.0|3|"));
    }

    /** Under a language that writes other digits (Arabic), a model is still read from the database. */
    @Test
    public void modelReadUnderArabicDigits() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        Locale locale = Locale.getDefault();
        // The default locale switches to Arabic only after the app has started. The finally block
        // restores it so later tests keep their locale.
        Locale.setDefault(new Locale("ar"));
        try {
            assertEquals(101, ModelDB.query(main, 101).getModelId());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
