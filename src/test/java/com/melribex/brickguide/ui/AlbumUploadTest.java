/*
 * Robolectric tests drive the album upload screen against a StubServer. Each test starts the
 * server, logs a user in and writes noise photos into the Pictures folder. `pick` then opens the
 * upload screen and chooses grid cells in the image picker. A tap on the upload button starts the
 * work, and the test waits for the result text before it checks the views and the server Store's
 * rows. `mServer` is shared with `tearDown`, which stops it after every test so the next one
 * starts on a fresh server.
 */
package com.melribex.brickguide.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.melribex.brickguide.AppRun;
import com.melribex.brickguide.R;
import com.melribex.brickguide.ui.album.AlbumImageUploadActivity;
import com.melribex.brickguide.util.MD5Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Uploading images to an album: pick, shrink, sign, upload, submit; a refused sign; a cancel. */
@RunWith(RobolectricTestRunner.class)
public class AlbumUploadTest {
    /**
     * Set by each test; `tearDown` checks it for null because a test can fail before it starts a
     * server.
     */
    private StubServer mServer;

    @After
    public void tearDown() {
        if (mServer != null) mServer.stop();
    }

    /** A photo of noise (w x h) saved in the device's Pictures folder, modified at the given second. */
    private static File photo(String name, int w, int h, long modified) throws Exception {
        // Noise pixels barely compress, so a 1200x900 PNG stays far above the size limit the
        // upload enforces.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Seeded with the width, so photos of equal width get identical pixels and photos of
        // different widths differ.
        Random random = new Random(w);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.setRGB(x, y, random.nextInt());
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        file.getParentFile().mkdirs();
        // The format follows the extension: a name ending in ".png" is written as PNG, and any
        // other name as JPEG.
        ImageIO.write(image, name.endsWith(".png") ? "png" : "jpg", file);
        // `setLastModified` takes milliseconds, hence seconds times 1000; the picker orders photos
        // by this time, newest first.
        file.setLastModified(modified * 1000);
        return file;
    }

    /** The upload screen of album 201 as the album page opens it, with the grid cells picked. */
    private AlbumImageUploadActivity pick(int... cells) throws Exception {
        MainActivity main = AppRun.start();
        Intent intent = new Intent(main, AlbumImageUploadActivity.class).putExtra("album_id", 201);
        AlbumImageUploadActivity upload = Robolectric.buildActivity(AlbumImageUploadActivity.class, intent).setup().get();
        RecyclerView picked = upload.findViewById(R.id.recyclerView);
        // Position 0 of the picked list is the cell that opens the picker. It stays in the list,
        // so after picking the list holds cells.length + 1 items.
        picked.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent toPicker = shadowOf(upload).getNextStartedActivity();
        // The picker class is read from the started intent, so the test builds whichever activity
        // the upload screen asked for.
        Activity picker = Robolectric.buildActivity(Class.forName(toPicker.getComponent().getClassName())
                .asSubclass(Activity.class), toPicker).setup().get();
        GridView grid = (GridView) AppRun.find(picker.getWindow().getDecorView(), GridView.class);
        // Grid indexes are picker cells; the caller's comment places the camera cell at 0, so
        // photos start at 1.
        for (int cell : cells) grid.performItemClick(null, cell, cell);
        Button done = (Button) AppRun.find(picker.getWindow().getDecorView(), Button.class);
        // The button counts the picks against a limit of 10, e.g. "Done (3/10)" after three picks.
        assertEquals("Done (" + cells.length + "/10)", done.getText().toString());
        done.performClick();
        // The picker's result code and intent are delivered to the upload screen by hand, as the
        // system would on return.
        shadowOf(upload).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppRun.settle();
        assertEquals(cells.length + 1, picked.getAdapter().getItemCount());
        return upload;
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // A hidden view reads as "", so `waitFor` on `tv_result` passes only once a result is
        // actually shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private List<JSONObject> images() {
        // Album 201 starts with three rows in the Store, which is why the tests expect 3 when
        // nothing got through.
        return mServer.getStore().rows("album_images", i -> i.getIntValue("album_id") == 201);
    }

    @Test
    public void uploadShrinksUploadsAndSubmitsPickedImagesOnce() throws Exception {
        mServer = AppRun.startServer();
        AppRun.login(mServer, 2);
        File big = photo("big.png", 1200, 900, 1000);
        File small = photo("small.jpg", 200, 150, 2000);
        // copy.jpg has the same bytes as small.jpg but a newer time, so it is listed first and its
        // MD5 duplicates the other's.
        Files.copy(small.toPath(), new File(small.getParent(), "copy.jpg").toPath());
        new File(small.getParent(), "copy.jpg").setLastModified(3000 * 1000);
        String smallMd5 = MD5Utils.md5(Files.newInputStream(small.toPath()));
        // 6 * 512 * 1024 is 3 MB, so the PNG is at least six times the 512 KB bound asserted on
        // the shrunk upload.
        assertTrue(big.length() > 6 * 512 * 1024);

        // Newest first after the camera cell: copy.jpg, small.jpg, big.png.
        AlbumImageUploadActivity upload = pick(3, 2, 1);
        // Picks 3, 2, 1 are big.png, small.jpg, copy.jpg. copy.jpg repeats small.jpg's MD5, so it
        // is the one counted as already uploaded.
        upload.findViewById(R.id.btn_upload).performClick();
        AppRun.waitFor(() -> !text(upload, R.id.tv_result).isEmpty());
        // Two of three uploaded, one skipped as a duplicate, and the bar at 100 after "Uploading 3
        // / 3".
        assertEquals("2 images uploaded|Uploading 3 / 3|1 images were already uploaded and were skipped|100",
                text(upload, R.id.tv_result) + "|" + text(upload, R.id.tv_progress) + "|"
                        + text(upload, R.id.tv_warning) + "|"
                        + ((ProgressBar) upload.findViewById(R.id.pb_uploading)).getProgress());

        // The stand-in holds the two images as submitted, the big one shrunk, each served at its URL.
        List<JSONObject> images = images();
        // 3 existing rows plus 2 new make 5, and the album's own count is raised to match.
        assertEquals(5, images.size());
        assertEquals(5, mServer.getStore().find("albums", "id", 201).getIntValue("count"));
        // New rows follow the pick order, so the shrunk big.png is at index 3 and small.jpg at
        // index 4.
        JSONObject shrunk = images.get(3);
        JSONObject kept = images.get(4);
        assertEquals("2|0|small|200x150|" + smallMd5 + "|" + small.length(),
                kept.get("user_id") + "|" + kept.get("status") + "|" + kept.get("filename") + "|"
                        + kept.get("width") + "x" + kept.get("height") + "|" + kept.get("md5") + "|" + kept.get("size"));
        // 1200x900 comes back as 489x367, still about 4:3 (489 / 367 ≈ 1.33).
        assertEquals("big|489x367", shrunk.get("filename") + "|" + shrunk.get("width") + "x" + shrunk.get("height"));
        assertTrue(shrunk.getIntValue("size") <= 512 * 1024);
        for (JSONObject image : images.subList(3, 5)) {
            // Stored URLs hold a ${base} placeholder that is replaced with the server's base
            // before fetching. The served bytes must hash to the recorded MD5.
            try (InputStream in = new URL(image.getString("url").replace("${base}", mServer.getBase())).openStream()) {
                assertEquals(image.getString("md5"), MD5Utils.md5(in));
            }
        }

        upload.findViewById(R.id.btn_done).performClick();
        // The done button hands RESULT_OK back to the album page and closes the upload screen.
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        assertTrue(upload.isFinishing());
    }

    @Test
    public void staleSessionGetsNoSignAndUploadsNothing() throws Exception {
        mServer = AppRun.startServer();
        AppRun.login(mServer, 2);
        // Giving user 2 a different session_id in the Store makes the app's session stale, so the
        // upload sign request is refused.
        mServer.getStore().find("users", "user_id", 2).put("session_id", "s-bob-elsewhere");
        photo("one.jpg", 200, 150, 1000);

        AlbumImageUploadActivity upload = pick(1);
        upload.findViewById(R.id.btn_upload).performClick();
        AppRun.waitFor(() -> !text(upload, R.id.tv_result).isEmpty());
        // The failure shows in the result text and a session toast, and no row is written to
        // "uploads".
        assertEquals("Could not get the upload permission|Your session has expired, please log in again|0",
                text(upload, R.id.tv_result) + "|" + ShadowToast.getTextOfLatestToast() + "|"
                        + mServer.getStore().rows("uploads").size());
        assertEquals(View.VISIBLE, upload.findViewById(R.id.iv_result_failed).getVisibility());
        // The album keeps its three starting images.
        assertEquals(3, images().size());
    }

    @Test
    public void cancelConfirmedStopsTheRestOfTheUpload() throws Exception {
        mServer = AppRun.startServer();
        AppRun.login(mServer, 2);
        // Widths 200, 201 and 202 give each photo its own noise and MD5, so none is skipped as a
        // duplicate.
        for (int i = 0; i < 3; i++) photo("p" + i + ".jpg", 200 + i, 150, 1000 + i);

        AlbumImageUploadActivity upload = pick(1, 2, 3);
        // The stand-in is held busy (its Store locked) so that the cancel comes while the first
        // image waits for its sign.
        synchronized (mServer.getStore()) {
            // The click happens while this thread holds the Store's monitor, so the server's
            // request for the first sign cannot complete yet.
            upload.findViewById(R.id.btn_upload).performClick();
            AppRun.settle();
            upload.findViewById(R.id.btn_cancel).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The confirm prompt is compared verbatim with the dialog's message view.
            assertEquals("当前正在上传图片，确认要取消上传吗？", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppRun.settle();
            // Confirming finishes the screen while the server is still blocked.
            assertTrue(upload.isFinishing());
        }
        // After the lock is released, `settle` lets any pending work run. None of it may record an
        // upload, add an image or show a result.
        AppRun.settle();
        assertEquals(0, mServer.getStore().rows("uploads").size());
        assertEquals(3, images().size());
        assertEquals("", text(upload, R.id.tv_result));
    }
}
