/*
 * Robolectric tests that start MainActivity with the privacy agreement already stored, then check
 * its bottom tab bar and three pages, the exit dialog on back, and the About page with its two
 * links. setUp builds a fresh activity before each test and drains the main looper so page
 * fragments are attached. The page helper then finds a page fragment by class among those the
 * fragment manager holds. Each test works only through that activity's views and Robolectric
 * shadows.
 */
package com.melribex.brickguide.ui;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.SlidingTabLayout;
import com.melribex.brickguide.R;
import com.melribex.brickguide.ui.brickset.BrickSetListFragment;
import com.melribex.brickguide.ui.model.ModelCategoryFragment;
import com.melribex.brickguide.ui.user.UserAgreementActivity;
import com.melribex.brickguide.ui.user.UserPrivacyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's tabs, its exit dialog and the About tab. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Built anew by setUp before every test, so no state carries over between tests.
     */
    private MainActivity mActivity;

    @Before
    public void setUp() {
        // commit() writes synchronously, unlike apply(), so the "PrivacyAgreed" flag is stored
        // before buildActivity runs on the next line.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("PrivacyAgreed", true).commit();
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted to the main looper during setup, such as fragment commits, so the
        // page fragments exist when the tests look them up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first attached fragment that is an instance of cls, or throws an AssertionError
     * naming the class, so a missing page fails with a clear message.
     */
    private Fragment page(Class<?> cls) {
        List<Fragment> fragments = mActivity.getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (cls.isInstance(f)) return f;
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    @Test
    public void threeTabsSwitchPages() {
        // The Models page holds views with the same ids, so take the activity's own two views.
        ViewGroup root = (ViewGroup) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
        // The root layout's child order is relied on: pager first, tab bar second; the casts fail
        // if that order changes.
        ViewPager pager = (ViewPager) root.getChildAt(0);
        CommonTabLayout tabs = (CommonTabLayout) root.getChildAt(1);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Models", tabs.getTitleView(0).getText().toString());
        assertEquals("Sets", tabs.getTitleView(1).getText().toString());
        assertEquals("About", tabs.getTitleView(2).getText().toString());
        SlidingTabLayout modelTabs = page(ModelCategoryFragment.class).getView().findViewById(R.id.tabs);
        // The Models page has its own strip of four category tabs; only the first and last titles
        // are checked.
        assertEquals(4, modelTabs.getTabCount());
        assertEquals("Latest", modelTabs.getTitleView(0).getText().toString());
        assertEquals("Master", modelTabs.getTitleView(3).getText().toString());
        // Called only for their check: page throws when no fragment of that class is attached.
        page(BrickSetListFragment.class);
        page(AboutFragment.class);

        // The tab bar's first child holds one view per tab, so clicking child 1 and then child 2
        // must move the pager to the same index.
        ViewGroup container = (ViewGroup) tabs.getChildAt(0);
        container.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        container.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, tabs.getCurrentTab());
    }

    @Test
    public void backAsksAndYesCloses() {
        // Sends back through the dispatcher, as the system back key would; the test expects a
        // dialog here, not an immediate finish.
        mActivity.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Showing the dialog alone must not close the activity; only the positive button does.
        assertTrue(!mActivity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's posted handling run before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void aboutTabShowsVersionAndOpensPrivacyAndAgreement() {
        AboutFragment about = (AboutFragment) page(AboutFragment.class);
        assertEquals("6.0", ((TextView) about.getView().findViewById(R.id.tv_version)).getText().toString());

        about.getView().findViewById(R.id.btn_privacy).performClick();
        // getNextStartedActivity removes the intent it returns, so the call for the agreement page
        // sees only the intent the second button starts.
        android.content.Intent privacy = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(UserPrivacyActivity.class.getName(), privacy.getComponent().getClassName());
        // The privacy screen is actually built from the captured intent to check that it shows its
        // text.
        UserPrivacyActivity privacyPage = Robolectric.buildActivity(UserPrivacyActivity.class, privacy).setup().get();
        assertTrue(((TextView) privacyPage.findViewById(R.id.tv_privacy)).getText().toString().contains("Privacy policy"));

        about.getView().findViewById(R.id.btn_agreement).performClick();
        android.content.Intent agreement = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(UserAgreementActivity.class.getName(), agreement.getComponent().getClassName());
        UserAgreementActivity agreementPage = Robolectric.buildActivity(UserAgreementActivity.class, agreement).setup().get();
        // The agreement text is gathered from the whole content tree through textOf, since no
        // single view id is looked up for it.
        assertTrue(textOf(agreementPage.findViewById(android.R.id.content)).contains("User agreement"));
    }

    /**
     * Joins the text of every TextView under view, depth first and with no separator; other leaf
     * views add nothing, and a TextView's own children are never visited. Example: a group holding
     * TextViews "User " and "agreement" yields "User agreement".
     */
    private static String textOf(android.view.View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) sb.append(textOf(g.getChildAt(i)));
        }
        return sb.toString();
    }
}
