/*
 * Checks the splash screen's first-run privacy consent and its handoff to MainActivity under
 * Robolectric. Each test builds a fresh SplashActivity and advances the main looper by 1100 ms
 * before looking for the consent dialog. agreeToPrivacy pre-stores the PrivacyAgreed flag, so the
 * later-start case expects no dialog.
 */
package com.melribex.brickguide.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.melribex.brickguide.R;
import com.melribex.brickguide.AppRun;
import com.melribex.brickguide.app.LGApplication;
import com.melribex.brickguide.storage.InternalData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: splash screen, privacy consent, loading, and MainActivity with its tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static void agreeToPrivacy() {
        // commit rather than apply writes synchronously, so the flag is stored before the splash
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("PrivacyAgreed", true).commit();
    }

    private static SplashActivity startSplash() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @Test
    public void firstStartAskedForConsentLoadsDataOnAgree() throws Exception {
        SplashActivity splash = startSplash();
        // The version label shows the app's version name, 6.0.
        assertEquals("6.0", ((TextView) splash.findViewById(R.id.tv_version)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Application app = RuntimeEnvironment.getApplication();
        // Agreeing starts data loading, and MainActivity is started only after it; so this polls
        // rather than idling once.
        AppRun.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("PrivacyAgreed", false));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Initialization effects: the application reports itself inited, the lgdata.db database
        // exists and the model directory is set.
        assertTrue(((LGApplication) app).isInited());
        assertTrue(app.getDatabasePath("lgdata.db").exists());
        assertNotNull(InternalData.getModelDir());
    }

    @Test
    public void firstStartRejectClosesTheSplash() {
        SplashActivity splash = startSplash();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the negative button's posted handling, so the activity is finishing before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Rejecting leaves the flag unset, so the next start asks again.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(splash).getBoolean("PrivacyAgreed", false));
    }

    @Test
    public void laterStartGoesStraightToMain() throws Exception {
        agreeToPrivacy();
        SplashActivity splash = startSplash();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // With consent already stored, no dialog has been shown at all.
        assertNull(ShadowDialog.getLatestDialog());
        AppRun.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
