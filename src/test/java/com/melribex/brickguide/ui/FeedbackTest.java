/*
 * Drives the feedback chat and the push-message screen under Robolectric against a StubServer
 * whose store the tests read and write directly. Each chat test starts the server and app through
 * AppRun, logs user 1 in where needed, builds a FeedbackActivity, and polls the chat list's joined
 * text with AppRun.waitFor until the expected message shows. It then checks the server's store and
 * FeedbackDB. The push test writes messages straight into PushMessageDB with push, opens
 * PushMessageActivity, and works its rows through open, style and viewNow, which read the latest
 * dialog and the next started intent after idling the main looper. The server field is shared with
 * tearDown.
 */
package com.melribex.brickguide.ui;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melribex.brickguide.AppRun;
import com.melribex.brickguide.R;
import com.melribex.brickguide.db.FeedbackDB;
import com.melribex.brickguide.db.PushMessageDB;
import com.melribex.brickguide.entity.PushMessage;
import com.melribex.brickguide.ui.brickset.BrickSetInfoActivity;
import com.melribex.brickguide.ui.brickset.PdfImageListActivity;
import com.melribex.brickguide.ui.feedback.FeedbackActivity;
import com.melribex.brickguide.ui.message.PushMessageActivity;
import com.melribex.brickguide.ui.message.PushMessageListFragment;
import com.melribex.brickguide.ui.model.ModelInfoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feedback chat with the stand-in, and the stored push messages with what they open. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    /**
     * Set by each test when it starts a server; it stays null otherwise, which tearDown checks
     * for.
     */
    private StubServer mServer;

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so no server outlives its test; the null
        // check covers a test that threw before starting one.
        if (mServer != null) mServer.stop();
    }

    /** The texts the feedback chat's list shows, joined by "|". */
    private static String chat(FeedbackActivity screen) {
        // The list is read as one string, so callers check membership and order with contains and
        // indexOf rather than with row positions.
        return AppRun.shown(screen.findViewById(R.id.rv_list));
    }

    /** A developer's reply to Alice, as the stand-in's admin adds it. */
    private void reply(long timestamp, String content) {
        // The id is 100 plus the current number of feedback rows, so successive replies get
        // distinct ids: 100 on an empty table, then 101. The content goes unescaped inside single
        // quotes, so it must not itself contain a single quote.
        mServer.getStore().add("feedback", JSON.parseObject("{id: " + (100 + mServer.getStore().rows("feedback").size())
                + ", user_id: 1, role: 2, content: '" + content + "', timestamp: " + timestamp + "}"));
    }

    @Test
    public void feedbackSentAndTheReplyArrivesUnreadThenRead() throws Exception {
        // Login takes the server instance, so the server and app are started before it.
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        AppRun.login(mServer, 1);
        ActivityController<FeedbackActivity> chat = Robolectric.buildActivity(FeedbackActivity.class,
                new Intent(main, FeedbackActivity.class)).setup();
        FeedbackActivity screen = chat.get();
        // The welcome hint in the list marks the chat as loaded; typing and sending start only
        // after it shows.
        AppRun.waitFor(() -> chat(screen).contains(main.getString(R.string.feedback_hint_welcome)));
        ((EditText) screen.findViewById(R.id.edit_feedback)).setText("The crane arm is missing");
        screen.findViewById(R.id.btn_send).performClick();
        AppRun.waitFor(() -> chat(screen).contains("The crane arm is missing"));
        // A successful send empties the input box, unlike the refused send in the next test, which
        // keeps the text.
        assertEquals("", ((EditText) screen.findViewById(R.id.edit_feedback)).getText().toString());
        // The stored row supplies the timestamp that the two replies are placed after, 60 and 120
        // later, so that each follows the sent message.
        JSONObject sent = mServer.getStore().find("feedback", "content", "The crane arm is missing");
        assertEquals(1L, sent.getLongValue("user_id"));

        // The developer answers on the stand-in: the open chat's timer refresh shows the reply, read.
        reply(sent.getLongValue("timestamp") + 60, "Which set?");
        // Nothing here triggers the refresh; waitFor keeps idling until the open chat's own timer
        // fetches the reply.
        AppRun.waitFor(() -> chat(screen).contains("Which set?"));
        // The count is zero because a reply shown in an open chat is stored as read.
        assertEquals(0, FeedbackDB.countUnread(main));
        // The chat is destroyed fully, so the next reply can reach the app only through the home
        // screen.
        chat.pause().stop().destroy();

        // The older home screen's refresh stores the next reply unread and tells of it.
        reply(sent.getLongValue("timestamp") + 120, "Added in 2.1");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(main, HomeActivity.class)).setup().get();
        // A count of exactly one shows that only the new reply is unread, while the earlier reply
        // stays read.
        AppRun.waitFor(() -> FeedbackDB.countUnread(main) == 1);
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppRun.texts(notice.getWindow().getDecorView()).contains(main.getString(R.string.feedback_hint_new_message_received)));
        // The notice's positive button starts the chat; the started intent is used unchanged to
        // build the second chat screen.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        FeedbackActivity again = Robolectric.buildActivity(FeedbackActivity.class, open).setup().get();
        String shown = chat(again);
        // The order is checked by index: the sent text, then the first reply, then the second. The
        // whole shown text is the failure message.
        assertTrue(shown, shown.indexOf("The crane arm") < shown.indexOf("Which set?") && shown.indexOf("Which set?") < shown.indexOf("Added in 2.1"));
        // Opening the chat again marks the stored reply read.
        assertEquals(0, FeedbackDB.countUnread(main));
    }

    @Test
    public void feedbackNeedsALoginAndARefusedSendKeepsTheText() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        ActivityController<FeedbackActivity> loggedOut = Robolectric.buildActivity(FeedbackActivity.class,
                new Intent(main, FeedbackActivity.class)).setup();
        // Without a login, the chat finishes itself during setup.
        assertTrue(loggedOut.get().isFinishing());
        loggedOut.destroy();

        // Alice's session ended on the stand-in (she logged in elsewhere): the message stays in the box.
        AppRun.login(mServer, 1);
        // Changing the stored session id makes the session the app holds out of date, so the
        // server refuses the send.
        mServer.getStore().find("users", "user_id", 1).put("session_id", "s-alice-2");
        FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class,
                new Intent(main, FeedbackActivity.class)).setup().get();
        ((EditText) screen.findViewById(R.id.edit_feedback)).setText("Hello");
        screen.findViewById(R.id.btn_send).performClick();
        // settle is used rather than waitFor, since nothing should appear; pending work is let
        // finish before the box, list and store are checked.
        AppRun.settle();
        assertEquals("Hello", ((EditText) screen.findViewById(R.id.edit_feedback)).getText().toString());
        assertFalse(chat(screen), chat(screen).contains("Hello"));
        // The refused send leaves no feedback row at all on the server.
        assertTrue(mServer.getStore().rows("feedback").isEmpty());
    }

    @Test
    public void textTypedWhileSendingStaysInTheBoxAndTheSentTextIsStored() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        AppRun.login(mServer, 1);
        FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class,
                new Intent(main, FeedbackActivity.class)).setup().get();
        EditText edit = screen.findViewById(R.id.edit_feedback);
        edit.setText("The crane arm is missing");
        screen.findViewById(R.id.btn_send).performClick();
        // This text is typed while the request is still pending. The list must then show the text
        // that was sent, and the box must keep the newer text instead of being cleared.
        edit.setText("Set 60001");  // typed before the answer arrives
        AppRun.waitFor(() -> chat(screen).contains("The crane arm is missing"));
        assertFalse(chat(screen), chat(screen).contains("Set 60001"));
        assertEquals("Set 60001", edit.getText().toString());
    }

    /** Stores a push message as the push service hands it over: its text and the whole payload. */
    private static void push(MainActivity main, long timestamp, String text, String extra) {
        // The title, text and timestamp are set directly; the raw JSON repeats them, with the
        // extra spliced in unquoted, so extra must be a JSON object literal.
        PushMessage message = new PushMessage();
        message.setTitle("Brick Guide");
        message.setMessage(text);
        // msg_id is built from the timestamp, so messages pushed with different timestamps get
        // different ids.
        message.setRawJson("{msg_id: 'um" + timestamp + "', display_type: 'notification', body: {title: 'Brick Guide',"
                + " text: '" + text + "'}, extra: " + extra + "}");
        message.setTimestamp(timestamp);
        PushMessageDB.insert(main, message);
    }

    /** Taps the push list's row; the dialog that opens. */
    private static android.app.AlertDialog open(PushMessageListFragment list, int position) {
        // The fragment's list is looked up by the platform list id, android.R.id.list.
        ListView rows = list.getView().findViewById(android.R.id.list);
        // A fresh row view from the adapter is passed to the click, and the position doubles as
        // the row id.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        // Idling lets the click's dialog be created before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The text style of the push list's row (bold while unread). */
    private static int style(PushMessageListFragment list, int position) {
        ListView rows = list.getView().findViewById(android.R.id.list);
        TextView text = rows.getAdapter().getView(position, null, rows).findViewById(R.id.tv_message);
        // A missing typeface counts as NORMAL, so comparisons with Typeface.BOLD still hold.
        return text.getTypeface() == null ? Typeface.NORMAL : text.getTypeface().getStyle();
    }

    /** Taps "View now" in the dialog of the row; the intent it starts. */
    private static Intent viewNow(PushMessageActivity screen, PushMessageListFragment list, int position) {
        // The row's dialog is opened and its positive button, the one labelled View now, is
        // tapped.
        open(list, position).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the next started intent is taken, so each call returns the intent its own tap
        // started.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void pushMessagesListedAndTheirExtrasOpenModelSetUrlAndPdf() throws Exception {
        mServer = AppRun.startServer();
        MainActivity main = AppRun.start();
        // Timestamps rise by 100 per message, and the list shows the newest first. Positions
        // therefore reverse the order of insertion: row 0 is the last pushed, model 999, and row 4
        // is the first, model 101.
        push(main, 1700000100, "New model to build", "{type: 'model', value: '101'}");
        push(main, 1700000200, "A set you may like", "{type: 'product', value: '1001'}");
        push(main, 1700000300, "Read the news", "{type: 'url', subject: 'News', value: 'https://example.com/news'}");
        push(main, 1700000400, "Instructions added", "{type: 'pdf', subject: 'Book 1', value: '501', value1: '3'}");
        push(main, 1700000500, "A model not yet here", "{type: 'model', value: '999'}");
        ActivityController<PushMessageActivity> controller = Robolectric.buildActivity(PushMessageActivity.class,
                new Intent(main, PushMessageActivity.class)).setup();
        PushMessageActivity screen = controller.get();
        PushMessageListFragment list = AppRun.fragment(screen.getSupportFragmentManager(), PushMessageListFragment.class);
        // The list adapter appears only once the stored messages have loaded, so waiting on it
        // waits for the rows.
        AppRun.waitFor(() -> list.getListAdapter() != null);
        String rows = AppRun.shown(list.getView());
        // The newest message leads the list, and the pdf message, pushed fourth, sits above the
        // first one pushed.
        assertTrue(rows, rows.startsWith("|A model not yet here|") && rows.indexOf("Instructions added") < rows.indexOf("New model to build"));

        // Row 4 is the model 101 message, still unread and so drawn in bold.
        assertEquals(Typeface.BOLD, style(list, 4));
        android.app.AlertDialog dialog = open(list, 4);
        List<String> texts = AppRun.texts(dialog.getWindow().getDecorView());
        // The dialog shows both the message text and the name of the model that the extra's value
        // looks up.
        assertTrue(texts.toString(), texts.contains("New model to build") && texts.contains("Small Truck"));
        // Opening the dialog marks the stored message read, and the row's style then drops to
        // normal.
        assertTrue(PushMessageDB.query(main, "Message = ?", new String[]{"New model to build"}).isRead());
        assertEquals(Typeface.NORMAL, style(list, 4));
        // Tapping the dialog's subject line opens the model screen directly, passing the model's
        // filename.
        dialog.findViewById(R.id.tv_subject).performClick();
        Intent model = shadowOf(screen).getNextStartedActivity();
        assertEquals(ModelInfoActivity.class.getName(), model.getComponent().getClassName());
        assertEquals("bg_101_truck", model.getStringExtra("model_filename"));
        // Row 3 is the product extra with value 1001; it opens the set screen with set number
        // 60001.
        Intent set = viewNow(screen, list, 3);
        assertEquals(BrickSetInfoActivity.class.getName(), set.getComponent().getClassName());
        assertEquals("60001", set.getStringExtra("number"));
        Intent url = viewNow(screen, list, 2);
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals("https://example.com/news", url.getDataString());
        // For pdf, value and value1 become the integer extras PdfId and PdfPages, and subject
        // becomes PdfName.
        Intent pdf = viewNow(screen, list, 1);
        assertEquals(PdfImageListActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals(501, pdf.getIntExtra("PdfId", 0));
        assertEquals(3, pdf.getIntExtra("PdfPages", 0));
        assertEquals("Book 1", pdf.getStringExtra("PdfName"));

        // A model the catalogue doesn't hold: the text only, no "View now".
        dialog = open(list, 0);
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.layout_extra).getVisibility());

        // The screen is turned while a message shows: the dialog comes back with the same message.
        open(list, 4);
        controller.recreate();
        // Idling lets the restored dialog show before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        texts = AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("New model to build") && texts.contains("Small Truck"));
    }
}
