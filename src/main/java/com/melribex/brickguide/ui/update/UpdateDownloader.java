/*
 * Downloads an update package over HTTP into the app's internal data directory while showing a
 * horizontal progress dialog, then passes the saved file to the system installer. startDownload
 * shows the dialog and starts an AsyncDownloader. The task streams the response body to disk on a
 * background thread and pushes byte counts to the dialog. On the main thread it then either calls
 * installApk or shows an error alert. The dialog, the task and the update info are shared fields,
 * so startDownload must run before any progress or result callback touches mDialog.
 */
package com.melribex.brickguide.ui.update;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.melribex.brickguide.R;
import com.melribex.brickguide.entity.UpdateInfo;
import com.melribex.brickguide.storage.InternalData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UpdateDownloader {

    private Context mContext;
    private UpdateInfo mUpdateInfo;
    private ProgressDialog mDialog;
    /**
     * Kept so that cancelling the progress dialog can stop the running download.
     */
    private AsyncDownloader mDownloadTask;

    /**
     * A fixed name, so each download overwrites the previous package at the same path.
     */
    public static final String APK_FILENAME = "brickguide_update.apk";

    public UpdateDownloader(Context context, UpdateInfo updateInfo) {
        mContext = context;
        mUpdateInfo = updateInfo;
    }

    public void startDownload() {
        ProgressDialog dialog = new ProgressDialog(mContext);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);    //设置进度条的形式为横型
        dialog.setMessage(mContext.getString(R.string.update_hint_downloading));
        dialog.setIndeterminate(false);        //设置进度条是否为不明确
        dialog.setCancelable(true);        //设置进度条是否可以按退回键取消
        dialog.setCanceledOnTouchOutside(false);
        // A back-key cancel interrupts the task; AsyncTask then calls onCancelled instead of
        // onPostExecute, so neither the installer nor the error alert follows.
        dialog.setOnCancelListener((DialogInterface di) -> {
                if (mDownloadTask != null) {
                    mDownloadTask.cancel(true);
                }
        });
        dialog.show();
        mDialog = dialog;

        mDownloadTask = new AsyncDownloader();
        mDownloadTask.execute();
    }

    /**
     * The writer and installApk both build the path here, so they always agree on where the
     * package lives.
     */
    private String getApkFilename() {
        return InternalData.getDataPath(mContext) + "/" + APK_FILENAME;
    }

    /**
     * Progress values are pairs of bytes written and total length; the result is true only for a
     * download judged complete.
     */
    private class AsyncDownloader extends AsyncTask<Void, Long, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean result = false;
            // Without update info there is nothing to fetch, so the task reports failure.
            if (mUpdateInfo == null)
                return result;

            File saveFile = new File(getApkFilename());

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(mUpdateInfo.url).get().build();
            Call call = client.newCall(request);

            try {
                Response response = call.execute();
                // Only a 200 status is saved to disk; any other code closes the response and
                // reports failure.
                if (response.code() == 200) {
                    FileOutputStream fos = new FileOutputStream(saveFile);
                    InputStream is = null;

                    try {
                        is = response.body().byteStream();
                        byte[] buf = new byte[4096];
                        int len = 0;
                        long current = 0;
                        // contentLength is -1 when the server sends no length.
                        long total = response.body().contentLength();
                        publishProgress(current, total);
                        while ((len = is.read(buf)) != -1) {
                            current += len;
                            fos.write(buf, 0, len);
                            publishProgress(current, total);

                            // A cancelled download never counts as complete
                            if (isCancelled())
                                return false;
                        }
                        fos.flush();

                        // Success means the length was unknown or every announced byte arrived:
                        // with total 10000, a stream that ends at 8000 leaves result false, while
                        // a total of -1 accepts whatever was read.
                        if (total < 0 || current == total) {
                            result = true;
                        }
                    } catch (IOException e) {} finally {
                        fos.close();
                        if (is != null) {
                            is.close();
                        }
                    }
                } else {
                    response.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            // Long counts are narrowed to int for the dialog: 2048 bytes read of 10000 shows the
            // bar at 2048 out of 10000.
            mDialog.setMax(values[1].intValue());
            mDialog.setProgress(values[0].intValue());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                installApk();
            } else {
                AlertDialog.Builder normalDialog = new AlertDialog.Builder(mContext);
                normalDialog.setMessage(mContext.getString(R.string.update_error_download_failed));
                normalDialog.setPositiveButton(mContext.getString(R.string.mb_btn_sure), null);
                normalDialog.show();
            }
            // The progress dialog is closed after either outcome.
            mDialog.dismiss();
        }
    }

    /**
     * Opens the saved package with the system installer through a FileProvider content URI,
     * because the file sits in the app's private storage.
     */
    private void installApk() {
        File apkFile = new File(getApkFilename());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the launch work from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The authority must match a provider declared for the app, or getUriForFile throws.
        Uri contentUri = FileProvider.getUriForFile(mContext, "com.melribex.brickguide.fileprovider", apkFile);
        //设置一个type类型
        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        // Each activity able to view this type is granted explicit URI permission before launch.
        List<ResolveInfo> resInfoList =mContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            mContext.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        mContext.startActivity(intent);
    }
}
