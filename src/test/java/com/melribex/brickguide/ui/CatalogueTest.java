/*
 * Robolectric tests cover the catalogue in MainActivity: the set list and the model pages of
 * ModelCategoryFragment's ViewPager. Both are filled first from the data packed with the app and
 * then from a StubServer, with checks of pull-to-refresh, sort dialogs and the theme filter. The
 * helpers read a fragment's rows as one "|"-joined string, select a model page, wait for rows,
 * check row order, pull a list and tap a choice in the sort dialog. Sort choices are checked again
 * after a second `AppRun.start`, which must keep them.
 */
package com.melribex.brickguide.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import android.app.AlertDialog;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.melribex.brickguide.AppRun;
import com.melribex.brickguide.R;
import com.melribex.brickguide.db.LegoDBHelper;
import com.melribex.brickguide.db.ThemeDB;
import com.melribex.brickguide.network.DataRefresher;
import com.melribex.brickguide.ui.brickset.BrickSetListFragment;
import com.melribex.brickguide.ui.brickset.ThemeListActivity;
import com.melribex.brickguide.ui.model.ModelCategoryFragment;
import com.melribex.brickguide.ui.model.ModelInfoListFragment;
import com.melribex.brickguide.ui.model.ModelLatestFragment;
import com.melribex.brickguide.util.DBUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

import static com.melribex.brickguide.AppRun.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The catalogue: the first-run pack, the refresh from the stand-in server, the two lists. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    /**
     * Null in the offline test, which never starts a server; `tearDown` checks for that.
     */
    private StubServer mServer;

    @After
    public void tearDown() {
        if (mServer != null) mServer.stop();
    }

    /** The texts of a list fragment's rows, joined by "|". */
    private static String rows(Fragment fragment) {
        // `inOrder` relies on each row text being preceded by "|" in this string.
        return AppRun.shown(fragment.getView().findViewById(R.id.rv_list));
    }

    /** The Models tab's page at the index, selected. */
    private static Fragment modelPage(MainActivity main, int index, Class<? extends Fragment> cls) {
        ModelCategoryFragment models = fragment(main.getSupportFragmentManager(), ModelCategoryFragment.class);
        ((ViewPager) models.getView().findViewById(R.id.pager)).setCurrentItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : models.getChildFragmentManager().getFragments()) {
            // Page 0 is the latest page. Pages 1 to 3 are ModelInfoListFragments whose
            // "field_level" argument equals the index; the tests call them beginner, pro and
            // master.
            if (cls.isInstance(f) && (index == 0 || f.getArguments().getInt("field_level") == index)) return f;
        }
        throw new AssertionError("no page " + index);
    }

    @Test
    public void firstStartOfflineListsThePackedCatalogue() throws Exception {
        // Starting with no network shows the no-network toast and leaves only the packed catalogue
        // to list.
        AppRun.offline();
        MainActivity main = AppRun.start();
        AppRun.settle();
        assertEquals(main.getString(R.string.error_no_network), ShadowToast.getTextOfLatestToast());

        Fragment setList = fragment(main.getSupportFragmentManager(), BrickSetListFragment.class);
        AppRun.waitFor(() -> rows(setList).contains("Fire Station"));
        String sets = rows(setList);
        assertTrue(sets, sets.contains("Fire Station") && sets.contains("Crane Truck") && sets.contains("Seaside House"));
        // "Police Boat" comes only from the server, so it is absent offline.
        assertFalse(sets, sets.contains("Police Boat"));
        // The packed theme is listed by its name "Creator", not its code "creator".
        assertTrue(sets, sets.contains("Creator") && !sets.contains("creator"));  // the packed theme's name

        Fragment latestPage = modelPage(main, 0, ModelLatestFragment.class);
        AppRun.waitFor(() -> rows(latestPage).contains("Small Truck"));
        String latest = rows(latestPage);
        assertTrue(latest, latest.contains("Small Truck") && latest.contains("Little House"));
        String beginner = rowsWith(modelPage(main, 1, ModelInfoListFragment.class), "Small Truck");
        // The level-1 page lists "Small Truck" but not "Little House".
        assertTrue(beginner, beginner.contains("Small Truck") && !beginner.contains("Little House"));
    }

    @Test
    public void startWithTheStandInStoresItsNewerRows() throws Exception {
        mServer = AppRun.startServer();
        mServer.getStore().add("products", JSON.parseObject("{set_number: '70001', product_id: 1005,"
                + " name_en_us: 'Castle Gate', theme: 'creator', year: '2024', pieces: 120, timestamp: 1710000000}"));
        mServer.getStore().add("models", JSON.parseObject("{model_id: 12002, name_en_us: 'Garden Shed', level: 3,"
                + " filename: 'moc_12001_house', release_date: '2024-03-01', pieces: 6, bgm_timestamp: 1710000000}"));
        // Adds 20 city sets with rising timestamps, more than one refresh page.
        for (int i = 0; i < 20; i++) {  // more than one page of the refresh
            mServer.getStore().add("products", JSON.parseObject("{set_number: '" + (80000 + i) + "', product_id: "
                    + (2000 + i) + ", name_en_us: 'Set " + i + "', theme: 'city', timestamp: " + (1706000000 + i) + "}"));
        }
        MainActivity main = AppRun.start();
        Fragment sets = fragment(main.getSupportFragmentManager(), BrickSetListFragment.class);
        AppRun.waitFor(() -> rows(sets).contains("Castle Gate"));
        // After both pages are stored, the products table holds 25 rows.
        assertEquals(25, DBUtils.getRecordCount(OpenHelperManager.getHelper(main, LegoDBHelper.class)
                .getReadableDatabase(), LegoDBHelper.TABLE_PRODUCTS));

        Fragment latest = modelPage(main, 0, ModelLatestFragment.class);
        AppRun.waitFor(() -> rows(latest).contains("Garden Shed") && rows(latest).contains("New model: Lamp Tower"));
        // The refresh also brings in themes and parts: 3 active themes and 11 part rows.
        AppRun.waitFor(() -> ThemeDB.queryActive(main).size() == 3 && DBUtils.getRecordCount(OpenHelperManager
                .getHelper(main, LegoDBHelper.class).getReadableDatabase(), LegoDBHelper.TABLE_PARTS) == 11);
    }

    @Test
    public void standInDownKeepsTheStoredLists() throws Exception {
        mServer = AppRun.startServer();
        BrickSetListFragment sets = fragment(AppRun.start().getSupportFragmentManager(), BrickSetListFragment.class);
        AppRun.waitFor(() -> rows(sets).contains("Police Boat"));
        mServer.stop();

        SwipeRefreshLayout swipe = sets.getView().findViewById(R.id.swipeLayout);
        swipe.setRefreshing(true);
        // `onRefresh` runs with the server stopped. The spinner must clear, DataRefresher must
        // report no product refresh in progress, and the stored rows must stay.
        sets.onRefresh();
        AppRun.waitFor(() -> !swipe.isRefreshing());
        assertFalse(DataRefresher.isProductRefreshing());
        assertTrue(rows(sets).contains("Police Boat"));
    }

    /** The rows of a list once they show the text (its loader runs in the background). */
    private static String rowsWith(Fragment list, String text) throws InterruptedException {
        AppRun.waitFor(() -> rows(list).contains(text));
        return rows(list);
    }

    /** Whether the rows show the items (whole row texts starting with the names) in this order. */
    private static boolean inOrder(String rows, String... names) {
        // Compares first occurrences of "|" + name. E.g. "|A|x|B" has A at 0 and B at 4, so it is
        // in order. A missing name yields -1 and returns false.
        for (int i = 1; i < names.length; i++) {
            int before = rows.indexOf("|" + names[i - 1]);
            if (before < 0 || rows.indexOf("|" + names[i]) <= before) return false;
        }
        return true;
    }

    /** Pulls a list down: the spinner shows and the fragment's refresh runs. */
    private static SwipeRefreshLayout pull(Fragment list) {
        SwipeRefreshLayout swipe = list.getView().findViewById(R.id.swipeLayout);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) list).onRefresh();
        return swipe;
    }

    @Test
    public void pullToRefreshAsksTheStandInAgain() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        Fragment sets = fragment(main.getSupportFragmentManager(), BrickSetListFragment.class);
        Fragment master = modelPage(main, 3, ModelInfoListFragment.class);
        AppRun.waitFor(() -> rows(sets).contains("Police Boat") && rows(master).contains("Little House"));
        mServer.getStore().add("products", JSON.parseObject("{set_number: '70001', product_id: 1005,"
                + " name_en_us: 'Castle Gate', theme: 'creator', year: '2024', pieces: 120, timestamp: 1710000000}"));
        mServer.getStore().add("models", JSON.parseObject("{model_id: 12002, name_en_us: 'Garden Shed', level: 3,"
                + " filename: 'moc_12001_house', release_date: '2024-03-01', pieces: 6, bgm_timestamp: 1710000000}"));

        SwipeRefreshLayout setsSwipe = pull(sets);
        AppRun.waitFor(() -> rows(sets).contains("Castle Gate") && !setsSwipe.isRefreshing());
        SwipeRefreshLayout masterSwipe = pull(master);
        AppRun.waitFor(() -> rows(master).contains("Garden Shed") && !masterSwipe.isRefreshing());

        // Offline, every pull ends its spinner at once with the no-network toast.
        // `ShadowToast.reset` makes each check read only its own pull's toast.
        AppRun.offline();
        for (Fragment list : new Fragment[]{sets, master}) {
            ShadowToast.reset();
            SwipeRefreshLayout swipe = pull(list);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(swipe.isRefreshing());
            assertEquals(main.getString(R.string.error_no_network), ShadowToast.getTextOfLatestToast());
        }
    }

    /** Taps the choice at the index in the sort dialog that shows. */
    private static void pickSortChoice(int index) {
        ListView choices = (ListView) AppRun.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // `performItemClick` needs a row view, so one is built from the dialog list's adapter.
        choices.performItemClick(choices.getAdapter().getView(index, null, choices), index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void modelListsByLevelAndSortKeptForTheNextStart() throws Exception {
        mServer = AppRun.startServer();
        mServer.getStore().add("models", JSON.parseObject("{model_id: 12002, name_en_us: 'Garden Shed', level: 3,"
                + " filename: 'moc_12001_house', release_date: '2024-03-01', pieces: 6, bgm_timestamp: 1710000000}"));
        MainActivity main = AppRun.start();
        Fragment latest = modelPage(main, 0, ModelLatestFragment.class);
        AppRun.waitFor(() -> rows(latest).contains("Garden Shed"));
        String all = rows(latest);
        // With all levels shown, the newest "Garden Shed" leads, followed by the server's other
        // models.
        assertTrue(all, inOrder(all, "Garden Shed|", "Lamp Tower|", "Little House|", "Small Truck|"));
        // Level 2 lists "Lamp Tower" only.
        String pro = rowsWith(modelPage(main, 2, ModelInfoListFragment.class), "Lamp Tower");
        assertTrue(pro, pro.contains("Lamp Tower") && !pro.contains("Small Truck") && !pro.contains("Little House"));
        Fragment master = modelPage(main, 3, ModelInfoListFragment.class);
        String before = rowsWith(master, "Garden Shed");
        // Level 3 holds "Garden Shed" and "Little House" but not "Lamp Tower".
        assertTrue(before, inOrder(before, "Garden Shed", "Little House") && !before.contains("Lamp Tower"));

        ModelCategoryFragment models = fragment(main.getSupportFragmentManager(), ModelCategoryFragment.class);
        models.getView().findViewById(R.id.iv_sort).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Index 3 of the model sort dialog is name, descending, which puts "Little House" before
        // "Garden Shed".
        pickSortChoice(3);  // name, descending
        AppRun.waitFor(() -> inOrder(rows(master), "Little House", "Garden Shed"));

        // A fresh start rebuilds the page, and it must keep the descending name order.
        Fragment masterAgain = modelPage(AppRun.start(), 3, ModelInfoListFragment.class);
        AppRun.waitFor(() -> rows(masterAgain).contains("Garden Shed"));
        assertTrue(inOrder(rows(masterAgain), "Little House", "Garden Shed"));
    }

    @Test
    public void setsSortedAndFilteredByTheme() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        BrickSetListFragment sets = fragment(main.getSupportFragmentManager(), BrickSetListFragment.class);
        AppRun.waitFor(() -> rows(sets).contains("Police Boat") && ThemeDB.queryActive(main).size() == 3);
        String byDate = rows(sets);
        // By default, sets are listed newest first.
        assertTrue(byDate, inOrder(byDate, "Police Boat", "Seaside House", "Crane Truck", "Fire Station"));
        ((ViewPager) sets.getView().getParent()).setCurrentItem(1);

        sets.getView().findViewById(R.id.layout_sort).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 of the set sort dialog is number, ascending.
        pickSortChoice(1);  // number, ascending
        AppRun.waitFor(() -> inOrder(rows(sets), "Fire Station", "Crane Truck", "Seaside House", "Police Boat"));
        sets.getView().findViewById(R.id.layout_sort).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickSortChoice(3);  // name, ascending
        AppRun.waitFor(() -> inOrder(rows(sets), "Crane Truck", "Fire Station", "Police Boat", "Seaside House"));
        // A new start keeps the name sort.
        BrickSetListFragment again = fragment(AppRun.start().getSupportFragmentManager(), BrickSetListFragment.class);
        AppRun.waitFor(() -> inOrder(rows(again), "Crane Truck", "Fire Station", "Police Boat", "Seaside House"));

        // The theme dialog's grid, then "more themes" and the A-Z list.
        sets.getView().findViewById(R.id.layout_theme).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) AppRun.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
        // The grid shows the three active themes.
        assertEquals(3, grid.getAdapter().getCount());
        // Index 2 is technic, which keeps "Crane Truck" and drops "Fire Station".
        grid.performItemClick(null, 2, 2);  // technic, by code
        AppRun.waitFor(() -> !rows(sets).contains("Fire Station") && rows(sets).contains("Crane Truck"));

        sets.getView().findViewById(R.id.layout_theme).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's neutral button opens ThemeListActivity for a result.
        Intent more = shadowOf(main).getNextStartedActivityForResult().intent;
        ThemeListActivity list = Robolectric.buildActivity(ThemeListActivity.class, more).setup().get();
        String themes = String.join("|", AppRun.texts(list.findViewById(R.id.indexableLayout)));
        // The A-Z list puts index letters between theme names, e.g. "C|City|Creator|T|Technic".
        assertTrue(themes, themes.contains("C|City|Creator|T|Technic"));
        assertTrue(AppRun.tap(list.getWindow().getDecorView(), "City"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isFinishing());
        // The picked theme comes back as a result. Filtering by City keeps "Fire Station" and
        // "Police Boat" and drops "Crane Truck" and "Seaside House".
        shadowOf(main).receiveResult(more, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        AppRun.waitFor(() -> rows(sets).contains("Fire Station") && !rows(sets).contains("Crane Truck"));
        assertTrue(rows(sets), rows(sets).contains("Police Boat") && !rows(sets).contains("Seaside House"));
    }
}
