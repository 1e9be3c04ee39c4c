package com.melribex.brickguide.ui.base;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

/**
 * Base activity of screens opened from another screen: the action bar shows an up arrow, and
 * tapping it acts like the back key.
 */
public class BaseChildActivity extends BaseActivity {

    /**
     * Shows the up arrow once the subclass has set up its action bar.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate, so a toolbar it installed gets the arrow too.
        setupActionBar();
    }

    /**
     * Shows the up arrow on the current action bar, if there is one.
     */
    protected void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Treats the up arrow like the back key.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
