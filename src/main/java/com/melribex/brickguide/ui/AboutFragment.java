/*
 * Tab form of the about screen: it inflates the about layout, shows the installed version name,
 * and opens the privacy or user agreement activity from two buttons.
 */
package com.melribex.brickguide.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melribex.brickguide.R;
import com.melribex.brickguide.ui.base.DialogFragment;
import com.melribex.brickguide.ui.user.UserAgreementActivity;
import com.melribex.brickguide.ui.user.UserPrivacyActivity;

public class AboutFragment extends DialogFragment {

    private static final String TAG = "AboutFragment";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // get application version number
        try {
            Context context = getContext();
            // A detached fragment has no context. Returning here also skips the click wiring
            // below, so both buttons then do nothing.
            if (context == null) {
                return;
            }
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            finder.setText(R.id.tv_version, packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "获取包信息失败", e);
        }

        finder.onClick(R.id.btn_privacy, (v)->{
            // The host activity serves as the launch context for the new screen.
            startActivity(new Intent(getActivity(), UserPrivacyActivity.class));
        });

        finder.onClick(R.id.btn_agreement, (v)->{
            startActivity(new Intent(getActivity(), UserAgreementActivity.class));
        });
    }
}
