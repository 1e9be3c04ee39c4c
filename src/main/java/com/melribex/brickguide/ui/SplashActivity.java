/*
 * Shows a full-screen splash, loads stored flags from the default shared preferences, and after a
 * one-second delay either starts initialization or first shows a privacy dialog whose dismissal
 * starts it once the user has agreed. Initialization may switch debug mode, which is triggered by
 * tapping the pile image during the delay, and then configures the database helper and the URL
 * generator. A background AsyncTask then loads the initial database data and marks the application
 * as initialized, and on the UI thread it opens MainActivity and closes the splash. The fields
 * pileClick, debugMode and debugHost carry state between onCreate, the delayed callback and the
 * task.
 */
package com.melribex.brickguide.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.melribex.brickguide.R;
import com.melribex.brickguide.app.LGApplication;
import com.melribex.brickguide.app.RequestCodes;
import com.melribex.brickguide.db.LegoDBHelper;
import com.melribex.brickguide.network.DataRefresher;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.storage.InternalData;
import com.melribex.brickguide.ui.base.ViewFinder;
import com.melribex.brickguide.ui.user.UserPrivacyHintDialogFragment;
import com.melribex.brickguide.util.AppUtils;

import java.util.Locale;

public class SplashActivity extends AppCompatActivity {
    public static final String TAG = "SplashActivity";
    protected ViewFinder finder;

    /**
     * Delay in milliseconds between onCreate and the check on privacy agreement.
     */
    private final int SPLASH_DISPLAY_LENGTH = 1000;
    private boolean isFirstRun;
    /**
     * Taps on the pile image; this is read only once, in initData, so taps after that point have
     * no effect for this launch.
     */
    private int pileClick = 0;
    /**
     * Loaded from preferences: 0 hides the debug icon, 1 and 2 show different icons, and any value
     * above 0 turns on the database helper's debug mode.
     */
    private int debugMode = 0;
    /** The host that debug mode 2 talks to (setting debug_host); empty keeps the fixed address. */
    private String debugHost = "";

    private ProgressBar pbLoad;
    private TextView tvStatus;

    public SplashActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView below, because Android throws once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // From API 28 on, the window is allowed to extend into a display cutout on the short
        // edges, so the full-screen splash is not letterboxed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(layoutParams);
        }

        setContentView(R.layout.activity_splash);

        // Has to run before updateDebugIcon and doFirstRun, since both read the fields that this
        // call fills.
        loadSharePreference();

        finder = new ViewFinder(this);
        pbLoad = (ProgressBar) finder.find(R.id.pb_load);
        tvStatus = (TextView) finder.find(R.id.tv_status);

        updateDebugIcon();

        Locale locale = Locale.getDefault();
        Log.i(TAG, String.format("Lang: %s-%s", locale.getLanguage(), locale.getCountry()));

        // If the package lookup fails, the version text is left as it is and the splash goes on.
        PackageInfo packInfo = null;
        try {
            packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            finder.setText(R.id.tv_version, packInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        finder.onClick(R.id.iv_lego_pile, view -> {
            pileClick++;
            Log.i(TAG, "clicked " + pileClick);
        });

        doFirstRun();

        // The Handler is bound to the main looper, so the callback, and any initData it calls,
        // runs on the UI thread after SPLASH_DISPLAY_LENGTH.
        new Handler().postDelayed(() -> {
            if (AppUtils.isPrivacyAgreed(SplashActivity.this)) {
                initData();
            } else {
                showAgreementDialog();
            }
        }, SPLASH_DISPLAY_LENGTH);
    }

    private void initData(){
        // Tapping the pile at least twice toggles debug mode and clears the data
        if (pileClick >= 2) {
            // This flips between off and on: 0 becomes 1, 1 becomes 0, and a stored 2 becomes
            // (2+1)%2 = 1. The new value is saved so that it survives restarts.
            debugMode = (debugMode + 1) % 2;
            updateDebugIcon();
            saveSharePreference();

            OpenHelperManager.getHelper(this,
                    LegoDBHelper.class).clearData();
            OpenHelperManager.releaseHelper();
        }

        OpenHelperManager.getHelper(this,
                LegoDBHelper.class).setDebugMode(debugMode > 0);

        // The singleton is configured before LoadingTask starts, so any later use of
        // UrlGenerator.getInstance() sees this host and mode.
        UrlGenerator.getInstance().setVmHost(debugHost);
        UrlGenerator.getInstance().setDebugMode(debugMode);
        new LoadingTask().execute("");
    }

    /**
     * If the dialog is dismissed without agreement, initData never runs and the splash stays on
     * screen.
     */
    private void showAgreementDialog() {
        UserPrivacyHintDialogFragment dialog = new UserPrivacyHintDialogFragment();
        dialog.setOnDismissListener(dialogInterface -> {
            if (AppUtils.isPrivacyAgreed(SplashActivity.this)) {
                initData();
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * For values other than 1 and 2 the icon stays visible with whatever image the layout gives
     * it.
     */
    private void updateDebugIcon() {
        finder.setVisibility(R.id.iv_debug, debugMode > 0 ? View.VISIBLE : View.GONE);
        switch (debugMode) {
            case 0:
                break;
            case 1:
                finder.setImageResource(R.id.iv_debug, R.drawable.ic_action_eye);
                break;
            case 2:
                finder.setImageResource(R.id.iv_debug, R.drawable.ic_action_vm);
                break;
        }

    }

    /**
     * Runs on LoadingTask's worker thread. Any failure in loading the initial data is printed and
     * swallowed, so the task still goes on to open MainActivity.
     */
    protected void loadDatabase() {
        Log.i(TAG, "loadDatabase: ");
        LegoDBHelper legoDBHelper = OpenHelperManager.getHelper(this,
                LegoDBHelper.class);
        if (!legoDBHelper.dataInitialized()) {
            try {
                legoDBHelper.loadInitialData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        OpenHelperManager.releaseHelper();

    }

    /**
     * doInBackground runs off the UI thread, while onPreExecute, onProgressUpdate and
     * onPostExecute run on it; the String argument is ignored.
     */
    public class LoadingTask extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String... strings) {
            InternalData.initDataPath(SplashActivity.this);
            // The progress value is a string resource id, which onProgressUpdate turns into the
            // status text.
            publishProgress(R.string.initializing_database);
            loadDatabase();
            // Drops the helper reference that initData took to set the debug mode, which
            // loadDatabase has now used.
            OpenHelperManager.releaseHelper();
            UrlGenerator.getInstance();
            DataRefresher.getInstance().setContext(getApplicationContext());
            initPushService();
            initFeedback();
            ((LGApplication)getApplication()).setInited(true);
            return 0;
        }

        @Override
        protected void onPreExecute() {
            pbLoad.setVisibility(View.VISIBLE);
            tvStatus.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Integer returnCode) {
            pbLoad.setVisibility(View.INVISIBLE);
            tvStatus.setVisibility(View.INVISIBLE);
            // Finishing after the start keeps the splash out of the back stack.
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            SplashActivity.this.startActivity(intent);
            SplashActivity.this.finish();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // setText(int) resolves the value as a string resource id rather than showing the
            // number.
            tvStatus.setText(values[0].intValue());
        }
    }

    /**
     * If a stored value has a different type, the getter throws, the catch ignores it, and that
     * field and any after it keep their current values; for example a string stored under
     * debug_mode leaves debugMode at 0 and debugHost at "".
     */
    void loadSharePreference() {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        try {
            isFirstRun = sharedPreferences.getBoolean("is_first_run", true);
            debugMode = sharedPreferences.getInt("debug_mode", 0);
            debugHost = sharedPreferences.getString("debug_host", "");
        } catch (Exception e) {
        }
        Log.i(TAG, String.format("debugMode: %d", debugMode));
    }

    /**
     * debug_host is only read, never written here.
     */
    void saveSharePreference() {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("is_first_run", isFirstRun);
        editor.putInt("debug_mode", debugMode);
        editor.apply();
    }

    /**
     * The flag is only cleared and saved; no other first-run work happens.
     */
    void doFirstRun() {
        if (isFirstRun) {
            isFirstRun = false;
            saveSharePreference();
        }
    }

    /**
     * A USER_LOGIN result opens MainActivity and closes the splash whatever resultCode is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case RequestCodes.USER_LOGIN:
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();

                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void initPushService() {
        Log.i(TAG, "initPushService()");

    }

    private void initFeedback() {
    }
}
