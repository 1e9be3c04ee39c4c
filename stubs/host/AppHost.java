// Host harness (plays the device's part under Robolectric, which hosts the app here): it starts
// the launcher activity, lets its work finish, follows each activity started and prints what each
// screen shows. The system property host.server (host:port of the stand-in server, README) sets
// the app's debug mode 2 and debug_host so that it talks to that server. The system property
// host.taps acts as a user, one step per ';': "back" presses Back, any other step taps the view or
// dialog button showing that text. Run it with the README's start command.

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private final List<Activity> mStack = new ArrayList<>();

    @Test
    public void run() throws Exception {
        String server = System.getProperty("host.server", "");
        if (!server.isEmpty()) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putInt("debug_mode", 2).putString("debug_host", server).commit();
        }
        com.melribex.brickguide.AppRun.installProviders();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        start(launch);
        settle();
        for (String line : System.getProperty("host.taps", "").split(";")) {
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            Activity top = top();
            if (top == null) break;
            if (line.equals("back")) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) dialog.cancel(); else top.onBackPressed();
            } else if (!tap(line)) {
                System.out.println("(nothing shows \"" + line + "\")");
            }
            settle();
        }
    }

    /** Starts the activity an intent names, as the system would. */
    private void start(Intent intent) throws Exception {
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<Activity>) cls, intent).setup().get();
        mStack.add(activity);
    }

    /** Runs the main looper (and waits for background work) until nothing more happens. */
    private void settle() throws Exception {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 2000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
            for (Activity a : new ArrayList<>(mStack)) {
                Intent next = shadowOf(a).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    start(next);
                    quietSince = System.currentTimeMillis();
                } else if (next != null) {
                    System.out.println("[intent] " + next);
                }
            }
            for (Activity a : new ArrayList<>(mStack)) {
                if (a.isFinishing()) {
                    mStack.remove(a);
                    quietSince = System.currentTimeMillis();
                }
            }
        }
        print();
    }

    private Activity top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
    }

    /** Prints the top activity's texts and those of a dialog showing over it. */
    private void print() {
        Activity top = top();
        if (top == null) {
            System.out.println("== (the app has closed)");
            return;
        }
        System.out.println("== " + top.getClass().getSimpleName()
                + (top.getTitle() != null ? " \"" + top.getTitle() + "\"" : ""));
        dump(top.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  [dialog]");
            dump(dialog.getWindow().getDecorView(), "    ");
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
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent);
            }
        }
    }

    /** Taps the first visible view whose text is the given one, in a dialog first. */
    private boolean tap(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && com.melribex.brickguide.AppRun.tap(dialog.getWindow().getDecorView(), text)) {
            return true;
        }
        return com.melribex.brickguide.AppRun.tap(top().getWindow().getDecorView(), text);
    }
}
