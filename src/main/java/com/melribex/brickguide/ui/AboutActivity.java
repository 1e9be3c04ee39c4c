/*
 * Shows the installed version and offers buttons to check for an update, open the store listing,
 * and open the privacy and user agreement screens. The update check goes through UpgradeManager,
 * and its callbacks are moved to the UI thread before a dialog or toast appears.
 */
package com.melribex.brickguide.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.melribex.brickguide.R;
import com.melribex.brickguide.manager.UpgradeManager;
import com.melribex.brickguide.ui.base.BaseChildActivity;
import com.melribex.brickguide.ui.user.UserAgreementActivity;
import com.melribex.brickguide.ui.user.UserPrivacyActivity;

public class AboutActivity extends BaseChildActivity {

    private static final String TAG = "AboutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // get application version number
        try {
            // Flags 0 asks for basic package data only. Looking up our own package should not
            // fail, but the checked exception must be caught, and on failure the version view
            // keeps its layout text.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            finder.setText(R.id.tv_version, info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // listener
        finder.onClick(R.id.btn_check_version, view -> {
            checkVersion();
        });
        finder.onClick(R.id.btn_rate_app, view -> {
            try {
                // The market scheme is handled by an installed store app. If there is none,
                // startActivity throws and the catch below leaves the click with no effect.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        finder.onClick(R.id.btn_privacy, view -> {
            Intent intent = new Intent(this, UserPrivacyActivity.class);
            startActivity(intent);
        });
        finder.onClick(R.id.btn_agreement, view -> {
            Intent intent = new Intent(this, UserAgreementActivity.class);
            startActivity(intent);
        });

        // hide version check and rating buttons on the xiaomi flavor
        Log.i(TAG, String.format("FLAVOR: %s", "ad"));
        if ("ad".equalsIgnoreCase("xiaomi")) {
            finder.setVisibility(R.id.btn_check_version, View.INVISIBLE);
            finder.setVisibility(R.id.btn_rate_app, View.INVISIBLE);
        }
    }

    /**
     * Both callbacks are posted to the UI thread because a dialog or toast must be shown there,
     * whatever thread UpgradeManager calls back on. Unlike the silent check on the main screen,
     * this manual check tells the user when no update exists.
     */
    private void checkVersion() {
        UpgradeManager.checkVersion(this, (updateInfo) -> {
            runOnUiThread(() -> {
                UpgradeManager.showUpdateDialog(this, updateInfo);
            });
        }, ()->{
            runOnUiThread(()->{
                showToast(R.string.hint_already_latest_version);
            });
        });
    }
}
