/*
 * Robolectric tests of the message screens: the conversation list, a chat, the system notices and
 * the unread dot on MainActivity's About tab, each run against a StubServer that AppRun starts and
 * tearDown stops. Most tests first log in user 1, start MainActivity and wait until its first sync
 * has stored the seeded messages. After that they post new chat messages from user 2 straight to
 * the server's send_chat endpoint so that later syncs bring them in. The open helper builds a
 * screen from an intent after checking the intent's target, rows reads what a screen's list shows,
 * and menuPick drives the long-press menus.
 */
package com.melribex.brickguide.ui;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.fastjson.JSON;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.flyco.tablayout.CommonTabLayout;
import com.melribex.brickguide.AppRun;
import com.melribex.brickguide.R;
import com.melribex.brickguide.db.FeedbackDB;
import com.melribex.brickguide.db.MessageDB;
import com.melribex.brickguide.entity.Album;
import com.melribex.brickguide.entity.Feedback;
import com.melribex.brickguide.entity.Message;
import com.melribex.brickguide.ui.album.AlbumViewActivity;
import com.melribex.brickguide.ui.message.ChatMessageActivity;
import com.melribex.brickguide.ui.message.ConversationActivity;
import com.melribex.brickguide.ui.message.SystemMessageActivity;
import com.melribex.brickguide.ui.user.UserInfoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Messages: the conversations, a chat, the system notices and the unread dot on MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Robolectric's application, used to build intents and to reach the clipboard service.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Set by each test; it stays null if a test fails before starting a server, hence the guard in
     * tearDown.
     */
    private StubServer mServer;

    @After
    public void tearDown() {
        // Stops the server so it does not outlive the test that started it.
        if (mServer != null) mServer.stop();
    }

    /** Alice logged in and the app started, once its first message sync has stored the seeded ones. */
    private MainActivity startAsAlice() throws Exception {
        mServer = AppRun.startServer();
        // Logs in as user 1, the receiver_id that the messages posted by the send helper carry.
        AppRun.login(mServer, 1);
        MainActivity main = AppRun.start();
        // Waits on the newest stored timestamp rather than on a fixed delay: once it equals
        // 1712000200, the seeded messages are in MessageDB.
        AppRun.waitFor(() -> MessageDB.getMaxTimestamp(main) == 1712000200);
        // Drops the intents MainActivity started during startup, so later getNextStartedActivity
        // calls see only those the test causes.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** Bob sends Alice a chat message through the stand-in, as his own app would. */
    private void bobSends(String text) throws Exception {
        // setDoOutput makes HttpURLConnection send a POST; the request goes straight to the
        // server's send_chat path with session s-bob and receiver 1, without going through the
        // app.
        HttpURLConnection c = (HttpURLConnection) new URL(mServer.getBase() + "message/send_chat").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The text is form-encoded so spaces and other characters survive the body; "Call me
            // 21" is sent as "Call+me+21".
            out.write(("session_id=s-bob&receiver_id=1&content=" + URLEncoder.encode(text, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and reads the status, so the message is stored on the
        // server before this helper returns.
        assertEquals(200, c.getResponseCode());
        // Closing the response stream releases the connection.
        c.getInputStream().close();
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Fails early when the intent targets some other screen, before any activity is built from
        // it.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String rows(Activity activity) {
        // Goes through AppRun.shown on the screen's R.id.list view; the tests read the result as
        // "|"-separated cells, such as a count, a name and a message text.
        return AppRun.shown(activity.findViewById(R.id.list));
    }

    /** Long-presses the view, then picks the entry of the menu dialog that opens. */
    private static void menuPick(View view, int index) {
        // Idles after the long press so the menu dialog is showing before it is searched.
        view.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the first ListView found in the newest dialog's window as the menu.
        ListView menu = (ListView) AppRun.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // performItemClick needs a row view, so the adapter builds one; the index is passed as
        // both position and id.
        menu.performItemClick(menu.getAdapter().getView(index, null, menu), index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void conversationsShowUnreadCountsAndOpenTheirScreens() throws Exception {
        startAsAlice();
        // Twenty-one messages, each stored on the server before the list screen opens.
        for (int i = 1; i <= 21; i++) bobSends("Call me " + i);  // more than one page of the sync
        ConversationActivity list = open(ConversationActivity.class, new Intent(mApp, ConversationActivity.class));
        AppRun.waitFor(() -> rows(list).contains("Call me 21"));
        String rows = rows(list);
        // The first sync stored the seeded messages as read; the later ones from Bob are unread.
        assertTrue(rows, rows.startsWith("|21|Bob|Call me 21|") && rows.contains("|System messages|Bob follows you|"));
        // Neither a count of 1 nor of 3 may appear, which would mean some of the seeded messages
        // were counted as unread.
        assertFalse(rows, rows.contains("|1|") || rows.contains("|3|"));

        assertTrue(AppRun.tap(list.getWindow().getDecorView(), "System messages"));
        // Tapping the system row starts SystemMessageActivity for a result; the test builds it
        // from that intent to check that it opens.
        open(SystemMessageActivity.class, shadowOf(list).getNextStartedActivityForResult().intent);
        assertTrue(AppRun.tap(list.getWindow().getDecorView(), "Bob"));
        Intent chat = shadowOf(list).getNextStartedActivityForResult().intent;
        // The sender id travels as a long extra; the default of 0 would show that it was missing.
        assertEquals(2L, chat.getLongExtra(ChatMessageActivity.FIELD_SENDER_ID, 0));
        open(ChatMessageActivity.class, chat);
        shadowOf(list).receiveResult(chat, Activity.RESULT_CANCELED, null);  // back from the chat, now read
        // Once the result arrives the list shows no count of 21 for that conversation any more.
        assertFalse(rows(list), rows(list).contains("|21|"));
    }

    @Test
    public void chatSendsReceivesCopiesAndDeletes() throws Exception {
        startAsAlice();
        Intent intent = new Intent(mApp, ChatMessageActivity.class).putExtra(ChatMessageActivity.FIELD_SENDER_ID, 2L);
        ChatMessageActivity chat = open(ChatMessageActivity.class, intent);
        AppRun.waitFor(() -> "Bob".contentEquals(chat.getTitle()));
        assertTrue(rows(chat), rows(chat).endsWith("|Hi Alice, nice harbour?|"));

        // The button is pressed with the edit box still empty.
        chat.findViewById(R.id.btn_send).performClick();  // nothing typed: nothing sent
        EditText edit = chat.findViewById(R.id.edit_content);
        edit.setText("Hello Bob");
        chat.findViewById(R.id.btn_send).performClick();
        AppRun.waitFor(() -> rows(chat).endsWith("|Hello Bob|"));
        // A successful send clears the edit box.
        assertEquals("", edit.getText().toString());
        // Exactly one server row goes from user 1 to user 2 with this text, so the press on the
        // empty box added nothing.
        assertEquals(1, mServer.getStore().rows("messages", m -> m.getIntValue("sender_id") == 1
                && m.getIntValue("receiver_id") == 2 && "Hello Bob".equals(m.getString("content"))).size());
        // The whole messages table holds 4 rows after this send, so no other row was added.
        assertEquals(4, mServer.getStore().rows("messages").size());

        bobSends("See you");
        AppRun.waitFor(() -> rows(chat).endsWith("|See you|"));  // the next sync, ten seconds on
        RecyclerView list = chat.findViewById(R.id.list);
        // Child 2 is the third bubble shown; menu entry 0 copies its text to the clipboard, and
        // entry 1 then deletes it.
        menuPick(list.getChildAt(2).findViewById(R.id.tv_chatcontent), 0);
        ClipboardManager cm = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds only the message text, with no name or time.
        assertEquals("See you", cm.getPrimaryClip().getItemAt(0).getText().toString());
        menuPick(list.getChildAt(2).findViewById(R.id.tv_chatcontent), 1);
        assertFalse(rows(chat).contains("See you"));

        // A deleted message stays deleted when the next sync brings newer ones.
        bobSends("Bye");
        AppRun.waitFor(() -> rows(chat).endsWith("|Bye|"));
        assertFalse(rows(chat), rows(chat).contains("See you"));
    }

    @Test
    public void systemNoticesOpenTheAlbumOrUserAndDelete() throws Exception {
        startAsAlice();
        SystemMessageActivity notices = open(SystemMessageActivity.class, new Intent(mApp, SystemMessageActivity.class));
        String rows = rows(notices);
        // Both seeded notices are listed with their title and text.
        assertTrue(rows, rows.contains("|New follower|Bob follows you|") && rows.contains("|New album|Bob posted"));
        // The follower notice comes before the album notice in the list.
        assertTrue(rows, rows.indexOf("New follower") < rows.indexOf("New album"));

        assertTrue(AppRun.tap(notices.getWindow().getDecorView(), "New album"));
        // The album screen is started only after some asynchronous work, so the test waits for a
        // pending intent before taking it.
        AppRun.waitFor(() -> shadowOf(notices).peekNextStartedActivityForResult() != null);
        Intent album = shadowOf(notices).getNextStartedActivityForResult().intent;
        assertEquals(AlbumViewActivity.class.getName(), album.getComponent().getClassName());
        // The album goes over as a serializable Album extra; id 201 is the album the seeded notice
        // refers to.
        assertEquals(Integer.valueOf(201), ((Album) album.getSerializableExtra(AlbumViewActivity.FIELD_ALBUM)).id);
        assertTrue(AppRun.tap(notices.getWindow().getDecorView(), "New follower"));
        // The user screen is started with a plain startActivity, unlike the album screen, which is
        // started for a result.
        Intent user = shadowOf(notices).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(2, user.getIntExtra(UserInfoActivity.FIELD_ID, 0));

        // Adds a system notice (sender 0, msg_type 1) straight to the server's store, with
        // timestamp 1712000300, later than any seeded message.
        mServer.getStore().add("messages", JSON.parseObject("{id: 10, sender_id: 0, receiver_id: 1,"
                + " timestamp: 1712000300, msg_type: 1, content: 'Welcome back', status: 0}"));
        // onRefresh is called directly, as a pull-to-refresh gesture would call it.
        notices.onRefresh();
        // The row's type cell is the R.string.msg_type_system_notify text.
        AppRun.waitFor(() -> rows(notices).contains("|" + mApp.getString(R.string.msg_type_system_notify) + "|Welcome back|"));
        RecyclerView list = notices.findViewById(R.id.list);
        // Row 0 is the newest notice; in this menu, entry 0 deletes it.
        menuPick(list.getChildAt(0), 0);
        notices.onRefresh();  // the deleted notice, the newest, is not brought back
        // Lets the refresh finish before the rows are read.
        AppRun.settle();
        assertFalse(rows(notices).contains("Welcome back"));
        assertTrue(rows(notices).contains("New follower"));
        notices.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_all));
        // "||" is what rows reads from a list that shows nothing.
        assertEquals("||", rows(notices));
    }

    @Test
    public void firstSyncOfSeveralPagesStoresAllAsRead() throws Exception {
        // Logs in without starting the app yet, because the messages must be on the server before
        // the first sync.
        mServer = AppRun.startServer();
        AppRun.login(mServer, 1);
        for (int i = 1; i <= 25; i++) {  // more than one page before the first sync
            // Ids 101 to 125 with timestamps 1712000301 to 1712000325, each with status 0 on the
            // server.
            mServer.getStore().add("messages", JSON.parseObject("{id: " + (100 + i) + ", sender_id: 2, receiver_id: 1,"
                    + " timestamp: " + (1712000300 + i) + ", msg_type: 100, content: 'Old " + i + "', status: 0}"));
        }
        MainActivity main = AppRun.start();
        // 1712000325 is the last of the 25 timestamps, so all of them have been stored by then.
        AppRun.waitFor(() -> MessageDB.getMaxTimestamp(main) == 1712000325);
        // Even with status 0 on the server, none of them is counted as unread after a first sync.
        assertEquals(0, MessageDB.countUnreadAll(main));
    }

    @Test
    public void systemNoticesPastTwoFullPagesAllLoadOnScrolling() throws Exception {
        MainActivity main = startAsAlice();
        // 250 notices written straight to the local database, with timestamps 1711000000 to
        // 1711000249, all older than the seeded messages.
        for (int i = 0; i < 250; i++) {
            Message notice = new Message();
            notice.id = 1000 + i;
            notice.receiverId = 1;
            notice.msgType = Message.MSG_SYS_NOTIFY;
            notice.content = "Notice " + i;
            notice.timestamp = 1711000000 + i;
            MessageDB.update(main, notice);
        }
        // The count that MessageDB.querySystem returns for these arguments is the target the
        // adapter must reach.
        int stored = MessageDB.querySystem(main, 0, 0, 1000).size();
        SystemMessageActivity notices = open(SystemMessageActivity.class, new Intent(mApp, SystemMessageActivity.class));
        RecyclerView list = notices.findViewById(R.id.list);
        // Four scrolls to the end of the list, one per page the test expects to load.
        for (int i = 0; i < 4; i++) {  // each time the list's end shows, the next page loads
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            // Lays the list out so the rows near its end are bound, which is what the test expects
            // to trigger the next page.
            AppRun.shown(list);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The adapter ends up holding every stored notice, pages past the second included.
        assertEquals(stored, ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData().size());
    }

    /** The user leaves MainActivity and comes back to it. */
    private static void leaveAndReturn(Activity main) {
        // A pause followed by a resume, which the test expects to make MainActivity check its
        // unread state again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
    }

    @Test
    public void unreadDotOnTheAboutTabUntilRead() throws Exception {
        MainActivity main = startAsAlice();
        // The tab bar is found by class, since the test holds no view id for it.
        CommonTabLayout tabs = (CommonTabLayout) AppRun.find(main.getWindow().getDecorView(), CommonTabLayout.class);
        AppRun.settle();
        assertEquals(View.GONE, tabs.getMsgView(2).getVisibility());  // the first sync stores all as read

        bobSends("Still there?");
        leaveAndReturn(main);
        // Message view 2 belongs to the About tab; it becomes visible once the new chat message
        // from user 2 is synced and counted unread.
        AppRun.waitFor(() -> tabs.getMsgView(2).getVisibility() == View.VISIBLE);

        Intent intent = new Intent(mApp, ChatMessageActivity.class).putExtra(ChatMessageActivity.FIELD_SENDER_ID, 2L);
        // Opening the chat with user 2 and laying out its list is what the test expects to mark
        // that message as read.
        AppRun.shown(open(ChatMessageActivity.class, intent).findViewById(R.id.list));
        leaveAndReturn(main);
        AppRun.waitFor(() -> tabs.getMsgView(2).getVisibility() == View.GONE);

        Feedback reply = new Feedback();  // an unread feedback reply shows it too
        // Only the id is set; every other field keeps its default when the reply is stored through
        // FeedbackDB.update.
        reply.id = 1;
        FeedbackDB.update(main, reply);
        leaveAndReturn(main);
        AppRun.waitFor(() -> tabs.getMsgView(2).getVisibility() == View.VISIBLE);
    }
}
