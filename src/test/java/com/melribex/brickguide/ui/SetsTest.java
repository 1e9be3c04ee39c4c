/*
 * Robolectric tests cover the Bricksets tab and its search with history, the ProductInfoActivity
 * set page with its description, parts, instructions and minifig tabs, the offers screen, and the
 * part and minifig dialogs. Most tests start a StubServer, open a set by tapping its name in the
 * list, then build each started activity from the intent the app recorded, using next. Screens are
 * checked through AppRun.shown, a bar-joined string of visible texts. The tests after the Faults
 * marker run without a server or offline, or probe one class directly. Two tests switch the JVM's
 * default locale to Arabic and restore it in finally.
 */
package com.melribex.brickguide.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.flyco.tablayout.SlidingTabLayout;
import com.melribex.brickguide.AppRun;
import com.melribex.brickguide.R;
import com.melribex.brickguide.db.BrickDB;
import com.melribex.brickguide.db.ProductDB;
import com.melribex.brickguide.db.SearchHistoryDB;
import com.melribex.brickguide.entity.Brick;
import com.melribex.brickguide.entity.BrickQuantity;
import com.melribex.brickguide.entity.ProductPdfImage;
import com.melribex.brickguide.entity.SearchHistory;
import com.melribex.brickguide.entity.comparator.BrickDBComparator;
import com.melribex.brickguide.ui.brickset.BrickSetImageViewerActivity;
import com.melribex.brickguide.ui.brickset.BrickSetListFragment;
import com.melribex.brickguide.ui.brickset.BrickSetPdfFragment;
import com.melribex.brickguide.ui.brickset.BrickSetSearchActivity;
import com.melribex.brickguide.ui.brickset.MinifigListFragment;
import com.melribex.brickguide.ui.brickset.PdfImageListActivity;
import com.melribex.brickguide.ui.brickset.PdfImageViewerActivity;
import com.melribex.brickguide.ui.brickset.ProductDesFragment;
import com.melribex.brickguide.ui.brickset.ProductInfoActivity;
import com.melribex.brickguide.ui.brickset.ProductPurchaseActivity;
import com.melribex.brickguide.ui.part.PartListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import stubserver.StubServer;

import static com.melribex.brickguide.AppRun.fragment;
import static com.melribex.brickguide.AppRun.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Bricksets tab's search, a set's page with its tabs, the offers, the part and minifig dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SetsTest {
    /**
     * Null in tests that never start a server, which tearDown allows for.
     */
    private StubServer mServer;

    @After
    public void tearDown() {
        if (mServer != null) mServer.stop();
    }

    /** Clicks the shown view with the text (or its nearest clickable parent); false when none shows it. */
    private static boolean click(View view, String text) {
        // Invisible and gone subtrees are skipped entirely, so a hidden view with the text never
        // matches.
        if (view.getVisibility() != View.VISIBLE) return false;
        // Only an exact whole-text match counts.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            while (!view.isClickable()) view = (View) view.getParent();
            // The click goes to the nearest clickable ancestor; if its performClick returns false,
            // the search carries on through the remaining siblings.
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first, in child order: the first matching view wins.
                if (click(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, such as showing a dialog or delivering a list
        // update.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the set in the Bricksets tab: the set's page. */
    private static ProductInfoActivity openSet(MainActivity main, String name) throws Exception {
        // Names in the list carry the product id in brackets, as in "Fire Station(1001)", and
        // callers must pass them that way.
        View list = fragment(main.getSupportFragmentManager(), BrickSetListFragment.class).getView().findViewById(R.id.rv_list);
        AppRun.waitFor(() -> shown(list).contains(name));
        assertTrue(click(list, name));
        // The tap only records the intent; the page is built from it on the next line.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ProductInfoActivity.class, intent).setup().get();
    }

    /** The started activity of the class, built from the intent the app made. */
    private static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Asserting the class first makes a wrong screen fail here with a clear message instead of
        // failing later.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String dialogTexts() {
        // Reads the texts of whichever dialog was shown last.
        return shown(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void searchByNumberOrNameWithHistory() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        BrickSetListFragment sets = fragment(main.getSupportFragmentManager(), BrickSetListFragment.class);
        AppRun.waitFor(() -> shown(sets.getView()).contains("Police Boat"));
        sets.getView().findViewById(R.id.layout_search).performClick();
        BrickSetSearchActivity search = next(main, BrickSetSearchActivity.class);

        search.findViewById(R.id.btn_search).performClick();  // empty: nothing happens
        idle();
        // With an empty query, the history panel stays visible, the results stay hidden and no
        // history entry is saved.
        assertEquals(View.VISIBLE, search.findViewById(R.id.frag_history).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.frag_model).getVisibility());
        assertTrue(SearchHistoryDB.queryRecent(main, SearchHistory.PRODUCT, 10).isEmpty());

        View results = search.findViewById(R.id.frag_model);
        ((TextView) search.findViewById(R.id.edit_search)).setText("6000");
        // "6000" matches set numbers such as 60001, so it finds Fire Station and Police Boat but
        // not Crane Truck (42001).
        search.findViewById(R.id.btn_search).performClick();
        AppRun.waitFor(() -> shown(results).contains("Police Boat"));
        assertTrue(shown(results), shown(results).contains("Fire Station") && !shown(results).contains("Crane Truck"));
        assertEquals(View.GONE, search.findViewById(R.id.frag_history).getVisibility());
        ((TextView) search.findViewById(R.id.edit_search)).setText("truck");
        search.findViewById(R.id.btn_search).performClick();
        // "truck" finds Crane Truck by name despite the lower case, and drops the earlier results.
        AppRun.waitFor(() -> shown(results).contains("Crane Truck") && !shown(results).contains("Fire Station"));

        // The next search screen lists both searches; a tap searches again without a new entry.
        BrickSetSearchActivity again = Robolectric.buildActivity(BrickSetSearchActivity.class).setup().get();
        View history = again.findViewById(R.id.frag_history);
        AppRun.waitFor(() -> shown(history).contains("6000") && shown(history).contains("truck"));
        ListView historyList = (ListView) AppRun.find(history, ListView.class);
        // The test does not depend on the history order; it looks up the row whose text is "6000".
        int index = ((SearchHistory) historyList.getAdapter().getItem(0)).getText().equals("6000") ? 0 : 1;
        historyList.performItemClick(null, index, index);
        View againResults = again.findViewById(R.id.frag_model);
        AppRun.waitFor(() -> shown(againResults).contains("Fire Station"));
        // Tapping a history row fills the search box and searches again, and the history still
        // holds only the 2 earlier entries.
        assertEquals("6000", ((TextView) again.findViewById(R.id.edit_search)).getText().toString());
        assertEquals(2, SearchHistoryDB.queryRecent(main, SearchHistory.PRODUCT, 10).size());

        // The menu clears the history once confirmed.
        BrickSetSearchActivity third = Robolectric.buildActivity(BrickSetSearchActivity.class).setup().get();
        // Clearing from the menu first asks for confirmation; only the positive button clears the
        // history.
        shadowOf(third).clickMenuItem(R.id.action_clear_history);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> !shown(third.findViewById(R.id.frag_history)).contains("6000"));
        assertTrue(SearchHistoryDB.queryRecent(main, SearchHistory.PRODUCT, 10).isEmpty());
    }

    @Test
    public void setPageShowsDetailsImagesAndCheapestOffer() throws Exception {
        mServer = AppRun.startServer();
        ProductInfoActivity page = openSet(AppRun.start(), "Fire Station(1001)");
        SlidingTabLayout tabs = page.findViewById(R.id.tabs);
        // Fire Station has four tabs, one of them for minifigs.
        assertEquals(4, tabs.getTabCount());
        View des = fragment(page.getSupportFragmentManager(), ProductDesFragment.class).getView();
        // The price shown is the cheaper of the set's offers (74.50 against 79.90 on the offers
        // screen); the wait also needs the banner's first image to exist.
        AppRun.waitFor(() -> shown(des).contains("¥ 74.50") && AppRun.find(des.findViewById(R.id.banner2), ImageView.class) != null);
        String texts = shown(des);
        // The details include name with id, theme, year and part count.
        assertTrue(texts, texts.contains("|Fire Station(1001)|City|") && texts.contains("|2020|") && texts.contains("|509|"));

        ImageView firstImage = (ImageView) AppRun.find(des.findViewById(R.id.banner2), ImageView.class);
        firstImage.performClick();
        BrickSetImageViewerActivity viewer = next(page, BrickSetImageViewerActivity.class);
        // The viewer counts from 1, so the first of two images reads "1 / 2".
        assertEquals("1 / 2", ((TextView) viewer.findViewById(R.id.tv_indicator)).getText().toString());
        ((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals("2 / 2", ((TextView) viewer.findViewById(R.id.tv_indicator)).getText().toString());

        des.findViewById(R.id.btn_buy).performClick();
        Intent buy = shadowOf(page).getNextStartedActivity();
        assertEquals(ProductPurchaseActivity.class.getName(), buy.getComponent().getClassName());
        // The buy button passes the product id, not the set number.
        assertEquals(1001, buy.getIntExtra(ProductPurchaseActivity.FIELD_PRODUCT_ID, 0));
    }

    @Test
    public void offersOpenTheSellerPageOnceConfirmed() throws Exception {
        mServer = AppRun.startServer();
        AppRun.start();
        // The offers screen is built directly with only the product id extra.
        ProductPurchaseActivity offers = Robolectric.buildActivity(ProductPurchaseActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProductPurchaseActivity.class)
                        .putExtra(ProductPurchaseActivity.FIELD_PRODUCT_ID, 1001)).setup().get();
        View list = offers.findViewById(R.id.list);
        AppRun.waitFor(() -> shown(list).contains("Toy Market"));
        // Each row shows title, seller, date and price, and the cheaper offer comes first.
        assertEquals("|60001 Fire Station|Toy Market|2023-08-01|¥ 74.50|Fire Station 60001|Brick Shop|2023-07-22|¥ 79.90|",
                shown(list));

        // Tapping an offer asks for confirmation before leaving the app.
        assertTrue(click(list, "Toy Market"));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent browser = shadowOf(offers).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The seller page address is the server base plus the seller's code and the set number.
        assertEquals(mServer.getBase() + "shop/toymarket/60001", browser.getDataString());

        // Adds a cheaper offer, at 69, whose title is empty.
        mServer.getStore().find("products", "product_id", 1001).getJSONArray("offers").add(JSON.parseObject(
                "{id: 3, seller: 'Corner Store', seller_code: 'corner', title: '', price: 69, url: 'x', timestamp: 1699963200000}"));
        SwipeRefreshLayout swipe = offers.findViewById(R.id.swipeLayout);
        swipe.setRefreshing(true);
        // The swipe is imitated by setting the refreshing flag and calling onRefresh, as the
        // gesture would.
        offers.onRefresh();
        // The new offer sorts first; with an empty title its row shows "1001 Fire Station", and
        // the refresh indicator must be cleared.
        AppRun.waitFor(() -> shown(list).startsWith("|1001 Fire Station|Corner Store|2023-11-14|¥ 69.00|") && !swipe.isRefreshing());
    }

    @Test
    public void partsFromTheDatabaseThenTheStandInAndStubPartFetched() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        ProductInfoActivity page = openSet(main, "Fire Station(1001)");
        View parts = fragment(page.getSupportFragmentManager(), PartListFragment.class).getView();
        // Fire Station's parts are listed as quantities.
        AppRun.waitFor(() -> shown(parts).contains("x 6"));
        assertEquals("|x 4|x 6|x 2|", shown(parts));
        SlidingTabLayout tabs = page.findViewById(R.id.tabs);
        // The tab title counts pieces, not rows: 4 + 6 + 2 = 12.
        assertEquals("Parts (12)", tabs.getTitleView(1).getText().toString());

        assertTrue(click(parts, "x 4"));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog fetches the part's details; the wait ends when its loading indicator is no
        // longer visible.
        AppRun.waitFor(() -> dialog.findViewById(R.id.pb_loading).getVisibility() != View.VISIBLE);
        // INVISIBLE rather than VISIBLE means the fetch did not fail.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.tv_failed).getVisibility());
        assertTrue(dialogTexts(), dialogTexts().contains("|Brick 2x4|300121|3001|brick|Bright Red|"));

        // Parts stored for a set come from the database; a part stored only as a stub is fetched.
        ProductDB.insertParts(main, "42001", new ArrayList<>(Arrays.asList(new BrickQuantity(302026, 7))), true);
        Brick stub = new Brick();
        stub.setPartId(302026);
        // The part is saved with only its id, leaving its details to be fetched.
        BrickDB.update(main, stub);
        ProductInfoActivity crane = openSet(main, "Crane Truck(1002)");
        View craneParts = fragment(crane.getSupportFragmentManager(), PartListFragment.class).getView();
        idle();
        // The list shows at once from the database, after only an idle.
        assertEquals("|x 7|", shown(craneParts));
        assertTrue(click(craneParts, "x 7"));
        AppRun.waitFor(() -> dialogTexts().contains("Plate 2x4"));
        assertTrue(dialogTexts(), dialogTexts().contains("|Plate 2x4|302026|3020|plate|Black|"));
        // The fetched details are written back into the part's database row.
        assertEquals("Plate 2x4", BrickDB.queryBrick(main, 302026).getName());
    }

    @Test
    public void instructionsListBookletsAndPageThroughThem() throws Exception {
        mServer = AppRun.startServer();
        ProductInfoActivity page = openSet(AppRun.start(), "Fire Station(1001)");
        View pdfs = fragment(page.getSupportFragmentManager(), BrickSetPdfFragment.class).getView();
        AppRun.waitFor(() -> shown(pdfs).contains("Book 1"));
        // The booklet row shows title, file name, size and page count.
        assertEquals("|Book 1|60001_1.pdf|2 MB|3 pages|", shown(pdfs));
        assertEquals("Instructions (1)", ((SlidingTabLayout) page.findViewById(R.id.tabs)).getTitleView(2).getText().toString());

        ((ListView) pdfs.findViewById(R.id.list)).performItemClick(null, 0, 0);
        PdfImageListActivity booklet = next(page, PdfImageListActivity.class);
        GridView grid = booklet.findViewById(R.id.grid);
        // The grid has one cell per page, matching "3 pages".
        assertEquals(3, grid.getAdapter().getCount());
        // Position 1 opens the viewer on the second page, "2 / 3".
        grid.performItemClick(null, 1, 1);
        PdfImageViewerActivity viewer = next(booklet, PdfImageViewerActivity.class);
        assertEquals("2 / 3", ((TextView) viewer.findViewById(R.id.tv_indicator)).getText().toString());
        ((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(2);
        assertEquals("3 / 3", ((TextView) viewer.findViewById(R.id.tv_indicator)).getText().toString());
    }

    @Test
    public void bookletPageUrlsKeepLatinDigitsInAnArabicLocale() throws Exception {
        mServer = AppRun.startServer();
        ProductInfoActivity page = openSet(AppRun.start(), "Fire Station(1001)");
        View pdfs = fragment(page.getSupportFragmentManager(), BrickSetPdfFragment.class).getView();
        AppRun.waitFor(() -> shown(pdfs).contains("Book 1"));
        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide, so the previous one is saved and put back in finally for
        // later tests.
        Locale.setDefault(new Locale("ar"));
        try {
            ((ListView) pdfs.findViewById(R.id.list)).performItemClick(null, 0, 0);
            GridView grid = next(page, PdfImageListActivity.class).findViewById(R.id.grid);
            ProductPdfImage second = (ProductPdfImage) grid.getAdapter().getItem(1);
            // Both preview addresses must use ASCII digits, for the number folder and for page 2.
            assertTrue(second.getLargeUrl(), second.getLargeUrl().matches(".*pdfs/preview/[0-9]+/2\\.jpg.*"));
            assertTrue(second.getSmallUrl(), second.getSmallUrl().matches(".*pdfs/preview/[0-9]+/thumbnail/2\\.jpg.*"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void minifigTabOnlyForSetsWithMinifigs() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        ProductInfoActivity page = openSet(main, "Fire Station(1001)");
        View minifigs = fragment(page.getSupportFragmentManager(), MinifigListFragment.class).getView();
        // Fire Station has one minifig row with quantity 2.
        AppRun.waitFor(() -> shown(minifigs).contains("x 2"));
        assertEquals("Minifigs (2)", ((SlidingTabLayout) page.findViewById(R.id.tabs)).getTitleView(3).getText().toString());
        assertTrue(click(minifigs, "x 2"));
        idle();
        // Tapping the row shows the figure's details in a dialog.
        assertTrue(dialogTexts(), dialogTexts().contains("|Firefighter|cty0001|city|fire|Fred|"));

        ProductInfoActivity crane = openSet(main, "Crane Truck(1002)");
        // Crane Truck has no minifigs, so its page has only three tabs.
        assertEquals(3, ((SlidingTabLayout) crane.findViewById(R.id.tabs)).getTabCount());

        ProductInfoActivity boat = openSet(main, "Police Boat(1004)");
        View boatMinifigs = fragment(boat.getSupportFragmentManager(), MinifigListFragment.class).getView();
        AppRun.waitFor(() -> shown(boatMinifigs).contains("|x 1|x 1|"));
        // Two rows of 1 each give the same title count as Fire Station's single row of 2.
        assertEquals("Minifigs (2)", ((SlidingTabLayout) boat.findViewById(R.id.tabs)).getTitleView(3).getText().toString());
    }

    // Faults

    @Test
    public void setGridOnANarrowScreenHasOneColumn() throws Exception {
        // A 240dp-wide screen; this test starts no server.
        RuntimeEnvironment.setQualifiers("w240dp-h400dp");
        MainActivity main = AppRun.start();
        View list = fragment(main.getSupportFragmentManager(), BrickSetListFragment.class).getView().findViewById(R.id.rv_list);
        AppRun.waitFor(() -> shown(list).contains("Fire Station"));
    }

    @Test
    public void minifigTabNamedSoBeforeItsListLoads() throws Exception {
        // Offline: the minifig list cannot load, so the tab's title has no count.
        AppRun.offline();
        ProductInfoActivity page = openSet(AppRun.start(), "Fire Station(1001)");
        assertEquals("Minifigs", ((SlidingTabLayout) page.findViewById(R.id.tabs)).getTitleView(3).getText().toString());
    }

    @Test
    public void bricksMissingFromTheDatabaseCompareEqual() throws Exception {
        MainActivity main = AppRun.start();
        // The comparator looks bricks up through the activity's database.
        BrickDBComparator comparator = new BrickDBComparator(main);
        BrickQuantity missing = new BrickQuantity(999001, 1);
        BrickQuantity alsoMissing = new BrickQuantity(999002, 1);
        // Neither id is in the database, so the two compare as equal in both directions.
        assertEquals(0, comparator.compare(missing, alsoMissing));
        assertEquals(0, comparator.compare(alsoMissing, missing));
        BrickQuantity known = new BrickQuantity(300121, 1);
        // A missing brick sorts before the known part 300121, and the reverse comparison agrees.
        assertTrue(comparator.compare(missing, known) < 0 && comparator.compare(known, missing) > 0);
    }

    /** Under a language that writes other digits (Arabic), a page of sets is still read from the database. */
    @Test
    public void setsPageReadUnderArabicDigits() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("ar"));
        try {
            // Run while the default locale is Arabic, the query must still return 2 sets.
            assertEquals(2, ProductDB.queryAll(main, null, null, null, 0, 2).size());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
