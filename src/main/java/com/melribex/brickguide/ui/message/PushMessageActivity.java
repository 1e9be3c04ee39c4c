/*
 * Screen that hosts the push message list. It reports a page-view event, logs whether the
 * application has finished initialising and attaches a PushMessageListFragment to its container,
 * while StatService is told of each resume and pause.
 */
package com.melribex.brickguide.ui.message;

import android.os.Bundle;
import android.util.Log;

import com.baidu.mobstat.StatService;
import com.melribex.brickguide.R;
import com.melribex.brickguide.app.LGApplication;
import com.melribex.brickguide.ui.base.BaseChildActivity;

public class PushMessageActivity extends BaseChildActivity {
    private static final String TAG = "PushMessageActivity";

    private PushMessageListFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_message);
        StatService.onEvent(this, "view_push_message", "", 1);

        LGApplication app = (LGApplication) getApplication();
        Log.i(TAG, "Application inited: "+app.isInited());

        // On recreation the fragment manager has already restored the fragment, so a new one is
        // added only when none is found, which avoids stacking two lists.
        fragment = (PushMessageListFragment) getSupportFragmentManager().findFragmentById(R.id.frag_container);
        if (fragment == null) {
            fragment = new PushMessageListFragment();

            Bundle arguments = new Bundle();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.frag_container, fragment).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }
}
