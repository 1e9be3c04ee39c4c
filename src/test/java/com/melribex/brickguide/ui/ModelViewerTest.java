/*
 * Robolectric tests of the 3D model viewer and the screens around it, each run against a
 * StubServer. Without a GPU, two shadows take over the GL side: GlSurface keeps the ModelRenderer
 * the viewer's Rajawali SurfaceView receives in a static field, and Gles answers the GLES20
 * queries Rajawali makes. The view helper builds ModelViewActivity, takes that renderer, calls its
 * surface callbacks at 480x800, and frames then pumps onRenderFrame in real time so time-based
 * tweens move forward. Packs come through download, which uses the URL UrlGenerator builds and the
 * file name InternalData gives, so the files land where the app looks for them. The tests cover
 * stepping, sub-models, settings, "open with" for file and content URIs, damaged packs, and the
 * MOC page online, offline and on a failed download.
 */
package com.melribex.brickguide.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melribex.brickguide.AppRun;
import com.melribex.brickguide.R;
import com.melribex.brickguide.entity.BrickQuantity;
import com.melribex.brickguide.model.loader.PackedFileLoader;
import com.melribex.brickguide.model.loader.Part3D;
import com.melribex.brickguide.model.render.ModelRenderer;
import com.melribex.brickguide.network.ModelDownloadItem;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.storage.InternalData;
import com.melribex.brickguide.ui.base.HorizontalListView;
import com.melribex.brickguide.ui.model.MocInfoActivity;
import com.melribex.brickguide.ui.model.ModelInterfaceActivity;
import com.melribex.brickguide.ui.model.ModelViewActivity;
import com.melribex.brickguide.ui.model.ModelViewSettingsActivity;
import com.melribex.brickguide.ui.part.PartInfoDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.rajawali3d.Object3D;
import org.rajawali3d.renderer.ISurfaceRenderer;
import org.rajawali3d.view.SurfaceView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.ModelPacks;
import stubserver.Packs;
import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The 3D viewer on a downloaded pack, its settings, "open with" and the MOC page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ModelViewerTest.GlSurface.class, ModelViewerTest.Gles.class}, instrumentedPackages = "org.rajawali3d.view")
public class ModelViewerTest {
    /**
     * Plays the GL thread Robolectric lacks: the viewer's Rajawali surface keeps the renderer it is
     * given (starting no GL thread), and the test calls the renderer's surface and frame callbacks.
     */
    @Implements(value = SurfaceView.class, isInAndroidSdk = false)
    public static class GlSurface extends ShadowGLSurfaceView {
        /**
         * Robolectric injects the SurfaceView that this shadow belongs to.
         */
        @RealObject SurfaceView mReal;
        /**
         * Static, because the test reads it after buildActivity returns; each viewer built
         * overwrites it, so it always holds the latest one's renderer.
         */
        static ModelRenderer sRenderer;

        @Implementation
        protected void setSurfaceRenderer(ISurfaceRenderer renderer) {
            sRenderer = (ModelRenderer) renderer;
            // The renderer is given its surface, the one part of the real setup kept, so that
            // calls it makes on the surface have a target.
            renderer.setRenderSurface(mReal);
        }

        /**
         * Does nothing: frames are rendered only when the test calls onRenderFrame itself.
         */
        @Implementation
        protected void requestRenderUpdate() {
        }
    }

    /**
     * GLES20 with no GPU: glGetString answers "" (Rajawali splits the version and extensions) and
     * each limit Rajawali reads is 16 (texture units and the like).
     */
    @Implements(GLES20.class)
    public static class Gles extends ShadowGLES20 {
        @Implementation
        protected static String glGetString(int name) {
            return "";
        }

        @Implementation
        protected static void glGetIntegerv(int name, int[] params, int offset) {
            params[offset] = 16;
        }
    }

    // Started by each test and stopped in tearDown when set.
    private StubServer mServer;
    // Set by each test before download or viewIntent runs, since both use it as their context.
    private MainActivity mMain;
    // The renderer of the latest viewer built by the view helper, read by frames and partPlaced.
    private ModelRenderer mRenderer;

    @After
    public void tearDown() {
        if (mServer != null) mServer.stop();
    }

    /** Fetches a model's pack from the stand-in, at the URL the app builds, into the app's models folder. */
    private String download(int modelId, String filename) throws Exception {
        ModelDownloadItem item = new ModelDownloadItem();
        // The model id and file name are the fields the download URL is built from here.
        item.modelId = modelId;
        item.filename = filename;
        // The same local path the app uses for this file name, so the viewer and the MOC page find
        // the file there.
        String local = InternalData.getLocallModelFullName(filename, mMain);
        try (InputStream in = new URL(UrlGenerator.downloadModelData(item)).openStream()) {
            // REPLACE_EXISTING lets a second download of the same pack overwrite the first.
            Files.copy(in, Paths.get(local), StandardCopyOption.REPLACE_EXISTING);
        }
        return local;
    }

    /** The intent ModelInfoActivity starts the viewer with. */
    private Intent viewIntent(String local, String name) {
        // The "filename" extra holds the full local path and "model_name" the title the viewer
        // shows.
        return new Intent(mMain, ModelViewActivity.class).putExtra("filename", local).putExtra("model_name", name);
    }

    /** Starts the viewer, brings its GL surface up and lets the model fly in. */
    private ModelViewActivity view(Intent intent) throws Exception {
        ModelViewActivity view = Robolectric.buildActivity(ModelViewActivity.class, intent).setup().get();
        // Filled in by GlSurface while setup ran; the cast there assumes the viewer hands its
        // surface a ModelRenderer.
        mRenderer = GlSurface.sRenderer;
        // Null GL objects are passed since no real GL context exists; the size is 480x800 for both
        // callbacks.
        mRenderer.onRenderSurfaceCreated(null, null, 480, 800);
        mRenderer.onRenderSurfaceSizeChanged(null, 480, 800);
        // 1.3 seconds of frames, enough in these tests for the opening animation to finish.
        frames(1.3);
        return view;
    }

    /** Renders frames for a while (the tweens run on real time). */
    private void frames(double seconds) throws InterruptedException {
        // A deadline on nanoTime: each pass renders one frame, sleeps 10 ms and runs the main
        // looper's work, so frames(1.5) makes at most about 150 frames, fewer when rendering is
        // slow.
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) {
            mRenderer.onRenderFrame(null);
            Thread.sleep(10);
            // Lets UI updates posted during the frame, such as the step counter, run before the
            // next pass.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(Activity activity, int id) {
        // The cast fails when the id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a button of the viewer; the step counter it then shows. */
    private static String tap(Activity activity, int id) {
        // The click's posted work is run before the counter is read.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return text(activity, R.id.btn_step);
    }

    /** The viewer's part list: "partId xN" per entry, joined by "|". */
    private static String parts(Activity view) {
        // Example: two entries, part 300323 once and part 300121 once, give "300323 x1|300121 x1";
        // an empty list gives "".
        ListAdapter adapter = ((HorizontalListView) view.findViewById(R.id.hv_bricks)).getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            BrickQuantity item = (BrickQuantity) adapter.getItem(i);
            items.add(item.getPartId() + " x" + item.getQuantity());
        }
        return String.join("|", items);
    }

    /** The texts a list shows, joined by "|". */
    private static String rows(View list) {
        // Measures and lays out the list at 480x1600 so its rows exist before AppRun.texts reads
        // them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return String.join("|", AppRun.texts(list));
    }

    private static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both give false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void viewerStepsThroughTheDownloadedPack() throws Exception {
        mServer = AppRun.startServer();
        mMain = AppRun.start();
        // Pack bg_101_truck of model 101, which has three steps.
        ModelViewActivity view = view(viewIntent(download(101, "bg_101_truck"), "Small Truck"));
        assertEquals("Small Truck", text(view, R.id.tv_model_name));
        // Before any step the counter reads 0 and no parts are listed.
        assertEquals("0 / 3", text(view, R.id.btn_step));
        assertEquals("", parts(view));
        // At the top level fast play is shown and the up button is hidden.
        assertTrue(shown(view, R.id.btn_fast_play) && !shown(view, R.id.btn_up));

        assertEquals("1 / 3", tap(view, R.id.btn_next));
        assertEquals("302026 x2", parts(view));
        // At step 1 there is nothing to go back to, so prior and first are disabled.
        assertFalse(view.findViewById(R.id.btn_prior).isEnabled() || view.findViewById(R.id.btn_first).isEnabled());
        assertEquals("2 / 3", tap(view, R.id.btn_next));
        assertEquals("300323 x1|300121 x1", parts(view));
        assertEquals("3 / 3", tap(view, R.id.btn_last));
        // At the last step next and last are disabled.
        assertFalse(view.findViewById(R.id.btn_next).isEnabled() || view.findViewById(R.id.btn_last).isEnabled());
        // Replay leaves the counter at 3 / 3 and lists step 3's part again.
        assertEquals("3 / 3", tap(view, R.id.btn_replay));
        assertEquals("300301 x1", parts(view));
        assertEquals("2 / 3", tap(view, R.id.btn_prior));
        assertEquals("1 / 3", tap(view, R.id.btn_first));

        // The step picker: 1-based, as the counter.
        tap(view, R.id.btn_step);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("1 / 3", ((TextView) picker.findViewById(R.id.tv_step)).getText().toString());
        ((SeekBar) picker.findViewById(R.id.sb_step)).setProgress(3);
        assertEquals("3 / 3", ((TextView) picker.findViewById(R.id.tv_step)).getText().toString());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3 / 3", text(view, R.id.btn_step));
        // Confirming jumps the viewer to step 3 and lists its single part.
        assertEquals("300301 x1", parts(view));

        // A tap on a part opens its info.
        HorizontalListView list = view.findViewById(R.id.hv_bricks);
        // A null view is enough: the click is taken by position, 0 being the step's only part.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        PartInfoDialogFragment info = null;
        // The last PartInfoDialogFragment found is the one checked.
        for (Fragment f : view.getSupportFragmentManager().getFragments()) {
            if (f instanceof PartInfoDialogFragment) info = (PartInfoDialogFragment) f;
        }
        // Its "part_id" argument is the clicked part's id.
        assertEquals(300301, info.getArguments().getInt("part_id"));
    }

    @Test
    public void subModelIsEnteredAndLeft() throws Exception {
        mServer = AppRun.startServer();
        mMain = AppRun.start();
        // Pack moc_12001_house of model 12001, which has four steps and a sub-model.
        ModelViewActivity view = view(viewIntent(download(12001, "moc_12001_house"), "Little House"));
        assertEquals("0 / 4", text(view, R.id.btn_step));
        assertEquals("1 / 4", tap(view, R.id.btn_next));
        assertEquals("2 / 4", tap(view, R.id.btn_next));
        tap(view, R.id.btn_next);  // step 3 places the roof: the viewer enters it
        // 1.5 seconds for the move into the sub-model to finish.
        frames(1.5);
        // Inside the sub-model the counter restarts from its own two steps.
        assertEquals("0 / 2", text(view, R.id.btn_step));
        // The up button is shown and the renderer reports that it is inside a sub-model.
        assertTrue(shown(view, R.id.btn_up) && mRenderer.isSubModel());
        assertEquals("1 / 2", tap(view, R.id.btn_next));
        assertEquals("302021 x1", parts(view));
        assertEquals("2 / 2", tap(view, R.id.btn_next));
        tap(view, R.id.btn_next);  // past its last step: back to the house
        frames(1.5);
        assertEquals("3 / 4", text(view, R.id.btn_step));
        // Back at step 3 of the house, up is hidden and the button for viewing the sub-model is
        // shown; no parts are listed at this step.
        assertTrue(!shown(view, R.id.btn_up) && shown(view, R.id.btn_view_sub_model));
        assertEquals("", parts(view));

        // The sub-model is entered a second time through its button.
        view.findViewById(R.id.btn_view_sub_model).performClick();
        frames(1.5);
        assertEquals("0 / 2", text(view, R.id.btn_step));
        // Up leaves the sub-model and returns to step 3 of the house.
        view.findViewById(R.id.btn_up).performClick();
        frames(1.5);
        assertEquals("3 / 4", text(view, R.id.btn_step));
        assertEquals("4 / 4", tap(view, R.id.btn_next));
        assertEquals("300326 x1", parts(view));
        // The roof was built once: stepping back to it stays in the house.
        assertEquals("3 / 4", tap(view, R.id.btn_prior));
        // After a short run of frames the renderer must still be at the house level.
        frames(0.5);
        assertFalse(mRenderer.isSubModel());
    }

    /** Whether the first part of the current step has flown in to its place. */
    private boolean partPlaced() {
        // Looks only at the first part of the current step.
        Part3D part = mRenderer.getCurStep3D().parts.get(0);
        // Placed means the container is visible and within 0.01 of the part's target position.
        return part.container3D.isVisible() && part.container3D.getPosition().distanceTo(part.position) < 0.01;
    }

    @Test
    public void settingsChangeWhatTheViewerDoes() throws Exception {
        mServer = AppRun.startServer();
        mMain = AppRun.start();
        ModelViewActivity view = view(viewIntent(download(12001, "moc_12001_house"), "Little House"));
        // The sound pool is a private field, reached by reflection so ShadowSoundPool can report
        // which sounds were played.
        Field field = ModelRenderer.class.getDeclaredField("mSoundPool");
        field.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) field.get(mRenderer));
        // The whoosh sound has already played while the model flew in.
        assertTrue(sounds.wasResourcePlayed(R.raw.snd_whoosh1));
        tap(view, R.id.btn_next);
        frames(1.0);
        // At the default speed the part lands within a second, and the click sound plays.
        assertTrue(partPlaced() && sounds.wasResourcePlayed(R.raw.snd_click));

        view.findViewById(R.id.btn_setting).performClick();
        // Settings are started for a result; the test builds that screen from the captured intent.
        Intent intent = shadowOf(view).getNextStartedActivityForResult().intent;
        ModelViewSettingsActivity settings = Robolectric.buildActivity(ModelViewSettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings screen is a framework fragment whose list has the id android.R.id.list.
        ListView list = settings.getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
        // The preference titles and the current speed summary appear in this order.
        assertTrue(rows(list), rows(list).contains("Mute|Animation speed|Fast|Keep the model centred"));
        list.performItemClick(null, 0, 0);  // Mute
        list.performItemClick(null, 4, 4);  // Skip sub-models already built: off
        list.performItemClick(null, 1, 1);  // Animation speed: Slow
        shadowOf(Looper.getMainLooper()).idle();
        ListView speeds = (ListView) AppRun.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Position 2 of the speed dialog is the choice that, per the checks below, shows as "Slow"
        // and stores "3".
        speeds.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rows(list), rows(list).contains("Animation speed|Slow"));
        // The defaults are the opposite of the expected values, so each check fails when its key
        // was never written.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view);
        assertTrue(prefs.getBoolean("mv_mute", false) && !prefs.getBoolean("mv_skip_dup_model", true));
        assertEquals("3", prefs.getString("mv_animate_speed", ""));
        // Hands the viewer a result; the test expects the new settings to apply even though it is
        // RESULT_CANCELED.
        shadowOf(view).receiveResult(intent, Activity.RESULT_CANCELED, null);

        // Clears the earlier plays so the mute check sees only sounds played after this point.
        sounds.clearPlayed();
        assertEquals("2 / 4", tap(view, R.id.btn_next));
        frames(1.0);
        // At the slow speed the part has not landed after one second.
        assertFalse(partPlaced());
        frames(1.5);
        // It has landed after two and a half seconds in all.
        assertTrue(partPlaced());
        // Muted, the step plays no click.
        assertFalse(sounds.wasResourcePlayed(R.raw.snd_click));

        tap(view, R.id.btn_next);  // into the roof and out again
        frames(2);
        // The up button is used to leave the roof, after it was entered on the step above.
        tap(view, R.id.btn_up);
        frames(1.5);
        assertEquals("4 / 4", tap(view, R.id.btn_next));
        tap(view, R.id.btn_prior);  // built already, but not skipped now
        frames(1.5);
        // Stepping back to step 3 enters the roof again, because skipping sub-models already built
        // was turned off.
        assertTrue(mRenderer.isSubModel());
        // The counter shows the roof's own two steps.
        assertEquals("0 / 2", text(view, R.id.btn_step));
    }

    @Test
    public void openWithTakesFileAndContentUris() throws Exception {
        mServer = AppRun.startServer();
        mMain = AppRun.start();
        String local = download(101, "bg_101_truck");
        // The same one-entry array serves for granting, denying and the permission callback.
        String[] read = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // Granted in advance, so the file URI opens with no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(read);
        ModelInterfaceActivity file = Robolectric.buildActivity(ModelInterfaceActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(local)))).setup().get();
        // The viewer is started with the downloaded file's own path, and the "open with" screen
        // finishes itself.
        Intent started = shadowOf(file).getNextStartedActivity();
        assertEquals(ModelViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(local, started.getStringExtra("filename"));
        assertTrue(file.isFinishing());
        ModelViewActivity view = view(started);
        assertEquals("0 / 3", text(view, R.id.btn_step));
        assertEquals("1 / 3", tap(view, R.id.btn_next));

        // A content URI, with the read permission asked for and granted: copied into the models folder.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(read);
        // "%20" in the last path segment is decoded to a space, which gives the copy its name "red
        // truck.bgm".
        Uri content = Uri.parse("content://com.example.files/shared/red%20truck.bgm");
        // ShadowContentResolver returns this stream when the URI is opened.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(content, new FileInputStream(local));
        ModelInterfaceActivity provider = Robolectric.buildActivity(ModelInterfaceActivity.class,
                new Intent(Intent.ACTION_VIEW, content)).setup().get();
        // Without the grant, the screen requests exactly the read permission.
        assertArrayEquals(read, shadowOf(provider).getLastRequestedPermission().requestedPermissions);
        // Clears any intents already started, so the next read sees only the one started after the
        // grant.
        shadowOf(provider).clearNextStartedActivities();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(read);
        // The callback is invoked directly, as the system would after the user answered the
        // request.
        provider.onRequestPermissionsResult(400, read, new int[]{PackageManager.PERMISSION_GRANTED});
        started = shadowOf(provider).getNextStartedActivity();
        assertEquals(ModelViewActivity.class.getName(), started.getComponent().getClassName());
        File copy = new File(InternalData.getModelPath(mMain), "red truck.bgm");
        assertEquals(copy.getAbsolutePath(), started.getStringExtra("filename"));
        // The copy in the models folder has the same bytes as the downloaded pack.
        assertArrayEquals(Files.readAllBytes(Paths.get(local)), Files.readAllBytes(copy.toPath()));
        assertEquals("0 / 3", text(view(started), R.id.btn_step));

        // Another scheme is left alone.
        ModelInterfaceActivity web = Robolectric.buildActivity(ModelInterfaceActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/truck.bgm"))).setup().get();
        // Nothing at all is started for an https URI.
        assertNull(shadowOf(web).getNextStartedActivity());

        // A refused permission ends there: no viewer starts.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(read);
        // A new stream is registered, since the earlier one was read to its end by the copy.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(content, new FileInputStream(local));
        ModelInterfaceActivity refused = Robolectric.buildActivity(ModelInterfaceActivity.class,
                new Intent(Intent.ACTION_VIEW, content)).setup().get();
        shadowOf(refused).clearNextStartedActivities();
        // With a denial, the screen finishes and starts nothing.
        refused.onRequestPermissionsResult(400, read, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());
        assertNull(shadowOf(refused).getNextStartedActivity());
    }

    @Test
    public void partsWithAnUnknownColourOrAShortMeshStayInTheirSteps() throws Exception {
        mServer = AppRun.startServer();
        mMain = AppRun.start();
        // Two plates of a colour code the app has no entry for, and a brick whose mesh is cut short.
        File sample = File.createTempFile("odd_truck", ".txt");
        // A text model description that ModelPacks.build turns into a pack: three designs, one
        // sub-model and three steps, the first placing two parts of colour 9999.
        Files.write(sample.toPath(), String.join("\n", "name Odd Truck", "design 3001 80 40 24",
                "design 3003 40 40 24", "design 3020 80 40 8", "submodel main", "step",
                "part 3020 9999 302026 -40 0 0", "part 3020 9999 302026 40 0 0", "step",
                "part 3001 4 300121 40 0 8 U", "step", "part 3003 1 300323 -60 0 8 U").getBytes());
        PackedFileLoader pack = new PackedFileLoader();
        pack.loadPackFile(new ByteArrayInputStream(ModelPacks.build(sample)));
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (String name : new String[]{"mainmodel.json", "3001.bgp2", "3003.bgp2", "3020.bgp2"}) {
            // The four entries are read back so the pack can be rebuilt with one of them changed.
            entries.put(name, pack.getFileStream(name).readAllBytes());
        }
        // Keeps only the first 60 bytes of the 3003 mesh.
        entries.put("3003.bgp2", Arrays.copyOf(entries.get("3003.bgp2"), 60));
        String local = InternalData.getLocallModelFullName("odd_truck", mMain);
        // The rebuilt pack is written where a download of "odd_truck" would have gone.
        Files.write(Paths.get(local), Packs.pack(entries));

        ModelViewActivity view = view(viewIntent(local, "Odd Truck"));
        assertEquals("0 / 3", text(view, R.id.btn_step));
        assertEquals("1 / 3", tap(view, R.id.btn_next));
        // Both plates of the unknown colour are still listed in step 1.
        assertEquals("302026 x2", parts(view));
        assertEquals("2 / 3", tap(view, R.id.btn_next));
        assertEquals("3 / 3", tap(view, R.id.btn_next));
        // Step 3 still lists its part, although that part's mesh is the one that was cut short.
        assertEquals("300323 x1", parts(view));
        // That part's body holds no child meshes.
        assertEquals(0, mRenderer.getCurStep3D().parts.get(0).body3D.getNumChildren());
    }

    @Test
    public void smallStepsLeaveTheModelInPlaceWhenNotKeptCentred() throws Exception {
        mServer = AppRun.startServer();
        mMain = AppRun.start();
        // Written before the viewer starts, so it is in place when the viewer opens.
        PreferenceManager.getDefaultSharedPreferences(mMain).edit().putBoolean("mv_force_center", false).commit();
        ModelViewActivity view = view(viewIntent(download(101, "bg_101_truck"), "Small Truck"));
        // The model's root object is a private field, reached by reflection to read its position.
        Field field = ModelRenderer.class.getDeclaredField("modelMain");
        field.setAccessible(true);
        Object3D modelMain = (Object3D) field.get(mRenderer);
        // Each step moves the truck's centre by less than a tenth of its size and keeps its scale.
        assertEquals("1 / 3", tap(view, R.id.btn_next));
        assertEquals("2 / 3", tap(view, R.id.btn_next));
        frames(0.5);
        // The root has not moved from the origin: its position vector's length is 0 within 1e-6.
        assertEquals(0, modelMain.getPosition().length(), 1e-6);
    }

    @Test
    public void openWithEndsWhenTheSharedFileCannotBeRead() throws Exception {
        mServer = AppRun.startServer();
        mMain = AppRun.start();
        // Granted, so the screen goes straight to reading the URI with no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Uri content = Uri.parse("content://com.example.files/shared/lost.bgm");
        // Every read throws, so copying the shared file fails.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(content, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("the provider went away");
            }
        });
        ModelInterfaceActivity provider = Robolectric.buildActivity(ModelInterfaceActivity.class,
                new Intent(Intent.ACTION_VIEW, content)).setup().get();
        assertNull(shadowOf(provider).getNextStartedActivity());
        // The failed read starts no viewer, and the screen finishes.
        assertTrue(provider.isFinishing());
    }

    @Test
    public void mocPageShowsTheMocAndViewsItsPack() throws Exception {
        mServer = AppRun.startServer();
        mMain = AppRun.start();
        MocInfoActivity moc = Robolectric.buildActivity(MocInfoActivity.class,
                new Intent(mMain, MocInfoActivity.class).putExtra(MocInfoActivity.FIELD_MODEL_ID, 12001)).setup().get();
        // Waits until the model's info has arrived from the server and been shown.
        AppRun.waitFor(() -> "Little House".equals(text(moc, R.id.tv_name)));
        assertEquals("Mia", text(moc, R.id.tv_author));
        assertEquals("A house with a chimney, built from a few bricks.", text(moc, R.id.tv_des));
        // The point price text is the R.string.point_label_point_price string formatted with 20.
        assertEquals(moc.getString(R.string.point_label_point_price, 20), text(moc, R.id.tv_point_price));
        RecyclerView parts = moc.findViewById(R.id.rv_list);
        assertEquals(5, parts.getAdapter().getItemCount());
        // The rows start with the quantities of the five parts, in list order.
        assertTrue(rows(parts), rows(parts).startsWith("x 1|x 2|x 1|x 1|x 1"));

        String local = InternalData.getLocallModelFullName("moc_12001_house", moc);
        // The pack is not on the device before the button is pressed.
        assertFalse(new File(local).exists());
        moc.findViewById(R.id.btn_view_3d).performClick();
        // The viewer is started only after the download, so the test waits for the intent.
        AppRun.waitFor(() -> shadowOf(moc).peekNextStartedActivity() != null);
        Intent started = shadowOf(moc).getNextStartedActivity();
        assertEquals(local, started.getStringExtra("filename"));
        assertEquals("Little House", started.getStringExtra("model_name"));
        // The local file holds the same bytes the server returns for the pack path.
        try (InputStream served = new URL(mServer.getBase() + "files/moc/12/moc_12001_house.bgm").openStream()) {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(Paths.get(local)));
        }
        ModelViewActivity view = view(started);
        assertEquals("Little House", text(view, R.id.tv_model_name));
        assertEquals("0 / 4", text(view, R.id.btn_step));
    }

    @Test
    public void mocPageSaysWhenTheStandInIsDown() throws Exception {
        mServer = AppRun.startServer();
        mMain = AppRun.start();
        // The server is stopped before the MOC page opens, so its info request fails.
        mServer.stop();
        MocInfoActivity moc = Robolectric.buildActivity(MocInfoActivity.class,
                new Intent(mMain, MocInfoActivity.class).putExtra(MocInfoActivity.FIELD_MODEL_ID, 12001)).setup().get();
        // The failure is reported through a toast with the R.string.error_network_failed text.
        AppRun.waitFor(() -> ShadowToast.showedToast(moc.getString(R.string.error_network_failed)));
        // The name field stays empty.
        assertEquals("", text(moc, R.id.tv_name));
    }

    @Test
    public void mocPageOpensNoPackBeforeItsInfoOrAfterAFailedDownload() throws Exception {
        mServer = AppRun.startServer();
        mMain = AppRun.start();
        Intent intent = new Intent(mMain, MocInfoActivity.class).putExtra(MocInfoActivity.FIELD_MODEL_ID, 12001);
        MocInfoActivity moc = Robolectric.buildActivity(MocInfoActivity.class, intent).setup().get();
        AppRun.waitFor(() -> "Little House".equals(text(moc, R.id.tv_name)));
        // The pack cannot be fetched (the stand-in answers 404): no viewer, no file left.
        mServer.getStore().remove("models", mServer.getStore().find("models", "model_id", 12001));
        moc.findViewById(R.id.btn_view_3d).performClick();
        // A hidden downloading layout is taken to mean the download attempt has ended.
        AppRun.waitFor(() -> moc.findViewById(R.id.layout_downloading).getVisibility() == View.GONE);
        assertNull(shadowOf(moc).getNextStartedActivity());
        // The failed download leaves no file at the local path.
        assertFalse(new File(InternalData.getLocallModelFullName("moc_12001_house", moc)).exists());

        mServer.stop();  // the info never comes back
        MocInfoActivity offline = Robolectric.buildActivity(MocInfoActivity.class, intent).setup().get();
        // Pressed right after setup, before any info could arrive, so no viewer is started.
        offline.findViewById(R.id.btn_view_3d).performClick();
        assertNull(shadowOf(offline).getNextStartedActivity());
    }
}
