// Host harness (plays the device's part under Robolectric, which hosts the app here): it starts
// the launcher activity, lets its work finish, runs each activity started through its lifecycle
// (the one under it paused and stopped, then resumed with the result it asked for when the new one
// finishes), lets scrolls and animations run to their end as drawn frames would, and prints what
// each screen shows, each new toast and a pending permission request. The system property
// host.server (host:port of the stand-in server, README) sets the app's debug mode 2 and
// debug_host so that it talks to that server. The system property host.taps acts as a user, one
// step per ';': "back" presses Back; "FIELD=TEXT" types TEXT into the text field whose hint (or id
// name) is FIELD; "open CLASS key=value... PATH" starts that manifest entry (CLASS under the app's
// package) with those extras (whole numbers as ints) and a file PATH as the data of ACTION_VIEW;
// "allow" / "deny" answer the pending permission request; any other step taps the view, dialog
// button or menu item showing that text (or an icon described so), a list's row through its list.
// Run it with the README's start command.

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.melribex.brickguide.model.render.ModelRenderer;
import com.melribex.brickguide.ui.ModelViewerTest;
import com.melribex.brickguide.ui.model.ModelViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp", shadows = {ModelViewerTest.GlSurface.class, ModelViewerTest.Gles.class},
        instrumentedPackages = "org.rajawali3d.view")
public class AppHost {
    /** An activity running here, with the intent (and request code) it was started with. */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final ShadowActivity.IntentForResult started;

        Screen(ActivityController<? extends Activity> controller, ShadowActivity.IntentForResult started) {
            this.controller = controller;
            this.started = started;
        }
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<Screen> mStack = new ArrayList<>();
    private final List<ShadowActivity.PermissionsRequest> mAnswered = new ArrayList<>();
    private int mToasts;
    private Bitmap mFrame;
    private ModelRenderer mRenderer;

    @Test
    public void run() throws Exception {
        String server = System.getProperty("host.server", "");
        if (!server.isEmpty()) {
            PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                    .putInt("debug_mode", 2).putString("debug_host", server).commit();
        }
        com.melribex.brickguide.AppRun.installProviders();
        start(new ShadowActivity.IntentForResult(
                mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()), -1));
        settle();
        for (String line : System.getProperty("host.taps", "").split(";")) {
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            if (top() == null) break;
            if (!step(line)) {
                System.out.println("(nothing shows \"" + line + "\")");
            }
            settle();
        }
    }

    /** Does one step of host.taps; false when nothing on the screen answers it. */
    private boolean step(String line) throws Exception {
        if (line.equals("back")) {
            if (menu() != null) menu().dismiss(); else if (dialog() != null) dialog().cancel(); else top().onBackPressed();
            return true;
        } else if (line.equals("allow") || line.equals("deny")) {
            return answer(line.equals("allow"));
        } else if (line.startsWith("open ")) {
            return open(line.substring(5).trim().split("\\s+"));
        }
        int eq = line.indexOf('=');
        if (eq > 0) {
            String field = line.substring(0, eq);
            View edit = find(v -> v instanceof EditText && (field.equals(String.valueOf(((EditText) v).getHint()))
                    || v.getId() > 0 && field.equals(v.getResources().getResourceEntryName(v.getId()))));
            if (edit != null) {
                edit.requestFocus();
                ((EditText) edit).setText(line.substring(eq + 1));
                ((EditText) edit).setSelection(((EditText) edit).length());
                return true;
            }
        }
        return tap(line);
    }

    /** Starts the activity an intent names, as the system would, pausing and stopping the one under it. */
    private void start(ShadowActivity.IntentForResult started) throws Exception {
        Screen under = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        if (under != null) under.controller.pause();
        Class<? extends Activity> cls = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
        mStack.add(new Screen(Robolectric.buildActivity(cls, started.intent).setup(), started));
        if (under != null) under.controller.stop();
    }

    /**
     * Ends a finished activity as the system would: on top, the one under it comes back, with the
     * result (and its data) under the request code when it was started for one.
     */
    private void end(Screen screen) {
        boolean onTop = screen == mStack.get(mStack.size() - 1);
        mStack.remove(screen);
        if (onTop) {
            Activity child = screen.controller.get();
            screen.controller.pause();
            if (!mStack.isEmpty()) {
                Screen under = mStack.get(mStack.size() - 1);
                under.controller.restart();
                if (screen.started.requestCode >= 0) {
                    shadowOf(under.controller.get()).receiveResult(screen.started.intent,
                            shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
                }
                under.controller.resume();
            }
            screen.controller.stop();
        }
        screen.controller.destroy();
    }

    /** Starts a manifest entry in this process, as a shortcut, "open with" or a notification does. */
    private boolean open(String[] words) throws Exception {
        String name = words[0].startsWith(mApp.getPackageName()) ? words[0] : mApp.getPackageName() + "." + words[0];
        Intent intent = new Intent().setClassName(mApp, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (mApp.getPackageManager().resolveActivity(intent, 0) == null) return false;
        for (String word : Arrays.copyOfRange(words, 1, words.length)) {
            int eq = word.indexOf('=');
            if (eq < 0) {
                intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(new File(word).getAbsoluteFile()));
            } else if (word.substring(eq + 1).matches("-?\\d{1,9}")) {
                intent.putExtra(word.substring(0, eq), Integer.parseInt(word.substring(eq + 1)));
            } else {
                intent.putExtra(word.substring(0, eq), word.substring(eq + 1));
            }
        }
        start(new ShadowActivity.IntentForResult(intent, -1));
        return true;
    }

    /** The top activity's permission request not answered yet, or null. */
    private ShadowActivity.PermissionsRequest pending() {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        return request == null || mAnswered.contains(request) ? null : request;
    }

    /** Answers the pending permission request as the user does in the system's prompt. */
    private boolean answer(boolean allow) {
        ShadowActivity.PermissionsRequest request = pending();
        if (request == null) return false;
        mAnswered.add(request);
        if (allow) {
            shadowOf(mApp).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(mApp).denyPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /**
     * Runs the main looper (and waits for background work) until nothing more happens, drawing a
     * frame of the top screen each time so that scrolls and animations go on to their end.
     */
    private void settle() throws Exception {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 2000 && top() != null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            for (ShadowActivity.IntentForResult next; (next = shadowOf(top()).getNextStartedActivityForResult()) != null; ) {
                started.add(0, next);  // Robolectric hands the latest first
            }
            for (ShadowActivity.IntentForResult next : started) {
                if (next.intent.getComponent() != null) {
                    start(next);
                    quietSince = System.currentTimeMillis();
                } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) {
                    System.out.println("[intent] " + next.intent);
                }
            }
            for (Screen screen : new ArrayList<>(mStack)) {
                if (screen.controller.get().isFinishing()) {
                    end(screen);
                    quietSince = System.currentTimeMillis();
                }
            }
            List<Toast> toasts = shadowOf(mApp).getShownToasts();
            for (; mToasts < toasts.size(); mToasts++) {
                System.out.println("[toast] " + ReflectionHelpers.getField(shadowOf(toasts.get(mToasts)), "text"));
            }
            if (top() != null) frame(top());
        }
        print();
    }

    /**
     * Draws the top screen once, as a frame does (views go on with their scrolls in computeScroll),
     * and plays the GL thread for the 3D viewer: its surface comes up, then a frame is rendered.
     */
    private void frame(Activity top) {
        View decor = top.getWindow().getDecorView();
        if (decor.getWidth() == 0 || decor.getHeight() == 0) return;
        if (top instanceof ModelViewActivity) {
            ModelRenderer renderer = ReflectionHelpers.getField(top, "mRenderer");
            if (renderer != mRenderer) {
                renderer.onRenderSurfaceCreated(null, null, decor.getWidth(), decor.getHeight());
                renderer.onRenderSurfaceSizeChanged(null, decor.getWidth(), decor.getHeight());
                mRenderer = renderer;
            }
            renderer.onRenderFrame(null);
        }
        if (mFrame == null || mFrame.getWidth() != decor.getWidth() || mFrame.getHeight() != decor.getHeight()) {
            mFrame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        }
        decor.draw(new Canvas(mFrame));
    }

    private Activity top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).controller.get();
    }

    /** The dialog showing (the latest one shown), or null. */
    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The popup window (an options or drop-down menu) showing, or null. */
    private PopupWindow menu() {
        PopupWindow menu = shadowOf(mApp).getLatestPopupWindow();
        return menu != null && menu.isShowing() ? menu : null;
    }

    /** Prints the top activity's texts, those of a dialog and a menu showing over it and a pending permission request. */
    private void print() {
        Activity top = top();
        if (top == null) {
            System.out.println("== (the app has closed)");
            return;
        }
        System.out.println("== " + top.getClass().getSimpleName()
                + (top.getTitle() != null ? " \"" + top.getTitle() + "\"" : ""));
        dump(top.getWindow().getDecorView(), "  ");
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("  [dialog]");
            dump(dialog.getWindow().getDecorView(), "    ");
        }
        if (menu() != null) {
            System.out.println("  [menu]");
            dump(menu().getContentView(), "    ");
        }
        if (pending() != null) {
            System.out.println("  [permission request: " + String.join(", ", pending().requestedPermissions) + "] (allow / deny)");
        }
    }

    /** Whether a view shows on the screen: visible, and not off it (a pager's other pages). */
    private static boolean shows(View view) {
        return view.getVisibility() == View.VISIBLE && view.getGlobalVisibleRect(new Rect());
    }

    private void dump(View view, String indent) {
        if (!shows(view)) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText();
            if (text.length() == 0 && view instanceof EditText && tv.getHint() != null) {
                text = "(" + tv.getHint() + ")";
            }
            if (text.length() > 0) {
                System.out.println(indent + (view.isClickable() ? "[" + text + "]" : text));
            }
        } else if (view instanceof ImageView && view.isClickable() && view.getContentDescription() != null) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent);
            }
        }
    }

    /** The first view showing on the screen that matches, in a menu or dialog first, or null. */
    private View find(Predicate<View> match) {
        View found = menu() == null ? null : find(menu().getContentView(), match);
        if (found == null && dialog() != null) found = find(dialog().getWindow().getDecorView(), match);
        return found != null ? found : find(top().getWindow().getDecorView(), match);
    }

    private static View find(View view, Predicate<View> match) {
        if (!shows(view)) return null;
        if (match.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Taps the first view showing the text (or an icon described so), in a menu or dialog first: its
     * nearest clickable parent, or the row of a list or grid it is in, through that list.
     */
    private boolean tap(String text) {
        View view = find(v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
        if (view == null) view = find(v -> text.equals(String.valueOf(v.getContentDescription())));
        if (view == null) return false;
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                return list.performItemClick(view, position, list.getItemIdAtPosition(position));
            }
            view = (View) view.getParent();
        }
        return view.performClick();
    }
}
