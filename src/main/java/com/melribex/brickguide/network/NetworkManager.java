/*
 * Refreshes the server URL bases from a system query, applies them to the shared UrlGenerator,
 * saves them to default SharedPreferences, and turns result codes into message text. refresh posts
 * the query with the basic params. Its onDone callback normalizes each returned URL and stores it
 * in both a SystemInfo and UrlGenerator. It then posts DataRefresher.refresh with the returned
 * timestamps to the UI thread and passes the SystemInfo to saveSystemInfo. loadSystemInfo reads
 * back the same four keys saveSystemInfo writes, so the two must change together.
 */
package com.melribex.brickguide.network;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.melribex.brickguide.R;
import com.melribex.brickguide.entity.SystemInfo;
import com.melribex.brickguide.manager.UrlHelper;
import com.melribex.brickguide.network.command.CmdQuerySystem;

public class NetworkManager {

    public static final String TAG = "NetworkManager";

    /** The shared loopj client through which the older screens post their forms. */
    public static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Starts the system query and returns at once; all work happens in the listener when the
     * response arrives. The activity is captured so it can post to its UI thread and serve as the
     * Context for saving.
     */
    public static void refresh(Activity context) {
        CmdQuerySystem.post(NetCmdHelper.getBasicParams(context), new CmdQuerySystem.OnPostDoneListener() {
            @Override
            public void onDone(CmdQuerySystem.Data data) {
                // Only URLs that pass the checks below are set here; a skipped URL's field keeps
                // whatever default SystemInfo gives it, and saveSystemInfo still writes that
                // default over the earlier saved value.
                SystemInfo systemInfo = new SystemInfo();

                String base_url = data.base_url;
                // TextUtils.isEmpty treats null and "" alike, so an absent base_url leaves
                // UrlGenerator's current base untouched.
                if (!TextUtils.isEmpty(base_url)) {
                    // Adds a slash only when missing: "host/api" becomes "host/api/", while
                    // "host/api/" stays as is; this happens before secureUrl sees the string.
                    if (!base_url.endsWith("/")) {
                        base_url += "/";
                    }
                    base_url = UrlHelper.secureUrl(base_url);
                    systemInfo.baseUrl = base_url;
                    // The new base reaches UrlGenerator only when getDebugMode() returns 0; any
                    // other value keeps the generator's current base, though the fetched value is
                    // still logged and saved.
                    if (UrlGenerator.getInstance().getDebugMode() == 0) {
                        UrlGenerator.getInstance().setUrlBase(base_url);
                    }
                    Log.i(TAG, "urlBase: " + base_url);
                }

                String download_base_url = data.download_base_url;
                // Same empty check, slash and secureUrl steps as base_url, with the same
                // getDebugMode() gate below.
                if (!TextUtils.isEmpty(download_base_url)) {
                    if (!download_base_url.endsWith("/")) {
                        download_base_url += "/";
                    }
                    download_base_url = UrlHelper.secureUrl(download_base_url);
                    systemInfo.downloadBaseUrl = download_base_url;
                    if (UrlGenerator.getInstance().getDebugMode() == 0) {
                        UrlGenerator.getInstance().setUrlDownload(download_base_url);
                    }
                    Log.i(TAG, "urlDownload: " + download_base_url);
                }

                String image_base_url = data.image_base_url;
                // Same normalization, but the result is applied to UrlGenerator whatever
                // getDebugMode() returns.
                if (!TextUtils.isEmpty(image_base_url)) {
                    if (!image_base_url.endsWith("/")) {
                        image_base_url += "/";
                    }
                    image_base_url = UrlHelper.secureUrl(image_base_url);
                    systemInfo.imageBaseUrl = image_base_url;
                    UrlGenerator.getInstance().setUrlCloudServerBase(image_base_url);
                    Log.i(TAG, "UrlImageBase: " + image_base_url);
                }

                String brickshow_base_url = data.brickshow_base_url;
                // Handled like image_base_url: normalized, then applied with no debug-mode gate.
                if (!TextUtils.isEmpty(brickshow_base_url)) {
                    if (!brickshow_base_url.endsWith("/")) {
                        brickshow_base_url += "/";
                    }
                    brickshow_base_url = UrlHelper.secureUrl(brickshow_base_url);
                    systemInfo.brickshowBaseUrl = brickshow_base_url;
                    UrlGenerator.getInstance().setUrlBrickShowBase(brickshow_base_url);
                    Log.i(TAG, "brickshowBaseUrl: " + brickshow_base_url);
                }

                // runOnUiThread runs DataRefresher.refresh immediately if onDone is already on the
                // UI thread, otherwise queues it, so the save below may start first; it gets the
                // raw timestamps, untouched by the URL steps above.
                context.runOnUiThread(() -> {
                    DataRefresher.refresh(context, data.timestamps);
                });
                // Runs after all four URLs are processed, so the preferences receive the full
                // normalized set in one write.
                saveSystemInfo(context, systemInfo);
            }

            // A failed query changes neither UrlGenerator nor the saved preferences, so earlier
            // values remain.
            @Override
            public void onFailed(int errorCode) {

            }
        });
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background
     * without reporting failure; putString with a null value removes that key. Keys must match
     * those in loadSystemInfo.
     */
    private static void saveSystemInfo(Context context, SystemInfo systemInfo) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("base_url", systemInfo.baseUrl);
        editor.putString("download_base_url", systemInfo.downloadBaseUrl);
        editor.putString("image_base_url", systemInfo.imageBaseUrl);
        editor.putString("brickshow_base_url", systemInfo.brickshowBaseUrl);
        editor.apply();
    }

    /**
     * A key never saved or removed reads as "" rather than null, so test fields with isEmpty.
     * Values saved by refresh already carry the trailing slash and the secureUrl result.
     */
    public static SystemInfo loadSystemInfo(Context context) {
        SystemInfo systemInfo = new SystemInfo();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        systemInfo.baseUrl = preferences.getString("base_url", "");
        systemInfo.downloadBaseUrl = preferences.getString("download_base_url", "");
        systemInfo.imageBaseUrl = preferences.getString("image_base_url", "");
        systemInfo.brickshowBaseUrl =
                preferences.getString("brickshow_base_url", "");
        return systemInfo;
    }

    /**
     * Uses the server message for only two codes; everything else falls back to the two-argument
     * lookup.
     */
    public static String getErrorMessage(Context context, int errorCode, String message) {
        String tips = "";
        // A null or empty message skips the switch, so even -7 and -999 get the plain resource
        // text.
        if (TextUtils.isEmpty(message)) {
            tips = getErrorMessage(context, errorCode);
        } else {
            switch (errorCode) {
                // Message foo yields the error_not_use_course_words text immediately followed by
                // "foo" in double quotes, with no space.
                case ResultCodes.ERROR_DIRTY_WORD_DETECTED:
                    tips = context.getString(R.string.error_not_use_course_words) + "\"" + message + "\"";
                    break;
                // Message timeout yields the error_unknown text followed by ":timeout".
                case ResultCodes.ERROR_UNKNOWN:
                    tips = context.getString(R.string.error_unknown) + ":" + message;
                    break;
                // Any other code drops the non-empty message and uses the resource text alone.
                default:
                    tips = getErrorMessage(context, errorCode);
                    break;
            }
        }
        return tips;
    }

    public static String getErrorMessage(Context context, int errorCode) {
        // A null context yields "" before any getString call.
        if (context == null) {
            return "";
        }
        String tips = "";
        switch (errorCode) {
            case ResultCodes.ERROR_EMAIL_EXISTS:
                tips = context.getString(R.string.error_register_email_exists);
                break;
            case ResultCodes.ERROR_USER_NOT_EXISTS:
                tips = context.getString(R.string.error_invalid_account);
                break;
            case ResultCodes.ERROR_MESSAGE_BANNED_BY_PEER:
                tips = context.getString(R.string.error_message_banned_by_peer);
                break;
            case ResultCodes.ERROR_MESSAGE_BANNED_BY_SELF:
                tips = context.getString(R.string.error_message_banned_by_self);
                break;
            case ResultCodes.ERROR_BANNED_USER:
                tips = context.getString(R.string.error_banned_user);
                break;
            case ResultCodes.ERROR_NETWORK:
                tips = context.getString(R.string.error_network_failed);
                break;
            case ResultCodes.ERROR_USER_PASSWORD_NOT_MATCH:
                tips = context.getString(R.string.error_login_invalid_password);
                break;
            case ResultCodes.ERROR_INVALID_SESSION:
                tips = context.getString(R.string.error_invalid_session);
                break;
            case ResultCodes.ERROR_UNKNOWN:
                tips = context.getString(R.string.error_unknown);
                break;
            case ResultCodes.ERROR_USER_ALREADY_SIGNED:
                tips = context.getString(R.string.error_user_already_signed);
                break;
            case ResultCodes.ERROR_NICKNAME_EXISTS:
                tips = context.getString(R.string.error_nickname_already_exists);
                break;
            case ResultCodes.ERROR_DIRTY_WORD_DETECTED:
                tips = context.getString(R.string.error_not_use_course_words);
                break;
            case ResultCodes.ERROR_MESSAGE_TOO_OLD_TO_WITHDRAW:
                tips = context.getString(R.string.error_message_too_old_to_withdraw);
                break;
            case ResultCodes.ERROR_ALBUM_TOO_MANY:
                tips = context.getString(R.string.error_album_too_may);
                break;
            case ResultCodes.ERROR_ALBUM_INVALID_ID:
                tips = context.getString(R.string.error_album_invalid_id);
                break;
            case ResultCodes.ERROR_ALBUM_USER_DISABLED:
                tips = context.getString(R.string.error_album_disabled);
                break;
            case ResultCodes.ERROR_ALBUM_INVALID_IMAGE_ID:
                tips = context.getString(R.string.error_album_invalid_image_id);
                break;
            case ResultCodes.ERROR_POINT_NOT_ENOUGH:
                tips = context.getString(R.string.error_point_not_enough);
                break;
            case ResultCodes.ERROR_EMAIL_SEND_FAILED:
                tips = context.getString(R.string.error_email_send_failed);
                break;
            case ResultCodes.ERROR_SMS_SEND_FAILED:
                tips = context.getString(R.string.error_sms_send_failed);
                break;
            case ResultCodes.ERROR_POINT_ACTION_INVALID:
                tips = context.getString(R.string.error_point_action_invalid);
                break;
            case ResultCodes.ERROR_POINT_ACTION_UNAVAILABLE:
                tips = context.getString(R.string.error_point_action_unavailable);
                break;
            case ResultCodes.ERROR_POINT_ACTION_LIMITED:
                tips = context.getString(R.string.error_point_action_limited);
                break;
            case ResultCodes.ERROR_LIKE_DUPLICATE:
                tips = context.getString(R.string.error_duplicate_like);
                break;
            case ResultCodes.ERROR_NO_MORE_DATA:
                tips = context.getString(R.string.error_no_more_data);
                break;
            case ResultCodes.ERROR_SPAM_DETECTED:
                tips = context.getString(R.string.error_spam_detected);
                break;
            case ResultCodes.ERROR_SUBSCRIPTION_DUPLICATED:
                tips = context.getString(R.string.error_subscription_duplicated);
                break;
            case ResultCodes.ERROR_SUBSCRIPTION_NOT_FOUND:
                tips = context.getString(R.string.error_subscription_not_found);
                break;
            case ResultCodes.ERROR_PAY_PRE_ORDER_FAILED:
                tips = context.getString(R.string.error_pay_pre_order_failed);
                break;
            case ResultCodes.ERROR_RCD_DUPLICATED:
                tips = context.getString(R.string.error_rcd_duplicated);
                break;
            case ResultCodes.ERROR_RCD_NOT_AVAILABLE:
                tips = context.getString(R.string.error_rcd_not_available);
                break;
            case ResultCodes.ERROR_RCD_NO_RIGHT:
                tips = context.getString(R.string.error_rcd_no_right);
                break;
            // ERROR_ITEM_NOT_FOUND and ERROR_PRODUCT_NOT_FOUND are both -10, so this label covers
            // both; a second label for the other constant would be a duplicate and would not
            // compile.
            case ResultCodes.ERROR_ITEM_NOT_FOUND:
                tips = context.getString(R.string.error_model_not_found);
                break;
            case ResultCodes.ERROR_PAY_INVALID_AMOUNT:
                tips = context.getString(R.string.error_pay_invalid_amount);
                break;
            case ResultCodes.ERROR_PAY_INVALID_GOODS:
                tips = context.getString(R.string.error_pay_invalid_goods);
                break;
            case ResultCodes.ERROR_PERMISSION_DENIED:
                tips = context.getString(R.string.error_permission_denied);
                break;
            case ResultCodes.ERROR_APP_VERSION_TOO_LOW:
                tips = context.getString(R.string.error_app_version_too_low);
                break;
            case ResultCodes.ERROR_ALBUM_INVALID_CONTENT:
                tips = context.getString(R.string.error_invalid_submitted_data);
                break;
            case ResultCodes.ERROR_REPORT_ITEM_STATUS_INVALID:
                tips = context.getString(R.string.error_report_item_status_invalid);
                break;
        }
        // Codes without a case, namely OK (1), -15, -56, -997 or any unknown number, leave tips as
        // "", so callers get an empty string, never null.
        return tips;
    }
}
