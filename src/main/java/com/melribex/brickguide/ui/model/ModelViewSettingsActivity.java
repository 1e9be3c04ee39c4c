/*
 * Shows the model-view preferences from R.xml.pref_model_view inside a preference activity.
 * onCreate installs ModelViewPreferenceFragment as the content, and while the fragment is resumed
 * it listens for preference changes and copies each list preference's chosen entry into its
 * summary. ModelViewActivity opens this screen for a result and reloads its renderer preferences
 * when it returns.
 */
package com.melribex.brickguide.ui.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.melribex.brickguide.R;
import com.melribex.brickguide.ui.base.AppCompatPreferenceActivity;

/**
 * A preference activity that presents the model view settings.
 */

public class ModelViewSettingsActivity extends AppCompatPreferenceActivity {

    /**
     * Masks out the screen-size bits of the configuration and compares them against the xlarge
     * bucket.
     */
    private static boolean isXLargeTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // commitAllowingStateLoss lets the commit go through even after state has been saved, at
        // the cost of losing it on restore.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new ModelViewPreferenceFragment()).commitAllowingStateLoss();
    }

    @Override
    public boolean onIsMultiPane() {
        // Multi-pane layout is used only on xlarge screens.
        return isXLargeTablet(this);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return PreferenceFragment.class.getName().equals(fragmentName)
                || ModelViewPreferenceFragment.class.getName().equals(fragmentName);

    }

    /**
     * This fragment shows the model view preferences.
     */
    public static class ModelViewPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_model_view);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered in onResume and removed in onPause, so the listener only runs while the
            // screen is showing. Keep the two calls paired.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Keys with no preference on this screen return null, and together with non-list
            // preferences they fail the instanceof check and are ignored.
            Preference pref = findPreference(key);
            if (pref instanceof ListPreference) {
                ListPreference listPref = (ListPreference) pref;
                pref.setSummary(listPref.getEntry());
            }
        }
    }
}
