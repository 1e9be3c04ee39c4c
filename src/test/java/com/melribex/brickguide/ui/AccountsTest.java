/*
 * Robolectric tests that drive the account screens as a user would, against a StubServer whose
 * data comes from stubs/server/data, and check three things after each step: what the UI shows
 * (toasts, dialogs, field texts, started intents, result codes), the rows the server's store
 * holds, and the user that LGUser keeps on the device. Most tests go through open() or userPage(),
 * which start the server, start the app with AppRun.start() and build the screen under test.
 * follow() then builds each next screen from the intent the previous one started. Replies arrive
 * on background work, so results are polled with AppRun.waitFor or waitForToast instead of being
 * asserted at once. The tests rely on seeded users such as user 1, Alice, with password secret1
 * and user 2, Bob.
 */
package com.melribex.brickguide.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.melribex.brickguide.AppRun;
import com.melribex.brickguide.R;
import com.melribex.brickguide.entity.Album;
import com.melribex.brickguide.entity.LGUser;
import com.melribex.brickguide.manager.UserManager;
import com.melribex.brickguide.storage.InternalData;
import com.melribex.brickguide.ui.album.AlbumViewActivity;
import com.melribex.brickguide.ui.brickset.BrickSetInfoActivity;
import com.melribex.brickguide.ui.message.ChatMessageActivity;
import com.melribex.brickguide.ui.model.ModelInfoActivity;
import com.melribex.brickguide.ui.user.UserAlbumFragment;
import com.melribex.brickguide.ui.user.UserAvatarCropActivity;
import com.melribex.brickguide.ui.user.UserChangePasswordActivity;
import com.melribex.brickguide.ui.user.UserCommentsFragment;
import com.melribex.brickguide.ui.user.UserDownloadActivity;
import com.melribex.brickguide.ui.user.UserFavoriteActivity;
import com.melribex.brickguide.ui.user.UserInfoActivity;
import com.melribex.brickguide.ui.user.UserLoginActivity;
import com.melribex.brickguide.ui.user.UserLoginWxActivity;
import com.melribex.brickguide.ui.user.UserPrivacyActivity;
import com.melribex.brickguide.ui.user.UserAgreementActivity;
import com.melribex.brickguide.ui.user.UserProfileActivity;
import com.melribex.brickguide.ui.user.UserRegisterActivity;
import com.melribex.brickguide.ui.user.UserResetPasswordActivity;
import com.umeng.socialize.UMShareAPI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Accounts: register, log in, WeChat sign-in, passwords, profile, another user's page, downloads. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Robolectric's application for the running test; it formats the expected strings and holds
     * the stored user and preferences.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Set by open(), by userPage() or directly by a test. It stays null in the favourites test,
     * which starts no server, so tearDown checks for null before stopping it.
     */
    private StubServer mServer;

    /**
     * Clears the WeChat identity so that one set by the sign-in test is not there for the next
     * test. It also stops the server that the test started.
     */
    @After
    public void tearDown() {
        UMShareAPI.setWeixinIdentity(null, null);
        if (mServer != null) mServer.stop();
    }

    /** Starts the stand-in and the app, logs Alice in if asked, then a screen from its manifest entry. */
    private <T extends Activity> T open(Class<T> cls, boolean login) throws Exception {
        // startServer writes debug_mode and debug_host before AppRun.start runs, so the splash
        // screen and every later request already go to this server; swapping the two calls would
        // send the start-up requests elsewhere.
        mServer = AppRun.startServer();
        // The MainActivity this returns is dropped; only its side effects are needed: reset
        // singletons, privacy agreed, providers installed, splash run through.
        AppRun.start();
        // User 1 is stored before the screen is built, so the screen is created with a logged-in
        // user already present.
        if (login) AppRun.login(mServer, 1);
        // An explicit intent for the class; setup() takes the activity through create, start and
        // resume before the test touches its views.
        return Robolectric.buildActivity(cls, new Intent(mApp, cls)).setup().get();
    }

    /** The screen that the intent a screen started opens. */
    private static <T extends Activity> T follow(Intent intent, Class<T> cls) {
        // The intent must name exactly this class before it is built, so a screen that starts the
        // wrong target fails here. An intent without a component throws a NullPointerException on
        // this line.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Sets the text directly without key events; the id must belong to an EditText, or the cast
     * throws.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The expected text is formatted with args first, for example the reset error with the typed
     * email. Only the latest toast is compared, so if another toast replaces the expected one
     * before a poll, the wait does not see it.
     */
    private void waitForToast(int resId, Object... args) throws InterruptedException {
        String text = mApp.getString(resId, args);
        AppRun.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Types into the latest dialog's field and presses its OK button. */
    private static void answer(String text) {
        // Takes the first EditText under the latest dialog's decor view; a dialog without one
        // gives a NullPointerException.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) AppRun.find(dialog.getWindow().getDecorView(), EditText.class)).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * The latest dialog must be an AlertDialog. Idling the main looper afterwards runs the work
     * the click posted, so callers can assert right after.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A list laid out on a tall screen, so that all its rows exist. */
    private static RecyclerView laidOut(RecyclerView list) {
        // With an exact 480 x 4000 size, the list creates rows until 4000 px are filled. Unlaid, a
        // RecyclerView has no child views and getChildAt returns null. Rows past 4000 px would not
        // exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /**
     * Joins the visible texts of all rows in tree order with "|", without the framing "|" that
     * AppRun.shown adds, for example "Bob's Harbour|3|Truck Mods|2".
     */
    private static String rows(RecyclerView list) {
        return String.join("|", AppRun.texts(laidOut(list)));
    }

    /**
     * Reloads the stored user on every call, so polls inside waitFor see updates written after the
     * call began.
     */
    private static LGUser stored() {
        return LGUser.loadUserInfo(RuntimeEnvironment.getApplication());
    }

    @Test
    public void registerCreatesAnAccountAndLogsIn() throws Exception {
        UserLoginActivity login = open(UserLoginActivity.class, false);
        login.findViewById(R.id.tv_user_register).performClick();
        Intent toRegister = shadowOf(login).getNextStartedActivityForResult().intent;
        UserRegisterActivity register = follow(toRegister, UserRegisterActivity.class);
        // Counted before any click, so the later check shows that the rejected inputs added no
        // row.
        int users = mServer.getStore().rows("users").size();

        type(register, R.id.et_password, "secret3");
        register.findViewById(R.id.btn_user_login).performClick();
        // Asserted without waiting, so the empty-email check must happen on the main thread during
        // the click.
        assertEquals(mApp.getString(R.string.verify_email_null_tip), ShadowToast.getTextOfLatestToast());
        type(register, R.id.et_email, "carol@example.com");
        type(register, R.id.et_password, "abc");
        register.findViewById(R.id.btn_user_login).performClick();
        assertEquals(mApp.getString(R.string.verify_password_tip), ShadowToast.getTextOfLatestToast());
        // Gives any request that might have been sent time to reach the server before the row
        // count is compared.
        AppRun.settle();
        assertEquals(users, mServer.getStore().rows("users").size());

        type(register, R.id.et_email, "alice@example.com");
        type(register, R.id.et_password, "secret3");
        register.findViewById(R.id.btn_user_login).performClick();
        // A seeded email is refused by the server, and the screen stays open so the user can
        // change it.
        waitForToast(R.string.error_register_email_exists);
        assertFalse(register.isFinishing());

        type(register, R.id.et_email, "carol@example.com");
        register.findViewById(R.id.btn_user_login).performClick();
        // Finishing is the sign that registration succeeded; the new row must hold the typed
        // password and the session the device now stores.
        AppRun.waitFor(register::isFinishing);
        JSONObject carol = mServer.getStore().find("users", "email", "carol@example.com");
        assertEquals("secret3", carol.getString("password"));
        assertEquals(carol.getIntValue("user_id"), stored().getUserId());
        assertEquals(carol.getString("session_id"), stored().getSessionId());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        // Hands the register screen's RESULT_OK back to the login screen, as the system would on
        // return; login then finishes too.
        shadowOf(login).receiveResult(toRegister, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginStoresTheUserAndShowsEachError() throws Exception {
        UserLoginActivity login = open(UserLoginActivity.class, false);
        type(login, R.id.et_email, "nobody@example.com");
        type(login, R.id.et_password, "secret1");
        login.findViewById(R.id.btn_user_login).performClick();
        // An unknown email and a wrong password give different toasts, and neither stores a user.
        waitForToast(R.string.error_login_email_not_found);
        type(login, R.id.et_email, "alice@example.com");
        type(login, R.id.et_password, "wrong");
        login.findViewById(R.id.btn_user_login).performClick();
        waitForToast(R.string.error_login_invalid_password);
        assertFalse(UserManager.isUserLoggedIn(mApp));

        type(login, R.id.et_password, "secret1");
        login.findViewById(R.id.btn_user_login).performClick();
        AppRun.waitFor(login::isFinishing);
        assertEquals(mApp.getString(R.string.hint_user_login_ok), ShadowToast.getTextOfLatestToast());
        // The nickname is polled after the screen finishes, so the check does not depend on the
        // order in which the stored user's fields are written.
        AppRun.waitFor(() -> "Alice".equals(stored().getNickname()));
        assertEquals(1, stored().getUserId());
        assertEquals("s-alice", stored().getSessionId());
        assertEquals("5550101", stored().getMobile());
    }

    @Test
    public void forgotPasswordSendsTheResetMail() throws Exception {
        UserLoginActivity login = open(UserLoginActivity.class, false);
        login.findViewById(R.id.tv_forget_password).performClick();
        UserResetPasswordActivity reset = follow(shadowOf(login).getNextStartedActivity(), UserResetPasswordActivity.class);
        type(reset, R.id.et_email, "nobody@example.com");
        reset.findViewById(R.id.btn_reset_password).performClick();
        // The reset error includes the typed email, so waitForToast gets it as a format argument.
        waitForToast(R.string.error_forgot_password_no_account, "nobody@example.com");

        type(reset, R.id.et_email, "bob@example.com");
        reset.findViewById(R.id.btn_reset_password).performClick();
        String sent = mApp.getString(R.string.hint_forgot_password_reset_successful, "bob@example.com");
        // The success text appears in an AlertDialog rather than a toast; AppRun.texts walks its
        // visible TextViews.
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && AppRun.texts(
                ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(sent));
        // Exactly one reset row for bob, so the request was sent once.
        assertEquals(1, mServer.getStore().rows("password_resets", r -> "bob@example.com".equals(r.get("email"))).size());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(reset.isFinishing());
    }

    @Test
    public void weixinSignInCreatesOrFindsTheUserAndACancelStaysOut() throws Exception {
        // Set before the app starts, so every WeChat sign-in in the loop gets the same identity
        // "wx-union-7".
        UMShareAPI.setWeixinIdentity("Wendy", "wx-union-7");
        UserLoginActivity login = open(UserLoginActivity.class, false);
        for (int i = 0; i < 2; i++) {  // the first creates the user, the second finds it
            login.findViewById(R.id.btn_user_login_wx).performClick();
            UserLoginWxActivity wx = follow(shadowOf(login).getNextStartedActivityForResult().intent, UserLoginWxActivity.class);
            AppRun.waitFor(wx::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(wx).getResultCode());
        }
        // A single row after two sign-ins shows that the second one found the user instead of
        // creating another.
        List<JSONObject> wendy = mServer.getStore().rows("users", r -> "wx-union-7".equals(r.get("unique_id")));
        assertEquals(1, wendy.size());
        assertEquals("Wendy", wendy.get(0).getString("nickname"));
        assertEquals(wendy.get(0).getIntValue("user_id"), stored().getUserId());
        assertEquals(wendy.get(0).getString("session_id"), stored().getSessionId());
        assertEquals("Wendy", stored().getNickname());

        LGUser.logout(mApp);
        // With no identity, the WeChat screen must end with RESULT_CANCELED and leave nobody
        // logged in.
        UMShareAPI.setWeixinIdentity(null, null);
        login.findViewById(R.id.btn_user_login_wx).performClick();
        UserLoginWxActivity wx = follow(shadowOf(login).getNextStartedActivityForResult().intent, UserLoginWxActivity.class);
        AppRun.waitFor(wx::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wx).getResultCode());
        assertFalse(UserManager.isUserLoggedIn(mApp));
    }

    @Test
    public void changePasswordThenTheNewOneLogsIn() throws Exception {
        UserChangePasswordActivity change = open(UserChangePasswordActivity.class, true);
        type(change, R.id.et_old_password, "wrong");
        type(change, R.id.et_new_password, "newpass1");
        change.findViewById(R.id.btn_change_password).performClick();
        waitForToast(R.string.error_invalid_old_password);
        type(change, R.id.et_old_password, "secret1");
        change.findViewById(R.id.btn_change_password).performClick();
        AppRun.waitFor(change::isFinishing);
        assertEquals(mApp.getString(R.string.hint_change_password_success), ShadowToast.getTextOfLatestToast());
        // The server row holds the new password only after the screen finishes with the success
        // toast.
        assertEquals("newpass1", mServer.getStore().find("users", "user_id", 1).getString("password"));

        LGUser.logout(mApp);
        // Built directly instead of through open(), so the same server and process state stay in
        // place; after logout the email field still shows Alice's address.
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, new Intent(mApp, UserLoginActivity.class)).setup().get();
        assertEquals("alice@example.com", text(login, R.id.et_email));
        type(login, R.id.et_password, "newpass1");
        login.findViewById(R.id.btn_user_login).performClick();
        AppRun.waitFor(login::isFinishing);
        assertEquals(1, stored().getUserId());
    }

    @Test
    public void profileShowsAndSendsEditsAndLogoutClearsTheUser() throws Exception {
        UserProfileActivity profile = open(UserProfileActivity.class, true);
        // Seeded values for Alice, the points included, read from the four fields in this order.
        assertEquals("Alice|alice@example.com|5550101|120", String.join("|", text(profile, R.id.tv_nickname),
                text(profile, R.id.tv_email), text(profile, R.id.tv_mobile), text(profile, R.id.tv_point)));

        profile.findViewById(R.id.layout_phone).performClick();
        answer("5550199");
        // The field may show the number with formatting, so only its digits are compared with the
        // typed value.
        String mobile = text(profile, R.id.tv_mobile);  // as the phone number field formats it
        assertEquals("5550199", mobile.replaceAll("[^0-9]", ""));
        // The poll rereads this same object, so it only passes if the store updates the row object
        // in place.
        JSONObject alice = mServer.getStore().find("users", "user_id", 1);
        AppRun.waitFor(() -> mobile.equals(alice.getString("mobile")) && mobile.equals(stored().getMobile()));
        profile.findViewById(R.id.layout_name).performClick();
        answer("Alicia");
        AppRun.waitFor(() -> "Alicia".equals(alice.getString("nickname")) && "Alicia".equals(stored().getNickname()));
        assertEquals("Alicia", text(profile, R.id.tv_nickname));
        profile.findViewById(R.id.layout_name).performClick();
        // Bob's nickname is taken. The edit is refused with a toast, the submit layout stays
        // visible and the server keeps "Alicia".
        answer("Bob");
        waitForToast(R.string.error_nickname_already_exists);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.layout_submit).getVisibility());
        assertEquals("Alicia", alice.getString("nickname"));

        profile.findViewById(R.id.btn_logout).performClick();
        // Logout asks for confirmation. After OK the screen finishes and the stored session id is
        // empty rather than null.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(profile.isFinishing());
        assertFalse(UserManager.isUserLoggedIn(mApp));
        assertEquals("", stored().getSessionId());
    }

    @Test
    public void pickedAvatarIsCroppedAndUploaded() throws Exception {
        UserProfileActivity profile = open(UserProfileActivity.class, true);
        profile.findViewById(R.id.layout_avatar).performClick();
        // The positive button chooses a picture to pick, which starts an ACTION_GET_CONTENT intent
        // for a result.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = new File(mApp.getCacheDir(), "picked.png");
        // The picked image is the one the server serves under files/photo.png, saved to the cache
        // as a file URI result.
        try (InputStream in = new URL(mServer.getBase() + "files/photo.png").openStream()) {
            Files.write(picked.toPath(), in.readAllBytes());
        }
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // Receiving the picked file makes the profile start the crop screen for a result.
        Intent toCrop = shadowOf(profile).getNextStartedActivityForResult().intent;
        UserAvatarCropActivity crop = follow(toCrop, UserAvatarCropActivity.class);
        crop.findViewById(R.id.layout_done).performClick();
        AppRun.waitFor(crop::isFinishing);
        assertEquals(mApp.getString(R.string.hint_upload_avatar_success), ShadowToast.getTextOfLatestToast());
        JSONObject avatar = mServer.getStore().find("avatars", "user_id", 1);
        // The server stores links with a ${base} placeholder; the device keeps them with the real
        // base, so the comparison replaces it first.
        String link = avatar.getString("avatar_link").replace("${base}", mServer.getBase());
        assertEquals(link, stored().getAvatarLink());
        assertEquals(avatar.getString("avatar_link"), mServer.getStore().find("users", "user_id", 1).getString("avatar_link"));
        // The avatar file on the device, the uploaded data and the bytes served at the link must
        // all be equal.
        assertArrayEquals(Base64.getDecoder().decode(avatar.getString("data")),
                Files.readAllBytes(new File(InternalData.getAvatarPath()).toPath()));
        try (InputStream in = new URL(link).openStream()) {
            assertArrayEquals(Base64.getDecoder().decode(avatar.getString("data")), in.readAllBytes());
        }
        // Returns the crop screen's result code to the profile, as the system would when the crop
        // screen closes.
        shadowOf(profile).receiveResult(toCrop, shadowOf(crop).getResultCode(), null);
    }

    /** Another user's page, as a comment's avatar or an album opens it (user_id extra). */
    private UserInfoActivity userPage(int userId) throws Exception {
        mServer = AppRun.startServer();
        AppRun.start();
        AppRun.login(mServer, 1);
        UserInfoActivity page = Robolectric.buildActivity(UserInfoActivity.class,
                new Intent(mApp, UserInfoActivity.class).putExtra("user_id", userId)).setup().get();
        AppRun.waitFor(() -> "Bob".equals(text(page, R.id.tv_nickname)));
        return page;
    }

    /**
     * Throws an AssertionError when no fragment of the class is attached; otherwise returns that
     * fragment's list view.
     */
    private static RecyclerView tabList(UserInfoActivity page, Class<? extends Fragment> cls) {
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return f.getView().findViewById(R.id.list);
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    @Test
    public void userPageShowsCountsAlbumsCommentsAndOpensWhatACommentIsAbout() throws Exception {
        UserInfoActivity page = userPage(2);
        // Bob's seeded counts: 3 comments, 0 followers and 0 users followed.
        assertEquals("3|0|0", String.join("|", text(page, R.id.tv_comment_count),
                text(page, R.id.tv_follower_count), text(page, R.id.tv_following_count)));
        TabLayout tabs = page.findViewById(R.id.tabs);
        // The tab titles carry the counts only once the lists are loaded, so they are polled.
        AppRun.waitFor(() -> "Albums(2)".contentEquals(tabs.getTabAt(0).getText())
                && "Comments(3)".contentEquals(tabs.getTabAt(1).getText()));
        assertEquals("Bob's Harbour|3|Truck Mods|2", rows(tabList(page, UserAlbumFragment.class)));
        RecyclerView comments = tabList(page, UserCommentsFragment.class);
        String texts = rows(comments);
        assertTrue(texts, texts.startsWith("Models:Small Truck|Nice little truck|")
                && texts.contains("|Sets:Crane Truck(1002)|The crane really turns|") && texts.contains("|Albums|More photos soon|"));

        // Rows 0 and 1 start their screens at once, with the model file name and the set number as
        // extras.
        laidOut(comments).getChildAt(0).performClick();
        Intent model = shadowOf(page).getNextStartedActivity();
        assertEquals(ModelInfoActivity.class.getName(), model.getComponent().getClassName());
        assertEquals("bg_101_truck", model.getStringExtra("model_filename"));
        laidOut(comments).getChildAt(1).performClick();
        Intent set = shadowOf(page).getNextStartedActivity();
        assertEquals(BrickSetInfoActivity.class.getName(), set.getComponent().getClassName());
        assertEquals("42001", set.getStringExtra("number"));
        laidOut(comments).getChildAt(2).performClick();
        // The album row starts its screen only after background work, so the intent is polled here
        // instead of read at once.
        AppRun.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent album = shadowOf(page).getNextStartedActivity();
        assertEquals(AlbumViewActivity.class.getName(), album.getComponent().getClassName());
        assertEquals("Bob's Harbour", ((Album) album.getSerializableExtra("album")).title);
    }

    @Test
    public void followTogglesTheSubscriptionAndMessageNeedsALogin() throws Exception {
        UserInfoActivity page = userPage(2);
        ImageView follow = page.findViewById(R.id.btn_follow);
        // getCreatedFromResId tells which drawable resource the button shows: ic_eye before
        // following, ic_eye_cancel after.
        assertEquals(R.drawable.ic_eye, shadowOf(follow.getDrawable()).getCreatedFromResId());
        follow.performClick();
        // Following creates one subscription row with user 1 as the follower and item id 2; a
        // second click removes it and restores the icon.
        AppRun.waitFor(() -> mServer.getStore().rows("subscriptions", r -> r.getIntValue("user_id") == 1
                && r.getIntValue("item_type") == 5 && r.getIntValue("item_id") == 2).size() == 1);
        assertEquals(R.drawable.ic_eye_cancel, shadowOf(follow.getDrawable()).getCreatedFromResId());
        follow.performClick();
        AppRun.waitFor(() -> mServer.getStore().rows("subscriptions").isEmpty()
                && shadowOf(follow.getDrawable()).getCreatedFromResId() == R.drawable.ic_eye);

        page.findViewById(R.id.btn_message).performClick();
        Intent chat = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(ChatMessageActivity.class.getName(), chat.getComponent().getClassName());
        // The chat intent carries the other user's id as a long extra named sender_id.
        assertEquals(2L, chat.getLongExtra("sender_id", 0));
        LGUser.logout(mApp);
        // When logged out, the same button opens the login screen instead of the chat.
        page.findViewById(R.id.btn_message).performClick();
        assertEquals(UserLoginActivity.class.getName(),
                shadowOf(page).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void downloadsListThePacksOpenTheModelAndDelete() throws Exception {
        mServer = AppRun.startServer();
        AppRun.start();
        // No user logs in; the pack is downloaded from the server straight into the model
        // directory before the screen is built.
        File pack = new File(InternalData.getModelDir(), "bg_101_truck.bgm");
        try (InputStream in = new URL(mServer.getBase() + "files/bgm/bg_101_truck.bgm").openStream()) {
            Files.write(pack.toPath(), in.readAllBytes());
        }
        // A one-byte file with another extension. The item count of 1 shows that it is not listed.
        Files.write(new File(InternalData.getModelDir(), "notes.txt").toPath(), new byte[]{1});
        UserDownloadActivity downloads = Robolectric.buildActivity(UserDownloadActivity.class,
                new Intent(mApp, UserDownloadActivity.class)).setup().get();
        RecyclerView list = downloads.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(rows(list), rows(list).startsWith("Small Truck|"));

        laidOut(list).getChildAt(0).performClick();
        // Tapping a row opens the model screen for a result, using the file name without its
        // extension.
        Intent model = shadowOf(downloads).getNextStartedActivityForResult().intent;
        assertEquals(ModelInfoActivity.class.getName(), model.getComponent().getClassName());
        assertEquals("bg_101_truck", model.getStringExtra("model_filename"));

        laidOut(list).getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = (ListView) AppRun.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Clicks the first item of the long-press menu; the assertions show it deletes the pack
        // file and empties the list.
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pack.exists());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void favouritesOpenAndThePrivacyHintLinksToPolicyAndAgreement() throws Exception {
        UserFavoriteActivity favourites = Robolectric.buildActivity(UserFavoriteActivity.class,
                new Intent(mApp, UserFavoriteActivity.class)).setup().get();
        // With no login and no server, the content shows only the title text.
        assertEquals(List.of(mApp.getString(R.string.title_favorite)), AppRun.texts(favourites.findViewById(android.R.id.content)));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // This test never sets PrivacyAgreed and expects the splash to show its privacy hint
        // dialog within 1100 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        View hint = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Both links are tapped in the same dialog, and each starts its screen from the splash.
        assertTrue(AppRun.tap(hint, mApp.getString(R.string.title_user_privacy)));
        UserPrivacyActivity privacy = follow(shadowOf(splash).getNextStartedActivity(), UserPrivacyActivity.class);
        assertTrue(text(privacy, R.id.tv_privacy).contains("Privacy policy"));
        assertTrue(AppRun.tap(hint, mApp.getString(R.string.title_user_agreement)));
        follow(shadowOf(splash).getNextStartedActivity(), UserAgreementActivity.class);
    }

    /** Pulls a tab's list down twice, the second time before the first reply is in. */
    @Test
    public void userPagePulledTwiceListsEachAlbumAndCommentOnce() throws Exception {
        UserInfoActivity page = userPage(2);
        TabLayout tabs = page.findViewById(R.id.tabs);
        AppRun.waitFor(() -> "Albums(2)".contentEquals(tabs.getTabAt(0).getText())
                && "Comments(3)".contentEquals(tabs.getTabAt(1).getText()));
        // Reads SwipeRefreshLayout's private mListener by reflection, so onRefresh can be called
        // as a pull would call it. This depends on that field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        for (Class<? extends Fragment> cls : List.of(UserAlbumFragment.class, UserCommentsFragment.class)) {
            SwipeRefreshLayout swipe = AppRun.fragment(page.getSupportFragmentManager(), cls).getView().findViewById(R.id.swipeLayout);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        }
        // Both calls are made without idling in between, so the second refresh starts before the
        // first reply. After settling, each album is listed once and there are still 3 comments.
        AppRun.settle();
        assertEquals("Bob's Harbour|3|Truck Mods|2", rows(tabList(page, UserAlbumFragment.class)));
        assertEquals(3, tabList(page, UserCommentsFragment.class).getAdapter().getItemCount());
    }

    @Test
    public void cameraOpensOnlyWhenItsPermissionIsGranted() throws Exception {
        UserProfileActivity profile = open(UserProfileActivity.class, true);
        // First the permission is denied, then granted, on the same screen.
        for (boolean allow : new boolean[]{false, true}) {
            profile.findViewById(R.id.layout_avatar).performClick();
            // The negative button chooses the camera, which first asks for a permission with
            // request code 100.
            press(DialogInterface.BUTTON_NEGATIVE);
            ShadowActivity.PermissionsRequest request = shadowOf(profile).getLastRequestedPermission();
            assertEquals(100, request.requestCode);
            // Granting in the shadow application as well as passing PERMISSION_GRANTED makes a
            // later permission check agree with the callback.
            if (allow) shadowOf(mApp).grantPermissions(request.requestedPermissions);
            profile.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            boolean camera = false;
            // Drains every started intent, so those from the denied round do not carry over into
            // the granted round.
            for (Intent next; (next = shadowOf(profile).getNextStartedActivity()) != null; ) {
                camera |= MediaStore.ACTION_IMAGE_CAPTURE.equals(next.getAction());
            }
            assertEquals(allow, camera);
        }
    }

    @Test
    public void registerKeepsTheEmailSentWhenTheFieldChangesBeforeTheReply() throws Exception {
        UserRegisterActivity register = open(UserRegisterActivity.class, false);
        type(register, R.id.et_email, "carol@example.com");
        type(register, R.id.et_password, "secret3");
        register.findViewById(R.id.btn_user_login).performClick();
        // The email field changes right after the click. The stored user must keep the email that
        // was sent, not the field's new text.
        type(register, R.id.et_email, "carl@example.com");
        AppRun.waitFor(register::isFinishing);
        assertEquals(mServer.getStore().find("users", "email", "carol@example.com").getIntValue("user_id"), stored().getUserId());
        assertEquals("carol@example.com", stored().getEmail());
    }
}
