/*
 * Shows the favorites screen. The activity only inflates its layout on top of the shared
 * child-activity setup.
 */
package com.melribex.brickguide.ui.user;

import android.os.Bundle;

import com.melribex.brickguide.R;
import com.melribex.brickguide.ui.base.BaseChildActivity;

public class UserFavoriteActivity extends BaseChildActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_favorite);
    }
}
