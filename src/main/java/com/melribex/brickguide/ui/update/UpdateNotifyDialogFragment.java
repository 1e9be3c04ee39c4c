/*
 * Shows a dialog that announces a new version with its name and change notes and offers to update
 * now or later. The caller must pass the update info through setUpdateInfo before the dialog is
 * created; otherwise no dialog is built. Choosing to update opens the link in another app when it
 * does not point to an APK. For an APK link it starts the in-app download through UpgradeManager,
 * but only once storage write permission is granted.
 */
package com.melribex.brickguide.ui.update;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melribex.brickguide.R;
import com.melribex.brickguide.app.RequestCodes;
import com.melribex.brickguide.entity.UpdateInfo;
import com.melribex.brickguide.manager.UpgradeManager;
import com.melribex.brickguide.ui.base.DialogFragment;
import com.melribex.brickguide.ui.base.ViewFinder;
import com.melribex.brickguide.util.FilenameUtils;

public class UpdateNotifyDialogFragment extends DialogFragment {
    private static final String TAG = "UpdateNotifyDialog";

    public static final String FIELD_VERSION_NAME = "version_name";
    public static final String FIELD_VERSION_CODE = "version_code";
    public static final String FIELD_URL = "url";
    public static final String FIELD_CONTENT = "content";
    public static final String FIELD_SIZE = "size";
    public static final String FIELD_DATE = "date";

    protected UpdateInfo mUpdateInfo = null;

    protected ViewFinder finder;

    public UpdateNotifyDialogFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        // Without update info there is nothing to show, so setUpdateInfo has to run first.
        if (mUpdateInfo == null) {
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.update_title_new_version_detected)
                .setPositiveButton(R.string.update_btn_update_now, (dialog, which) -> {
                    UpdateInfo info = mUpdateInfo;
                    try {
                        if (info != null) {
                            Uri uri = Uri.parse(info.url);
                            Log.i(TAG, String.format("Path: %s", uri.getPath()));
                            // The path excludes any query string, and the comparison below ignores
                            // case.
                            String ext = FilenameUtils.getExtension(uri.getPath());
                            if (!ext.equalsIgnoreCase("apk")) {
                                // A link that is not a package, such as a web page, is opened by
                                // whichever app handles it.
                                Intent fileIntent = new Intent(Intent.ACTION_VIEW, uri);
                                fileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(fileIntent);
                            } else {
                                // The download starts only if the permission is already held;
                                // otherwise the permission is requested and this tap does nothing
                                // more.
                                if (mayRequestPermission()) {
                                    UpgradeManager.showDownloadDialog(getContext(), mUpdateInfo);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }).setNegativeButton(R.string.update_btn_remind_me_later, (dialog, which) -> dialog.dismiss());
        final AlertDialog dialog = builder.create();

        LayoutInflater flater = activity.getLayoutInflater();
        // The custom body is inflated without a parent because the dialog supplies the container.
        View view = flater.inflate(R.layout.dialog_update, null);

        finder = new ViewFinder(view);
        finder.setText(R.id.tv_version_name, mUpdateInfo.versionName);
        finder.setText(R.id.tv_update_content, mUpdateInfo.content);

        Log.i(TAG, String.format("onCreateDialog: mUpdateInfo: %s", mUpdateInfo.toString()));

        dialog.setView(view);
        return dialog;
    }

    public void setUpdateInfo(UpdateInfo updateInfo) {
        mUpdateInfo = updateInfo;
    }

    /**
     * Returns true only when write permission is already granted. If it is missing, it asks for it
     * and returns false; with no activity it also returns false.
     */
    private boolean mayRequestPermission() {
        if (getActivity() == null) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RequestCodes.DOWNLOAD_APK);
            return false;
        }
        return true;
    }
}
