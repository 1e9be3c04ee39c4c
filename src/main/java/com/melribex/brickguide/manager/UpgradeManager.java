/*
 * Checks the server for a newer app version and drives the update UI. checkVersion compares the
 * server's version code with the installed one and calls exactly one listener, or none.
 * showUpdateDialog offers the update to the user, and showDownloadDialog starts the download for a
 * chosen UpdateInfo.
 */
package com.melribex.brickguide.manager;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.melribex.brickguide.entity.UpdateInfo;
import com.melribex.brickguide.network.NetCmdHelper;
import com.melribex.brickguide.network.command.CmdQueryVersion;
import com.melribex.brickguide.ui.update.UpdateDownloader;
import com.melribex.brickguide.ui.update.UpdateNotifyDialogFragment;
import com.melribex.brickguide.util.AppUtils;

public class UpgradeManager {
    private final static String TAG = "UpgradeManager";

    public interface OnNewVersionListener {
        void onNewVersion(UpdateInfo info);
    }

    public interface OnNoUpdateListener {
        void onNoUpdate();
    }

    public static void checkVersion(Context context,
                                    OnNewVersionListener onNewVersionListener,
                                    OnNoUpdateListener onNoUpdateListener) {
        CmdQueryVersion.post(NetCmdHelper.getBasicParams(context), info -> {
            // A non-positive version code calls neither listener, the same as a failed request,
            // which is only logged.
            if (info.versionCode <= 0) return;
            int versionCode = AppUtils.getVersionCode(context);
            // Only a strictly higher code counts as new; an equal code reports no update.
            if (info.versionCode > versionCode) {
                if (onNewVersionListener != null) onNewVersionListener.onNewVersion(info);
            } else {
                if (onNoUpdateListener != null) onNoUpdateListener.onNoUpdate();
            }
        }, (errorCode, message) -> Log.i(TAG, "request failed. " + message));
    }

    public static void showUpdateDialog(FragmentActivity activity, UpdateInfo info) {
        // Returns quietly for a finishing or null activity, so the dialog is never shown on a
        // window being torn down.
        if (activity == null || activity.isFinishing() || info == null) return;
        UpdateNotifyDialogFragment dialog = new UpdateNotifyDialogFragment();
        dialog.setUpdateInfo(info);
        dialog.show(activity.getSupportFragmentManager(), "");
    }

    public static void showDownloadDialog(Context context, UpdateInfo info) {
        if (context == null || info == null) return;
        UpdateDownloader updateDownloader = new UpdateDownloader(context, info);
        updateDownloader.startDownload();
    }
}
