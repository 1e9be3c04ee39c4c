package com.melribex.brickguide.ui;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.melribex.brickguide.AppRun;
import com.melribex.brickguide.R;
import com.melribex.brickguide.db.FeedbackDB;
import com.melribex.brickguide.ui.feedback.FeedbackActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feedback chat with the stand-in, and the stored push messages with what they open. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private StubServer mServer;

    @After
    public void tearDown() {
        if (mServer != null) mServer.stop();
    }

    /** The texts the feedback chat's list shows, joined by "|". */
    private static String chat(FeedbackActivity screen) {
        return AppRun.shown(screen.findViewById(R.id.rv_list));
    }

    @Test
    public void feedbackSentAndTheReplyArrivesUnreadThenRead() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        AppRun.login(mServer, 1);
        FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class,
                new Intent(main, FeedbackActivity.class)).setup().get();
        AppRun.waitFor(() -> chat(screen).contains(main.getString(R.string.feedback_hint_welcome)));
        ((EditText) screen.findViewById(R.id.edit_feedback)).setText("The crane arm is missing");
        screen.findViewById(R.id.btn_send).performClick();
        AppRun.waitFor(() -> chat(screen).contains("The crane arm is missing"));
        assertEquals("", ((EditText) screen.findViewById(R.id.edit_feedback)).getText().toString());
        assertEquals(1L, mServer.getStore().find("feedback", "content", "The crane arm is missing").getLongValue("user_id"));
        screen.finish();

        // The developer answers on the stand-in; the older home screen's refresh stores it unread.
        long sent = mServer.getStore().find("feedback", "content", "The crane arm is missing").getLongValue("timestamp");
        mServer.getStore().add("feedback", JSON.parseObject("{id: 50, user_id: 1, role: 2, content: 'Added in 2.1',"
                + " timestamp: " + (sent + 60) + "}"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(main, HomeActivity.class)).setup().get();
        AppRun.waitFor(() -> FeedbackDB.countUnread(main) == 1);
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppRun.texts(notice.getWindow().getDecorView()).contains(main.getString(R.string.feedback_hint_new_message_received)));
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        FeedbackActivity again = Robolectric.buildActivity(FeedbackActivity.class, open).setup().get();
        String shown = chat(again);
        assertTrue(shown, shown.contains("The crane arm is missing") && shown.indexOf("crane") < shown.indexOf("Added in 2.1"));
        assertEquals(0, FeedbackDB.countUnread(main));
    }
}
