package com.melribex.brickguide.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.melribex.brickguide.AppRun;
import com.melribex.brickguide.R;
import com.melribex.brickguide.ui.brickset.BrickSetListFragment;
import com.melribex.brickguide.ui.brickset.BrickSetSearchActivity;
import com.melribex.brickguide.ui.model.ModelCategoryFragment;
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
import static org.robolectric.Shadows.shadowOf;

/** The search history of the model and set search screens: order, limit, taps and clearing. */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {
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
        Thread.sleep(1100);
    }

    /** The history list the screen shows, once loaded: its texts joined by "|". */
    private static String history(android.app.Activity screen) throws Exception {
        View panel = screen.findViewById(R.id.frag_history);
        AppRun.waitFor(() -> panel.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        return AppRun.shown(panel);
    }

    private static void tapHistory(android.app.Activity screen, int position) {
        ListView list = screen.findViewById(R.id.frag_history).findViewById(android.R.id.list);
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
        for (int i = 2; i <= 11; i++) search(sets, "s" + i);
        String shown = history(openSetSearch(main));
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
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);  // the keyboard's search key
        assertEquals("|truck|", history(openModelSearch(main)));
        BrickSetSearchActivity sets = openSetSearch(main);
        assertEquals("|6000|", history(sets));

        shadowOf(sets).clickMenuItem(R.id.action_clear_history);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> AppRun.shown(sets.findViewById(R.id.frag_history)).equals("||"));
        assertEquals("|truck|", history(openModelSearch(main)));
    }
}
