/*
 * Robolectric tests of the model and set search histories: newest-first order, a ten-entry limit,
 * taps moving an entry up, the two histories kept apart, and clearing. They also check that the
 * Models tab's grids open a tapped model. Each test starts the stub server and MainActivity, then
 * opens screens by clicking and building the next started intent. history waits for the loading
 * bar to hide before reading. Tests that depend on order call later() between searches, because
 * entries made in the same second could not be ordered by time.
 */
package com.melribex.brickguide.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melribex.brickguide.AppRun;
import com.melribex.brickguide.R;
import com.melribex.brickguide.ui.brickset.BrickSetListFragment;
import com.melribex.brickguide.ui.brickset.BrickSetSearchActivity;
import com.melribex.brickguide.ui.model.ModelCategoryFragment;
import com.melribex.brickguide.ui.model.ModelDesFragment;
import com.melribex.brickguide.ui.model.ModelInfoActivity;
import com.melribex.brickguide.ui.model.ModelInfoListFragment;
import com.melribex.brickguide.ui.model.ModelLatestFragment;
import com.melribex.brickguide.ui.model.ModelSearchActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubserver.StubServer;

import static com.melribex.brickguide.AppRun.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The search history of the model and set search screens (order, limit, taps, clearing), and the
 * Models tab's grids opening a tapped model.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {
    /**
     * Set by each test; tearDown stops the server.
     */
    private StubServer mServer;

    @After
    public void tearDown() {
        if (mServer != null) mServer.stop();
    }

    /** The model search, opened from the Models tab's search icon. */
    private static ModelSearchActivity openModelSearch(MainActivity main) {
        fragment(main.getSupportFragmentManager(), ModelCategoryFragment.class).getView()
                .findViewById(R.id.iv_search).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ModelSearchActivity.class, intent).setup().get();
    }

    /** The set search, opened from the Bricksets tab's search bar. */
    private static BrickSetSearchActivity openSetSearch(MainActivity main) {
        fragment(main.getSupportFragmentManager(), BrickSetListFragment.class).getView()
                .findViewById(R.id.layout_search).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(BrickSetSearchActivity.class, intent).setup().get();
    }

    /** Types the text and taps search. */
    private static void search(android.app.Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.edit_search)).setText(text);
        screen.findViewById(R.id.btn_search).performClick();
    }

    /** Lets a second pass: the history keeps the time in seconds. */
    private static void later() throws InterruptedException {
        // Sleeping 1100 ms, just over a second, gives the next entry a larger seconds value.
        Thread.sleep(1100);
    }

    /** The history list the screen shows, once loaded: its texts joined by "|". */
    private static String history(android.app.Activity screen) throws Exception {
        View panel = screen.findViewById(R.id.frag_history);
        // Reading only after the loading bar hides avoids seeing a list that is half loaded or
        // empty.
        AppRun.waitFor(() -> panel.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        return AppRun.shown(panel);
    }

    private static void tapHistory(android.app.Activity screen, int position) {
        ListView list = screen.findViewById(R.id.frag_history).findViewById(android.R.id.list);
        // The position serves as the child index and as the id. The visible child matches the
        // adapter position only while the list is not scrolled.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void newestFirstAndATappedEntryMovesUpWithoutACopy() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        ModelSearchActivity first = openModelSearch(main);
        search(first, "truck");
        later();
        search(first, "house");
        ModelSearchActivity second = openModelSearch(main);
        assertEquals("|house|truck|", history(second));
        // The pause gives the tapped entry a newer time, so it moves to the top. The list still
        // has two entries, so the tap updates "truck" rather than adding it again.
        later();
        tapHistory(second, 1);
        assertEquals("truck", ((EditText) second.findViewById(R.id.edit_search)).getText().toString());
        assertEquals("|truck|house|", history(openModelSearch(main)));
    }

    @Test
    public void historyShowsTheTenNewest() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        BrickSetSearchActivity sets = openSetSearch(main);
        search(sets, "first");
        later();
        // Searches "s2" to "s11" follow within the same second or so, but all of them are newer
        // than "first".
        for (int i = 2; i <= 11; i++) search(sets, "s" + i);
        String shown = history(openSetSearch(main));
        // Splitting "|s11|…|s2|" on "|" gives a leading empty string plus ten entries; split drops
        // the trailing empty string. So 11 pieces means ten entries.
        assertEquals(shown, 11, shown.split("\\|").length);
        assertFalse(shown, shown.contains("first"));
    }

    @Test
    public void modelAndSetHistoriesAreKeptApart() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        search(openModelSearch(main), "truck");
        BrickSetSearchActivity typed = openSetSearch(main);
        EditText edit = typed.findViewById(R.id.edit_search);
        edit.setText("6000");
        // The keyboard's search action records the entry just as the button does.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);  // the keyboard's search key
        assertEquals("|truck|", history(openModelSearch(main)));
        BrickSetSearchActivity sets = openSetSearch(main);
        assertEquals("|6000|", history(sets));

        shadowOf(sets).clickMenuItem(R.id.action_clear_history);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An empty history reads "||". Clearing the set history leaves the model history
        // untouched.
        AppRun.waitFor(() -> AppRun.shown(sets.findViewById(R.id.frag_history)).equals("||"));
        assertEquals("|truck|", history(openModelSearch(main)));
    }

    /** The Models tab's page at the index, selected. */
    private static Fragment modelPage(MainActivity main, int index, Class<? extends Fragment> cls) throws Exception {
        ModelCategoryFragment models = fragment(main.getSupportFragmentManager(), ModelCategoryFragment.class);
        ((ViewPager) models.getView().findViewById(R.id.pager)).setCurrentItem(index);
        // Idling lets the newly selected page's fragment be created before the child fragments are
        // scanned.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : models.getChildFragmentManager().getFragments()) {
            // Page 0 is matched by class alone. The other pages share a class and are told apart
            // by their "field_level" argument, which equals their index. Checking index 0 first
            // skips getArguments for that page.
            if (cls.isInstance(f) && (index == 0 || f.getArguments().getInt("field_level") == index)) return f;
        }
        throw new AssertionError("no page " + index);
    }

    /** Taps the model of the name in the page's grid: the intent the app starts. */
    private static Intent tapModel(MainActivity main, Fragment page, String name) throws Exception {
        RecyclerView grid = page.getView().findViewById(R.id.rv_list);
        AppRun.waitFor(() -> AppRun.shown(grid).contains(name));
        // Every visible cell whose texts contain the name is clicked, and then the intent that
        // main recorded is returned.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (AppRun.texts(grid.getChildAt(i)).contains(name)) grid.getChildAt(i).performClick();
        }
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void modelsTabGridsOpenTheTappedModelAndUpGoesBack() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        Intent latest = tapModel(main, modelPage(main, 0, ModelLatestFragment.class), "Small Truck");
        ModelInfoActivity page = Robolectric.buildActivity(ModelInfoActivity.class, latest).setup().get();
        assertTrue(AppRun.texts(fragment(page.getSupportFragmentManager(), ModelDesFragment.class).getView())
                .contains("A small truck to start with."));
        // Up finishes the model page.
        shadowOf(page).clickMenuItem(android.R.id.home);
        assertTrue(page.isFinishing());

        Intent master = tapModel(main, modelPage(main, 3, ModelInfoListFragment.class), "Little House");
        assertEquals(ModelInfoActivity.class.getName(), master.getComponent().getClassName());
        // The grid passes the model's file name, not only its class, in the intent.
        assertEquals("moc_12001_house", master.getStringExtra("model_filename"));
    }
}
