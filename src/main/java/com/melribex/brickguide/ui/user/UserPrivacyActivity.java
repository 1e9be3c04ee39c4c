/*
 * Shows the privacy policy from an HTML string resource, parsed into styled text.
 */
package com.melribex.brickguide.ui.user;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.melribex.brickguide.R;
import com.melribex.brickguide.ui.base.BaseChildActivity;

public class UserPrivacyActivity extends BaseChildActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_privacy);

        final TextView tvPrivacy = findViewById(R.id.tv_privacy);
        tvPrivacy.setText(Html.fromHtml(getString(R.string.user_privacy_policy), Html.FROM_HTML_MODE_LEGACY));
        // Without this movement method the links render but do not respond to taps.
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
