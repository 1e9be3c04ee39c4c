/*
 * Displays the user agreement screen from a static layout as a child screen of the base activity.
 */
package com.melribex.brickguide.ui.user;

import android.os.Bundle;

import com.melribex.brickguide.R;
import com.melribex.brickguide.ui.base.BaseChildActivity;

public class UserAgreementActivity extends BaseChildActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);
    }
}
