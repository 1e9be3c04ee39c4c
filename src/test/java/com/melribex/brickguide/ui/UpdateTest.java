/*
 * Exercises the update check that runs when MainActivity starts and from AboutActivity's check
 * button, plus the About screen's other links. newerVersion edits the stub server's app_versions
 * row so the check sees a higher version code. awaitUpdateDialog polls the fragment manager for
 * UpdateNotifyDialogFragment and returns its AlertDialog, and press taps a button and idles so the
 * posted handler runs. Downloads are followed through the storage permission request, the progress
 * dialog and the install intent built with FileProvider. setUp clears FileProvider's static cache
 * before each test, and tearDown stops the server.
 */
package com.melribex.brickguide.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melribex.brickguide.AppRun;
import com.melribex.brickguide.R;
import com.melribex.brickguide.ui.update.UpdateNotifyDialogFragment;
import com.melribex.brickguide.ui.user.UserAgreementActivity;
import com.melribex.brickguide.ui.user.UserPrivacyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update check at the start and on the About screen, the APK download, and the About screen. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Used both to grant in the shadow app and to compare with the permissions the app requested.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private StubServer mServer;

    /**
     * Forgets the FileProvider's cached roots, as a new process of the app starts without them;
     * Robolectric keeps the class loaded with the files folder of an earlier test.
     */
    @Before
    public void setUp() throws Exception {
        // Stale cached roots would map content URIs to an earlier test's files directory, and the
        // expected install URI would not match this test's file.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        if (mServer != null) mServer.stop();
    }

    /** Puts version 6.1 (code 65, above the app's 64) in the stand-in, downloadable at the URL. */
    private void newerVersion(String url) {
        // fluentPut chains on the stored JSONObject row; the url may keep a ${base} placeholder
        // for the server address.
        mServer.getStore().find("app_versions", "pkg_name", "com.melribex.brickguide").fluentPut("versionCode", 65)
                .fluentPut("versionName", "6.1").fluentPut("content", "Faster set lists").put("url", url);
    }

    /** The update dialog fragment the activity shows, or null. */
    private static UpdateNotifyDialogFragment updateDialog(FragmentActivity activity) {
        // Looks the dialog up by type rather than by tag and returns the first match.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof UpdateNotifyDialogFragment) return (UpdateNotifyDialogFragment) f;
        }
        return null;
    }

    /** The update dialog once the activity shows it. */
    private static AlertDialog awaitUpdateDialog(FragmentActivity activity) throws InterruptedException {
        // Both checks are needed: the fragment is added before its dialog is created, so getDialog
        // can still be null right after the fragment appears.
        AppRun.waitFor(() -> updateDialog(activity) != null && updateDialog(activity).getDialog() != null);
        return (AlertDialog) updateDialog(activity).getDialog();
    }

    /** Taps a button of the dialog; the dialog hands the tap on through the main looper. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AboutActivity about(MainActivity main) {
        return Robolectric.buildActivity(AboutActivity.class, new Intent(main, AboutActivity.class)).setup().get();
    }

    @Test
    public void newerVersionAtStartDownloadsTheApkOnceStorageIsGrantedAndInstallsIt() throws Exception {
        mServer = AppRun.startServer();
        newerVersion("${base}files/app/brickguide.apk");
        MainActivity main = AppRun.start();
        AlertDialog dialog = awaitUpdateDialog(main);
        // The first three texts in the dialog's view tree are the title, the version name and the
        // release notes set by newerVersion.
        assertEquals(Arrays.asList("A new version is available", "6.1", "Faster set lists"),
                AppRun.texts(dialog.getWindow().getDecorView()).subList(0, 3));
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // The positive button first asks for storage with request code 402; Robolectric also
        // records that request as a started ACTION_REQUEST_PERMISSIONS activity, which is consumed
        // here so the install intent comes next.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(402, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        // A denial must not start the download, so the latest dialog is not a ProgressDialog.
        main.onRequestPermissionsResult(402, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        // Granting in the shadow application before the callback keeps any permission check the
        // callback makes consistent with the granted result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        main.onRequestPermissionsResult(402, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Downloading…", shadowOf(progress).getMessage().toString());
        // The download runs in the background; the install intent appears only when it finishes.
        AppRun.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file saved under getFilesDir maps through the provider's files root to this content
        // URI.
        assertEquals(Uri.parse("content://com.melribex.brickguide.fileprovider/files/brickguide_update.apk"), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The path is relative to the working directory where the stub server's data lives; the
        // saved APK must match it byte for byte.
        byte[] served = Files.readAllBytes(new File("stubs/server/data/files/app/brickguide.apk").toPath());
        assertArrayEquals(served, Files.readAllBytes(new File(main.getFilesDir(), "brickguide_update.apk").toPath()));
        // Progress and max both equal the file length, so the dialog tracked the whole body, and
        // it is dismissed afterwards.
        assertEquals(served.length, progress.getProgress());
        assertEquals(served.length, progress.getMax());
        assertFalse(progress.isShowing());
    }

    @Test
    public void laterClosesTheDialogAndAboutsCheckOpensANonApkUpdateInTheBrowser() throws Exception {
        mServer = AppRun.startServer();
        newerVersion("${base}download/brickguide.html");
        MainActivity main = AppRun.start();
        AlertDialog dialog = awaitUpdateDialog(main);
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        // settle lets the fragment removal commit, so updateDialog finds nothing afterwards.
        AppRun.settle();
        assertFalse(dialog.isShowing());
        assertNull(updateDialog(main));
        assertNull(shadowOf(main).getNextStartedActivity());

        AboutActivity about = about(main);
        about.findViewById(R.id.btn_check_version).performClick();
        // A URL that is not an APK opens in a browser through ACTION_VIEW, with no permission
        // request.
        press(awaitUpdateDialog(about), DialogInterface.BUTTON_POSITIVE);
        Intent browser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(mServer.getBase() + "download/brickguide.html"), browser.getData());
    }

    @Test
    public void equalVersionShowsNothingAtStartAndTheLatestHintOnAbout() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        AboutActivity about = about(main);
        about.findViewById(R.id.btn_check_version).performClick();
        // With the stored version equal to the app's, the manual check only shows a toast, and the
        // start check shows nothing.
        AppRun.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("This is the latest version", ShadowToast.getTextOfLatestToast());
        AppRun.settle();
        assertNull(updateDialog(main));
        assertNull(updateDialog(about));

        // A failed check (the stand-in knows no such app) says nothing.
        mServer.getStore().find("app_versions", "pkg_name", "com.melribex.brickguide").put("pkg_name", "other.app");
        about.findViewById(R.id.btn_check_version).performClick();
        AppRun.settle();
        // The count stays at 1, so the failed check added no toast.
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(updateDialog(about));
    }

    @Test
    public void apkTheStandInLacksReportsAFailedDownload() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        // Set after start, so the startup check sees an equal version and only the About check
        // finds 6.1.
        newerVersion("${base}files/app/missing.apk");
        // Granted up front, so pressing the update button goes straight to the download.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        AboutActivity about = about(main);
        about.findViewById(R.id.btn_check_version).performClick();
        press(awaitUpdateDialog(about), DialogInterface.BUTTON_POSITIVE);
        // Waits until the progress dialog has given way to the appcompat AlertDialog that reports
        // the failure; the type check also excludes the platform AlertDialog of the update prompt.
        AppRun.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        Dialog failed = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.texts(failed.getWindow().getDecorView()).contains("The download failed"));
        // No install intent follows a failed download.
        assertNull(shadowOf(about).getNextStartedActivity());
    }

    @Test
    public void apkServedWithoutALengthIsInstalled() throws Exception {
        mServer = AppRun.startServer();
        byte[] apk = Files.readAllBytes(new File("stubs/server/data/files/app/brickguide.apk").toPath());
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/brickguide.apk", exchange -> {
            exchange.sendResponseHeaders(200, 0);  // no Content-Length: the body comes chunked
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        });
        chunked.start();
        // try/finally stops this extra server even when an assertion fails, because tearDown only
        // stops mServer.
        try {
            MainActivity main = AppRun.start();
            // The URL is absolute here, so no ${base} placeholder applies.
            newerVersion("http://127.0.0.1:" + chunked.getAddress().getPort() + "/brickguide.apk");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
            AboutActivity about = about(main);
            about.findViewById(R.id.btn_check_version).performClick();
            press(awaitUpdateDialog(about), DialogInterface.BUTTON_POSITIVE);
            AppRun.waitFor(() -> shadowOf(about).peekNextStartedActivity() != null);
            assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());
            // Without a Content-Length the body must be read until the stream ends; the saved file
            // still has to match every byte.
            assertArrayEquals(apk, Files.readAllBytes(new File(main.getFilesDir(), "brickguide_update.apk").toPath()));
        } finally {
            chunked.stop(0);
        }
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheStoreAndThePages() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        AboutActivity about = about(main);
        assertEquals("6.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());

        about.findViewById(R.id.btn_rate_app).performClick();
        Intent market = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // Rating opens the store's details page for the package, with FLAG_ACTIVITY_NEW_TASK set.
        assertEquals(Uri.parse("market://details?id=com.melribex.brickguide"), market.getData());
        assertTrue((market.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        about.findViewById(R.id.btn_privacy).performClick();
        // The privacy and agreement buttons each start their own activity, checked by class name.
        assertEquals(UserPrivacyActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        about.findViewById(R.id.btn_agreement).performClick();
        assertEquals(UserAgreementActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }
}
