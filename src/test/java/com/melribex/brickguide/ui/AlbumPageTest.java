/*
 * Drives the album page and its image viewer through Robolectric against a stub HTTP server,
 * logged in either as the album's owner or as another user, and checks both what the screen shows
 * and what rows the server's store holds. Each test starts the server and the main activity, logs
 * in, then opens the album page through open(), which builds the page's intent from the server's
 * own album row so the screen and the store describe the same album. Helpers read the image grid,
 * its cells, text views and the latest dialog, idling the main looper around taps so that posted
 * work runs before any assertion. The server is kept in a field only so tearDown can stop
 * whichever one the test started.
 */
package com.melribex.brickguide.ui;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.loadmore.LoadMoreStatus;
import com.melribex.brickguide.AppRun;
import com.melribex.brickguide.R;
import com.melribex.brickguide.entity.Album;
import com.melribex.brickguide.storage.InternalData;
import com.melribex.brickguide.ui.album.AlbumEditActivity;
import com.melribex.brickguide.ui.album.AlbumImageUploadActivity;
import com.melribex.brickguide.ui.album.AlbumImageViewActivity;
import com.melribex.brickguide.ui.album.AlbumViewActivity;
import com.melribex.brickguide.ui.comment.CommentListActivity;
import com.melribex.brickguide.ui.share.ShareToDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The album page (AlbumViewActivity) and its image viewer (AlbumImageViewActivity). */
@RunWith(RobolectricTestRunner.class)
public class AlbumPageTest {
    /**
     * Set by each test that talks to the server; openedWithoutAnAlbumClosesAtOnce never sets it,
     * which is why tearDown checks for null.
     */
    private StubServer mServer;

    /**
     * Runs after every test, failed ones included, so a server started by one test does not
     * outlive it.
     */
    @After
    public void tearDown() {
        if (mServer != null) mServer.stop();
    }

    /** The album page as a user's album list opens it: with the album row as the "album" extra. */
    private AlbumViewActivity open(Activity from, int albumId) throws InterruptedException {
        // The stored row keeps "${base}" in its URLs; swapping in the running server's base gives
        // the page image and avatar addresses it can actually fetch.
        String row = mServer.getStore().find("albums", "id", albumId).toJSONString().replace("${base}", mServer.getBase());
        // fastjson turns the row into an Album, the object type the page reads from its "album"
        // extra.
        Intent intent = new Intent(from, AlbumViewActivity.class).putExtra("album", JSON.parseObject(row, Album.class));
        // setup() takes the activity through create, start and resume, so the page's first
        // requests are already sent on return.
        AlbumViewActivity page = Robolectric.buildActivity(AlbumViewActivity.class, intent).setup().get();
        // This wait only passes once the image list has answered with at least one image, so
        // open() suits only albums in which the logged-in user can see an image.
        AppRun.waitFor(() -> grid(page).getAdapter().getItemCount() > 0);
        AppRun.settle();
        return page;
    }

    private static RecyclerView grid(AlbumViewActivity page) {
        return page.findViewById(R.id.rv_images);
    }

    /** The grid cell of an image, laid out. */
    private static View cell(AlbumViewActivity page, int position) {
        // Laying the grid out first binds its view holders; without it
        // findViewHolderForAdapterPosition has no holder to return for the position.
        AppRun.shown(grid(page));
        return grid(page).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the button of the latest (AppCompat) alert dialog. */
    private static void confirm(int button) {
        // Idling before the tap lets the dialog that the previous click posted actually show;
        // idling after lets the button's handler and its posted work run before the caller checks
        // results.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shareDialogShown(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // A ShareToDialog fragment that is still attached but whose dialog is no longer showing
        // does not count.
        return ((FragmentActivity) activity).getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof ShareToDialog && ((ShareToDialog) f).getDialog().isShowing());
    }

    /**
     * User 2 owns album 202, which holds one image with no overlay text (the bars enclose nothing)
     * and one rejected image; as owner, the upload button and the modify and delete menu items are
     * present.
     */
    @Test
    public void ownerSeesAuditStatesDeletesImagesEditsUploadsAndDeletesTheAlbum() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        AppRun.login(mServer, 2);
        AlbumViewActivity page = open(main, 202);
        assertEquals("Truck Mods", page.getTitle().toString());
        assertEquals("Changes to the small truck", text(page, R.id.tv_description));
        AppRun.waitFor(() -> ((ImageView) page.findViewById(R.id.iv_avatar)).getDrawable() instanceof BitmapDrawable
                && ((ImageView) page.findViewById(R.id.iv_header)).getDrawable() instanceof BitmapDrawable);
        assertEquals(2, grid(page).getAdapter().getItemCount());
        assertEquals("||", AppRun.shown(cell(page, 0)));
        assertEquals("|" + page.getString(R.string.album_hint_image_rejected) + "|", AppRun.shown(cell(page, 1)));
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_upload).getVisibility());
        Menu menu = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_album_modify).isVisible() && menu.findItem(R.id.menu_album_delete).isVisible());

        // A rejected image goes at once from its long-press menu.
        cell(page, 1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AppRun.waitFor(() -> grid(page).getAdapter().getItemCount() == 1);
        assertEquals(page.getString(R.string.album_hint_image_delete_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(1, mServer.getStore().rows("album_images", i -> i.getIntValue("album_id") == 202).size());

        assertTrue(shadowOf(page).clickMenuItem(R.id.menu_album_modify));
        Intent edit = shadowOf(page).getNextStartedActivity();
        assertEquals(AlbumEditActivity.class.getName(), edit.getComponent().getClassName());
        // The edit screen gets the whole album under "ALBUM", while the upload screen gets only
        // the id as "album_id".
        assertEquals(202, (int) ((Album) edit.getSerializableExtra("ALBUM")).id);
        page.findViewById(R.id.btn_upload).performClick();
        Intent upload = shadowOf(page).getNextStartedActivity();
        assertEquals(AlbumImageUploadActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals(202, upload.getIntExtra("album_id", 0));
        // Back from the upload screen with an upload done, the grid is fetched again.
        mServer.getStore().add("album_images", JSON.parseObject("{id: 506, user_id: 2, album_id: 202, status: 0,"
                + " width: 640, height: 480, url: '" + mServer.getBase() + "uploads/album/202/506.jpg'}"));
        // Returning RESULT_OK from the upload screen makes the page fetch the grid again; the new
        // image 506 has status 0 and shows the submitted hint in the second cell.
        shadowOf(page).receiveResult(upload, Activity.RESULT_OK, null);
        AppRun.waitFor(() -> grid(page).getAdapter().getItemCount() == 2);
        assertEquals("|" + page.getString(R.string.album_hint_image_submitted) + "|", AppRun.shown(cell(page, 1)));

        assertTrue(shadowOf(page).clickMenuItem(R.id.menu_album_delete));
        // Confirming the album delete finishes the page with RESULT_OK, and the store loses both
        // the album row and all its image rows.
        confirm(DialogInterface.BUTTON_POSITIVE);
        AppRun.waitFor(page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertNull(mServer.getStore().find("albums", "id", 202));
        assertTrue(mServer.getStore().rows("album_images", i -> i.getIntValue("album_id") == 202).isEmpty());
    }

    /**
     * Album 201 shows all three of its images to its owner, user 2.
     */
    @Test
    public void approvedImageDeleteAsksFirstAndAnEndedSessionKeepsTheAlbum() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        AppRun.login(mServer, 2);
        AlbumViewActivity page = open(main, 201);
        assertEquals(3, grid(page).getAdapter().getItemCount());
        cell(page, 0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Declining the confirmation sends nothing; settle gives any request the chance to reach
        // the store before the count is checked, so three rows remain.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        AppRun.settle();
        assertEquals(3, mServer.getStore().rows("album_images", i -> i.getIntValue("album_id") == 201).size());

        // Bob's session ended on the stand-in (he logged in elsewhere).
        mServer.getStore().find("users", "user_id", 2).put("session_id", "s-bob-2");
        assertTrue(shadowOf(page).clickMenuItem(R.id.menu_album_delete));
        confirm(DialogInterface.BUTTON_POSITIVE);
        // With the stored session id changed, the album delete is refused; the refusal surfaces as
        // the invalid-session toast, the page stays open and the album's title is still in the
        // store.
        AppRun.waitFor(() -> page.getString(R.string.error_invalid_session).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(page.isFinishing());
        assertEquals("Bob's Harbour", mServer.getStore().find("albums", "id", 201).getString("title"));
    }

    /**
     * User 1 visits user 2's album 201 and sees two of its three images, with no upload button and
     * no delete menu item.
     */
    @Test
    public void visitorLikesOnceSubscribesReadsCommentsAndShares() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        AppRun.login(mServer, 1);
        AlbumViewActivity page = open(main, 201);
        // Bob's submitted image is not shown to others; no overlays, no owner actions.
        assertEquals(2, grid(page).getAdapter().getItemCount());
        assertEquals("||", AppRun.shown(cell(page, 0)));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.btn_upload).getVisibility());
        assertFalse(((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_album_delete).isVisible());
        cell(page, 0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A visitor's long press opens no dialog at all, so the latest dialog stays null.
        assertNull(ShadowDialog.getLatestDialog());

        page.findViewById(R.id.layout_like).performClick();
        AppRun.waitFor(() -> "1".equals(text(page, R.id.tv_like)));
        assertEquals(page.getString(R.string.hint_like_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_heart_filled, shadowOf(((ImageView) page.findViewById(R.id.iv_like)).getDrawable()).getCreatedFromResId());
        // The second like is refused by the server as a duplicate; the count stays 1 on screen, in
        // the likes table and in the album's comment_dynamic row.
        page.findViewById(R.id.layout_like).performClick();
        AppRun.waitFor(() -> page.getString(R.string.error_duplicate_like).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", text(page, R.id.tv_like));
        assertEquals(1, mServer.getStore().rows("likes").size());
        assertEquals(1, mServer.getStore().find("comment_dynamic", "item_id", 201).getIntValue("like"));

        page.findViewById(R.id.layout_subscribe).performClick();
        AppRun.waitFor(() -> "1".equals(text(page, R.id.tv_subscribe)));
        // The subscription row for item 201 records user 1 as the subscriber.
        assertEquals(1, mServer.getStore().find("subscriptions", "item_id", 201).getIntValue("user_id"));
        // Opened again, the count comes from the stand-in.
        AlbumViewActivity again = open(main, 201);
        AppRun.waitFor(() -> "1".equals(text(again, R.id.tv_subscribe)));
        // A freshly opened page reads the subscribed state back from the server, shown by the
        // ic_eye_cancel icon and a count of 1.
        assertEquals(R.drawable.ic_eye_cancel, shadowOf(((ImageView) again.findViewById(R.id.iv_subscribe)).getDrawable()).getCreatedFromResId());

        page.findViewById(R.id.btn_comment).performClick();
        Intent comments = shadowOf(page).getNextStartedActivity();
        // Robolectric only records started intents, so the comment list is built from the recorded
        // intent by hand.
        CommentListActivity list = Robolectric.buildActivity(CommentListActivity.class, comments).setup().get();
        AppRun.waitFor(() -> AppRun.shown(list.findViewById(R.id.list)).contains("|More photos soon|"));
        assertTrue(AppRun.shown(list.findViewById(R.id.list)).startsWith("|Bob|More photos soon|"));

        // The default locale is process-wide, so it is saved here and restored in finally to keep
        // the Chinese locale from leaking into later tests.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);  // share is offered in Chinese only
        try {
            page.findViewById(R.id.btn_share).performClick();
            assertTrue(shareDialogShown(page));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void imageViewerPagesLikesSavesSharesCommentsAndReturnsToTheAlbum() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        AppRun.login(mServer, 1);
        AlbumViewActivity page = open(main, 201);
        cell(page, 1).performClick();
        Intent intent = shadowOf(page).getNextStartedActivityForResult().intent;
        // The tap on cell 1 opens the viewer for a result; the viewer pages through the two images
        // user 1 can see and starts on index 1, the tapped one.
        AlbumImageViewActivity viewer = Robolectric.buildActivity(AlbumImageViewActivity.class, intent).setup().get();
        ViewPager pager = viewer.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        viewer.findViewById(R.id.layout_like).performClick();
        AppRun.waitFor(() -> "1".equals(text(viewer, R.id.tv_like)));
        // The like on page 1 is stored against image 502 with item type show_image; moving to page
        // 0 shows that image's own count of 0, so counts are kept per image.
        assertEquals(502, mServer.getStore().find("likes", "item_type", "show_image").getIntValue("item_id"));
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", text(viewer, R.id.tv_like));

        // Saving asks for storage first; the user allows it.
        viewer.findViewById(R.id.btn_download).performClick();
        // Download does not save at once but requests storage permission with code 507;
        // Robolectric never answers such a request, so the test grants the permission and calls
        // onRequestPermissionsResult itself.
        assertEquals(507, shadowOf(viewer).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        viewer.onRequestPermissionsResult(507, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        File saved = new File(InternalData.getImageDir(), "harbour1.jpg");
        // Waiting on the "Image saved" prefix skips any earlier toast; the full message is then
        // compared with the formatted string holding the saved file's absolute path.
        AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Image saved"));
        assertEquals(viewer.getString(R.string.album_hint_image_save_to_path, saved.getAbsolutePath()), ShadowToast.getTextOfLatestToast());
        assertTrue(saved.length() > 0);

        viewer.findViewById(R.id.btn_comment).performClick();
        Intent comments = shadowOf(viewer).getNextStartedActivity();
        assertEquals(CommentListActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(4, comments.getIntExtra("item_type", 0));
        // The pager is now on page 0, so the comment list opens for the first visible image, 501,
        // with item type 4.
        assertEquals(501, comments.getIntExtra("item_id", 0));

        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);  // share is offered in Chinese only
        try {
            viewer.findViewById(R.id.btn_share).performClick();
            assertTrue(shareDialogShown(viewer));
        } finally {
            Locale.setDefault(locale);
        }

        // The view-album button finishes the viewer, returning to the album page under it.
        viewer.findViewById(R.id.btn_view_album).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void openedWithoutAnAlbumClosesAtOnce() throws Exception {
        // No server is started, because the page never gets as far as sending a request.
        MainActivity main = AppRun.start();
        // Finishing in onCreate, it is never shown, as on a device.
        AlbumViewActivity page = Robolectric.buildActivity(AlbumViewActivity.class,
                new Intent(main, AlbumViewActivity.class)).create().get();
        assertTrue(page.isFinishing());
    }

    @Test
    public void aCommentPageThatFailedLoadsWhenRetried() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        // Twenty-five extra comments on album 201, with increasing times, make more than one page;
        // the first page holds 20 rows.
        for (int i = 1; i <= 25; i++) {
            mServer.getStore().add("comments", JSON.parseObject("{id: " + (900 + i) + ", item_id: 201, item_type: 'show_album',"
                    + " user_id: 2, nickname: 'Bob', rating: 0, comment: 'Old note " + i + "', time: " + (1706000000 + i) + "}"));
        }
        Intent intent = new Intent(main, CommentListActivity.class)
                .putExtra(CommentListActivity.FIELD_ITEM_TYPE, 3).putExtra(CommentListActivity.FIELD_ITEM_ID, 201);
        CommentListActivity list = Robolectric.buildActivity(CommentListActivity.class, intent).setup().get();
        RecyclerView rows = list.findViewById(R.id.list);
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) rows.getAdapter();
        AppRun.waitFor(() -> adapter.getData().size() == 20);
        // The next page fails once (the stand-in answers 500), then the user taps the list's end to retry.
        var broken = mServer.getStore().add("comments", JSON.parseObject("{item_id: 201, item_type: 'show_album', time: 'now'}"));
        // Laying the list out binds the load-more footer at its end, which asks for the next page;
        // that request fails and the footer moves to the Fail state.
        AppRun.shown(rows);
        AppRun.waitFor(() -> adapter.getLoadMoreModule().getLoadMoreStatus() == LoadMoreStatus.Fail);
        mServer.getStore().remove("comments", broken);
        AppRun.shown(rows);
        // With the bad row gone, the last child is the footer in its Fail state, and tapping it
        // retries the page, whose rows then reach the list.
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        AppRun.waitFor(() -> AppRun.shown(rows).contains("|Old note 1|"));
    }
}
