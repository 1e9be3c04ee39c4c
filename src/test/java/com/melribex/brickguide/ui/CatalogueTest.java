package com.melribex.brickguide.ui;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melribex.brickguide.AppRun;
import com.melribex.brickguide.R;
import com.melribex.brickguide.ui.brickset.BrickSetListFragment;
import com.melribex.brickguide.ui.model.ModelCategoryFragment;
import com.melribex.brickguide.ui.model.ModelInfoListFragment;
import com.melribex.brickguide.ui.model.ModelLatestFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The catalogue: the first-run pack, the refresh from the stand-in server, the two lists. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    private StubServer mServer;

    @After
    public void tearDown() {
        if (mServer != null) mServer.stop();
    }

    private static <T extends Fragment> T fragment(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /** The texts of a list fragment's rows, joined by "|". */
    private static String rows(Fragment fragment) {
        RecyclerView list = fragment.getView().findViewById(R.id.rv_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return String.join("|", AppRun.texts(list));
    }

    /** The Models tab's page at the index, selected. */
    private static Fragment modelPage(MainActivity main, int index, Class<? extends Fragment> cls) {
        ModelCategoryFragment models = fragment(main.getSupportFragmentManager(), ModelCategoryFragment.class);
        ((ViewPager) models.getView().findViewById(R.id.pager)).setCurrentItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : models.getChildFragmentManager().getFragments()) {
            if (cls.isInstance(f) && (index == 0 || f.getArguments().getInt("field_level") == index)) return f;
        }
        throw new AssertionError("no page " + index);
    }

    @Test
    public void firstStartOfflineListsThePackedCatalogue() throws Exception {
        AppRun.offline();
        MainActivity main = AppRun.start();
        AppRun.settle();
        assertEquals(main.getString(R.string.error_no_network), ShadowToast.getTextOfLatestToast());

        String sets = rows(fragment(main.getSupportFragmentManager(), BrickSetListFragment.class));
        assertTrue(sets, sets.contains("Fire Station") && sets.contains("Crane Truck") && sets.contains("Seaside House"));
        assertFalse(sets, sets.contains("Police Boat"));

        String latest = rows(modelPage(main, 0, ModelLatestFragment.class));
        assertTrue(latest, latest.contains("Small Truck") && latest.contains("Little House"));
        String beginner = rows(modelPage(main, 1, ModelInfoListFragment.class));
        assertTrue(beginner, beginner.contains("Small Truck") && !beginner.contains("Little House"));
    }
}
