/*
 * Robolectric tests cover the album screens against a StubServer. They exercise the latest-albums
 * and latest-images fragments hosted on MainActivity, MyAlbumActivity's own and subscribed grids,
 * and AlbumEditActivity creating and changing an album. Helpers host fragments, read adapter data,
 * tap laid-out items, fire a pull-to-refresh through the layout's private listener, and check
 * which activity an intent targets and the Album it carries. `tearDown` empties the
 * AlbumImageStore singleton and stops the server, because both would otherwise carry over into the
 * next test.
 */
package com.melribex.brickguide.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.loadmore.LoadMoreStatus;
import com.melribex.brickguide.AppRun;
import com.melribex.brickguide.R;
import com.melribex.brickguide.entity.Album;
import com.melribex.brickguide.entity.AlbumImage;
import com.melribex.brickguide.ui.album.AlbumEditActivity;
import com.melribex.brickguide.ui.album.AlbumImageListFragment;
import com.melribex.brickguide.ui.album.AlbumImageStore;
import com.melribex.brickguide.ui.album.AlbumImageUploadActivity;
import com.melribex.brickguide.ui.album.AlbumImageViewActivity;
import com.melribex.brickguide.ui.album.AlbumListFragment;
import com.melribex.brickguide.ui.album.AlbumViewActivity;
import com.melribex.brickguide.ui.album.MyAlbumActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Albums: the latest albums and images, my albums, creating and changing an album. */
@RunWith(RobolectricTestRunner.class)
public class AlbumsTest {
    /**
     * The application context, used to build intents and to read string resources for expected
     * toasts.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private StubServer mServer;

    @After
    public void tearDown() {
        AlbumImageStore.getInstance().clear();  // a new process of the app starts with it empty
        if (mServer != null) mServer.stop();
    }

    /** Adds an approved album to the stand-in, changed last at the time. */
    private void addAlbum(int id, int userId, String title, long time) {
        // The JSON is built as text and parsed leniently by fastjson, with unquoted keys and
        // single quotes. Status 1 marks the album approved, and both timestamps get the same time,
        // so later times sort first.
        mServer.getStore().add("albums", JSON.parseObject("{id: " + id + ", user_id: " + userId + ", title: '" + title
                + "', description: '', count: 1, status: 1, timestamp: " + time + ", update_timestamp: " + time
                + ", url: '', comment_count: 0, category: 1}"));
    }

    /** Shows a fragment over the main screen, as the older home screen shows it in a tab. */
    private static <T extends Fragment> T host(MainActivity main, T fragment) {
        // `commitNow` attaches the fragment synchronously, so its view exists as soon as this
        // returns.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** The items a list's adapter holds. */
    @SuppressWarnings("unchecked")
    private static <T> List<T> items(RecyclerView list) {
        // The list's adapter is cast to BaseQuickAdapter to reach its data, and the caller chooses
        // the element type.
        return (List<T>) ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData();
    }

    /** Taps the item at the position of a list, once laid out. */
    private static void tapItem(RecyclerView list, int position) {
        // Laying the list out first creates the view holder; without it,
        // `findViewHolderForAdapterPosition` would have nothing to return.
        AppRun.shown(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idling the main looper runs whatever the click posted, such as starting an activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulls a list down: the spinner shows and its refresh listener runs. */
    private static void pull(Fragment fragment) throws Exception {
        SwipeRefreshLayout swipe = fragment.getView().findViewById(R.id.swipeLayout);
        // SwipeRefreshLayout offers no getter for its listener, so the private field is read by
        // reflection. `setRefreshing(true)` alone does not call the listener, so `onRefresh` is
        // invoked directly to mimic a user's pull.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** The album that an intent a screen started carries under the key, checking the screen. */
    private static Album album(Intent intent, Class<? extends Activity> cls, String key) {
        // The target screen is asserted before the extra is read, so a wrong screen fails here and
        // not at the cast.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return (Album) intent.getSerializableExtra(key);
    }

    @Test
    public void latestAlbumsNewestFirstPullToRefreshAndLoadMore() throws Exception {
        mServer = AppRun.startServer();
        // Adds ids 300 to 319 with rising times, so "Album 19" is the newest and the seeded albums
        // span two pages.
        for (int i = 0; i < 20; i++) addAlbum(300 + i, 1, "Album " + i, 1707000000 + i);  // two pages in all
        MainActivity main = AppRun.start();
        AlbumListFragment latest = host(main, new AlbumListFragment());
        RecyclerView list = latest.getView().findViewById(R.id.list);
        // Laid out to its end, the list asks for the next page.
        AppRun.waitFor(() -> AppRun.shown(list).contains("|Bob's Harbour|"));
        String rows = AppRun.shown(list);
        // Each row shows the title, then the image count. The seeded albums come first newest to
        // oldest, followed by the server's "Truck Mods" (2) and "Bob's Harbour" (3).
        assertTrue(rows, rows.startsWith("|Album 19|1|Album 18|1|") && rows.indexOf("|Album 0|")
                < rows.indexOf("|Truck Mods|2|") && rows.indexOf("|Truck Mods|") < rows.indexOf("|Bob's Harbour|3|"));
        // 20 seeded albums plus the server's 2 make 22.
        assertEquals(22, items(list).size());

        addAlbum(400, 2, "Castle Scene", 1708000000);
        pull(latest);
        // The pulled list starts with the new, newest album and grows to 23.
        AppRun.waitFor(() -> AppRun.shown(list).startsWith("|Castle Scene|") && items(list).size() == 23);
        assertFalse(((SwipeRefreshLayout) latest.getView().findViewById(R.id.swipeLayout)).isRefreshing());
        // Position 22 is the last row, "Bob's Harbour", which opens as album 201.
        tapItem(list, 22);
        assertEquals(201, (int) album(shadowOf(main).getNextStartedActivity(), AlbumViewActivity.class, "album").id);
    }

    @Test
    public void latestImagesApprovedOnlyNewestFirstAndLoadMore() throws Exception {
        mServer = AppRun.startServer();
        for (int i = 0; i < 20; i++) {
            // Ids 600 to 619 share one timestamp, are all approved, and belong to album 202.
            mServer.getStore().add("album_images", JSON.parseObject("{id: " + (600 + i) + ", user_id: 1, album_id: 202,"
                    + " timestamp: 1707000000, width: 640, height: 480, status: 1, url: '${base}uploads/album/202/"
                    + (600 + i) + ".jpg', size: 1000, md5: '', filename: 'x.jpg'}"));
        }
        // Status 0 marks image 620 as not approved, so it must not appear in the list.
        mServer.getStore().add("album_images", JSON.parseObject("{id: 620, user_id: 1, album_id: 202, status: 0,"
                + " url: 'uploads/album/202/620.jpg'}"));  // submitted, not yet approved
        MainActivity main = AppRun.start();
        AlbumImageListFragment images = host(main, new AlbumImageListFragment());
        RecyclerView list = images.getView().findViewById(R.id.list);
        // 20 seeded images plus 3 approved ones on the server make 23, and id 620 is excluded.
        AppRun.waitFor(() -> !AppRun.shown(list).isEmpty() && items(list).size() == 23);
        List<Integer> ids = AlbumsTest.<AlbumImage>items(list).stream().map(i -> i.id).collect(Collectors.toList());
        assertEquals(619, (int) ids.get(0));
        // Id 619 comes first and 600 at position 19, followed by the server's own images 504, 502
        // and 501.
        assertEquals(List.of(600, 504, 502, 501), ids.subList(19, 23));
        AppRun.settle();
        // `settle` gives any further load-more request a chance to run; the count must stay at 23.
        assertEquals(23, items(list).size());  // no page after the last

        tapItem(list, 20);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(AlbumImageViewActivity.class.getName(), view.getComponent().getClassName());
        // The viewer gets the tapped position, so it opens at the image that was tapped.
        assertEquals(20, view.getIntExtra("position", -1));
    }

    @Test
    public void latestImagesPageThatFailedLoadsWhenRetried() throws Exception {
        mServer = AppRun.startServer();
        for (int i = 0; i < 20; i++) {
            mServer.getStore().add("album_images", JSON.parseObject("{id: " + (600 + i) + ", album_id: 202, status: 1,"
                    + " url: 'uploads/album/202/" + (600 + i) + ".jpg'}"));
        }
        MainActivity main = AppRun.start();
        AlbumImageListFragment images = host(main, new AlbumImageListFragment());
        RecyclerView list = images.getView().findViewById(R.id.list);
        AppRun.waitFor(() -> items(list).size() == 20);
        // The next page fails once (the stand-in answers 500), then the user taps the list's end to retry.
        JSONObject broken = mServer.getStore().add("album_images", JSON.parseObject("{id: 'x', status: 1}"));
        // Laying out to the list's end triggers load-more, which then reaches the Fail state.
        AppRun.shown(list);
        AppRun.waitFor(() -> ((BaseQuickAdapter<?, ?>) list.getAdapter()).getLoadMoreModule().getLoadMoreStatus()
                == LoadMoreStatus.Fail);
        mServer.getStore().remove("album_images", broken);
        AppRun.shown(list);
        // With the bad row removed, tapping the last child (the load-more footer) asks for the
        // page again. It yields 3 more rows, for 23 in all.
        list.getChildAt(list.getChildCount() - 1).performClick();
        AppRun.waitFor(() -> items(list).size() == 23);
    }

    @Test
    public void myAlbumsWithTheAddTileAndSubscribedAlbums() throws Exception {
        mServer = AppRun.startServer();
        addAlbum(203, 1, "Castle", 1707000000);
        // User 1 subscribes to album 201; item_type 3 is the value these rows use for albums.
        mServer.getStore().add("subscriptions", JSON.parseObject("{user_id: 1, item_type: 3, item_id: 201, timestamp: 1}"));
        AppRun.start();
        AppRun.login(mServer, 1);
        MyAlbumActivity mine = Robolectric.buildActivity(MyAlbumActivity.class, new Intent(mApp, MyAlbumActivity.class))
                .setup().get();
        RecyclerView albums = mine.findViewById(R.id.rv_album);
        RecyclerView subscribed = mine.findViewById(R.id.rv_subscribed);
        // User 1's grid holds "Castle" plus the add tile, and the subscribed grid holds album 201.
        AppRun.waitFor(() -> items(albums).size() == 2 && items(subscribed).size() == 1);

        tapItem(albums, 1);  // the add tile, last
        // The add tile opens the edit screen with an Album whose id is -1, under the key "ALBUM".
        // The album page uses "album" instead.
        assertEquals(-1, (int) album(shadowOf(mine).getNextStartedActivity(), AlbumEditActivity.class, "ALBUM").id);
        tapItem(subscribed, 0);
        assertEquals("Bob's Harbour", album(shadowOf(mine).getNextStartedActivity(), AlbumViewActivity.class, "album").title);
        tapItem(albums, 0);
        Intent view = shadowOf(mine).getNextStartedActivity();
        assertEquals("Castle", album(view, AlbumViewActivity.class, "album").title);

        // Back from the album page, the list is asked for again and keeps the albums it held.
        addAlbum(204, 1, "Harbour", 1707000100);
        // A result from the album page makes the grid load again. The new album 204 appears, and
        // the add tile stays last (index 2, id -1).
        shadowOf(mine).receiveResult(view, Activity.RESULT_OK, null);
        AppRun.waitFor(() -> items(albums).size() == 3);
        List<Integer> ids = AlbumsTest.<Album>items(albums).stream().map(a -> a.id).collect(Collectors.toList());
        assertTrue(ids.toString(), ids.containsAll(List.of(203, 204)) && ids.get(2) == -1);
    }

    @Test
    public void createAnAlbumThenChangeIt() throws Exception {
        mServer = AppRun.startServer();
        AppRun.start();
        AppRun.login(mServer, 1);
        MyAlbumActivity mine = Robolectric.buildActivity(MyAlbumActivity.class, new Intent(mApp, MyAlbumActivity.class))
                .setup().get();
        RecyclerView albums = mine.findViewById(R.id.rv_album);
        // User 1 owns no albums yet, so only the add tile shows.
        AppRun.waitFor(() -> items(albums).size() == 1);
        tapItem(albums, 0);
        // Taken as started-for-result, so its result can be handed back to MyAlbumActivity later.
        Intent create = shadowOf(mine).getNextStartedActivityForResult().intent;
        AlbumEditActivity edit = Robolectric.buildActivity(AlbumEditActivity.class, create).setup().get();
        edit.findViewById(R.id.btn_ok).performClick();
        // An empty title is refused with a toast, and the screen stays open.
        assertEquals("Title can not be empty.", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        ((EditText) edit.findViewById(R.id.edit_title)).setText("Castle");
        ((EditText) edit.findViewById(R.id.edit_description)).setText("A small castle");
        edit.findViewById(R.id.btn_ok).performClick();
        AppRun.waitFor(edit::isFinishing);
        // After saving, the edit screen starts the upload screen for the new album's id and
        // finishes.
        Intent upload = shadowOf(edit).getNextStartedActivity();
        assertEquals(AlbumImageUploadActivity.class.getName(), upload.getComponent().getClassName());
        JSONObject row = mServer.getStore().find("albums", "id", upload.getIntExtra("album_id", 0));
        assertEquals("Castle|A small castle|1", row.getString("title") + "|" + row.getString("description") + "|"
                + row.getIntValue("user_id"));
        // Returning the edit result makes the grid reload, and it now shows the new album plus the
        // tile.
        shadowOf(mine).receiveResult(create, shadowOf(edit).getResultCode(), null);
        AppRun.waitFor(() -> items(albums).size() == 2);

        // The album page opens the same screen to change the album.
        tapItem(albums, 0);
        Album album = album(shadowOf(mine).getNextStartedActivity(), AlbumViewActivity.class, "album");
        // Changing uses the same activity, given the album under "ALBUM"; its fields start filled
        // from that album.
        AlbumEditActivity change = Robolectric.buildActivity(AlbumEditActivity.class,
                new Intent(mApp, AlbumEditActivity.class).putExtra("ALBUM", album)).setup().get();
        assertEquals("Castle", ((EditText) change.findViewById(R.id.edit_title)).getText().toString());
        ((EditText) change.findViewById(R.id.edit_title)).setText("Big Castle");
        change.findViewById(R.id.btn_ok).performClick();
        AppRun.waitFor(change::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        // `row` is the Store object fetched before the change, so this assertion expects the
        // change to update that row in place.
        assertEquals("Big Castle|A small castle", row.getString("title") + "|" + row.getString("description"));
    }

    @Test
    public void expiredSessionAndNoServerShowTheirMessages() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        AppRun.login(mServer, 1);
        // The Store now holds another session for user 1, so the app's session is refused as
        // expired.
        mServer.getStore().find("users", "user_id", 1).put("session_id", "s-newer");  // logged in elsewhere since
        Album tile = new Album();  // the add tile, as MyAlbumActivity marks it
        tile.id = -1;
        AlbumEditActivity edit = Robolectric.buildActivity(AlbumEditActivity.class,
                new Intent(mApp, AlbumEditActivity.class).putExtra("ALBUM", tile)).setup().get();
        ((EditText) edit.findViewById(R.id.edit_title)).setText("Castle");
        edit.findViewById(R.id.btn_ok).performClick();
        String expired = mApp.getString(R.string.error_invalid_session);
        AppRun.waitFor(() -> expired.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());
        // No album is created: the Store still holds its two starting albums.
        assertEquals(2, mServer.getStore().rows("albums").size());

        // With the server stopped, loading the latest albums shows the network-failed toast and
        // the spinner ends.
        mServer.stop();
        AlbumListFragment latest = host(main, new AlbumListFragment());
        String failed = mApp.getString(R.string.error_network_failed);
        AppRun.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((SwipeRefreshLayout) latest.getView().findViewById(R.id.swipeLayout)).isRefreshing());
    }

    @Test
    public void myAlbumsKeepTheStoredAlbumsOfOthers() throws Exception {
        mServer = AppRun.startServer();
        addAlbum(203, 1, "Castle", 1707000000);
        AppRun.start();
        AppRun.login(mServer, 2);
        MyAlbumActivity bobs = Robolectric.buildActivity(MyAlbumActivity.class, new Intent(mApp, MyAlbumActivity.class))
                .setup().get();
        // User 2's grid shows albums 201 and 202 plus the add tile.
        AppRun.waitFor(() -> items(bobs.findViewById(R.id.rv_album)).size() == 3);
        AppRun.login(mServer, 1);
        MyAlbumActivity mine = Robolectric.buildActivity(MyAlbumActivity.class, new Intent(mApp, MyAlbumActivity.class))
                .setup().get();
        AppRun.waitFor(() -> items(mine.findViewById(R.id.rv_album)).size() == 2);

        // Without the server, the subscribed grid shows the albums of others stored before.
        mServer.stop();
        // This screen is built after the server stopped, while user 1 is logged in. Its subscribed
        // grid falls back to the other user's albums (201, 202) stored during the earlier loads.
        MyAlbumActivity offline = Robolectric.buildActivity(MyAlbumActivity.class, new Intent(mApp, MyAlbumActivity.class))
                .setup().get();
        List<Integer> ids = AlbumsTest.<Album>items(offline.findViewById(R.id.rv_subscribed)).stream()
                .map(a -> a.id).collect(Collectors.toList());
        assertTrue(ids.toString(), ids.size() == 2 && ids.containsAll(List.of(201, 202)));
    }
}
