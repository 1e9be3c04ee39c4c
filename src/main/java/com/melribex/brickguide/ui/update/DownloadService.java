/*
 * Downloads an update APK in the background, reports progress in a single status-bar notification,
 * and launches the package installer when the file is complete. onStartCommand takes the URL from
 * the APK_URL extra and hands it to downloadFile. That method's response handler drives notifyMsg
 * for progress, failure and success, and stops the service at either end. The download and the
 * install intents both use the same fixed file in the app's download directory.
 */
package com.melribex.brickguide.ui.update;

import cz.msebera.android.httpclient.Header;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.melribex.brickguide.R;
import com.melribex.brickguide.storage.InternalData;

import java.io.File;

public class DownloadService  extends Service {
    private static final String TAG = "DownloadService";

    public static final String APK_URL = "apkUrl";

    public static final String APK_FILENAME = "brickguide_update.apk";

    private AsyncHttpClient mSyncHttpClient = new AsyncHttpClient();
    
    private NotificationManager mNotificationManager;

    private Notification mNotification;

    private String mDownloadUrl;

    @Override
    public void onCreate() {
        super.onCreate();

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent gives no URL to fetch, so the service reports a failed download and stops
        // itself.
        if (intent == null) {
            notifyMsg(getString(R.string.update_error_download_failed), 0);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
        mDownloadUrl = intent.getStringExtra(APK_URL);
        downloadFile(mDownloadUrl);

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Progress is a percentage. Values from 1 to 99 draw a determinate bar, 0 or 100 and above
     * hide it, and 100 or more also makes a tap open the installer. Every call posts under
     * notification id 0, so it replaces the previous notification instead of adding one.
     */
    private void notifyMsg(String content, int progress) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(getString(R.string.update_title_auto_upgrade));
        if (progress > 0 && progress < 100) {
            builder.setProgress(100, progress, false);
        } else {
            builder.setProgress(0, 0, false);
        }
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentText(content);
        if (progress >= 100) {
            builder.setContentIntent(getInstallIntent());
        }
        mNotification = builder.build();
        mNotificationManager.notify(0, mNotification);
    }

    private PendingIntent getInstallIntent() {

        File apkFile = new File(getApkFilename());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse("file://" + apkFile.getAbsolutePath()),
                "application/vnd.android.package-archive");
        // FLAG_UPDATE_CURRENT makes a repeated request with request code 0 refresh the existing
        // pending intent's data rather than keep an older one.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @NonNull
    private String getApkFilename() {
        return InternalData.getDownloadDir() + "/" + APK_FILENAME;
    }

    private void installApk() {
        File apkFile = new File(getApkFilename());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse("file://" + apkFile.getAbsolutePath()),
                "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * 文件下载
     */
    private void downloadFile(String url) {
        // Any earlier APK at the fixed path is removed first, so the handler writes into a fresh
        // file.
        File file = new File(getApkFilename());
            if (file.exists()) {
                file.delete();
            }
        Log.i(TAG, String.format("apk url: %s", url));
        mSyncHttpClient.get(this, url, new FileAsyncHttpResponseHandler(file) {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, File file) {
                Log.i(TAG, String.format("download failed"));
                notifyMsg(getString(R.string.update_error_download_failed), 0);
                stopSelf();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  File file) {
                // Progress 100 attaches the install intent to the notification, and installApk
                // also opens the installer at once.
                notifyMsg(getString(R.string.update_hint_download_ok), 100);
                installApk();
                stopSelf();
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                // The percentage is computed in long before the cast, so large byte counts don't
                // overflow; e.g. 3,500,000 of 7,000,000 bytes gives 350,000,000 / 7,000,000 = 50.
                final int progress = (int) (bytesWritten * 100 / totalSize);
                if (progress * 100 % 10 == 0) {
                    notifyMsg(getString(R.string.update_hint_downloading), progress);
                }
            }

        });

    }
}
