/*
 * Lets the user search products by text. Past product searches show until a search runs, and the
 * results list then takes their place. onCreate wires the search button and the keyboard search
 * action to doSearch, attaches or reuses a SearchHistoryFragment, and installs a new
 * BrickSetListFragment for results. The historyItem field records whether the current search came
 * from a tapped history entry, and doSearch uses it to decide whether to write a new history row.
 * After the user confirms, an options menu entry deletes all product search history and reloads
 * the history panel.
 */
package com.melribex.brickguide.ui.brickset;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.melribex.brickguide.R;
import com.melribex.brickguide.db.SearchHistoryDB;
import com.melribex.brickguide.entity.SearchHistory;
import com.melribex.brickguide.manager.StatsHelper;
import com.melribex.brickguide.ui.SearchHistoryFragment;
import com.melribex.brickguide.ui.base.BaseChildActivity;

public class BrickSetSearchActivity extends BaseChildActivity implements SearchHistoryFragment.SearchHistoryListener {
    BrickSetListFragment listFragment = null;
    SearchHistoryFragment historyFragment = null;
    /**
     * Non-null only while a search started from a history tap is running. Typed searches reset it
     * to null first, so they get recorded.
     */
    SearchHistory historyItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brick_set_search);

        finder.onClick(R.id.btn_search, v -> {
            historyItem = null;
            doSearch();
        });
        EditText edit = finder.find(R.id.edit_search);
        edit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                historyItem = null;
                doSearch();
                return true;
            }

            return false;
        });

        // After recreation the fragment manager may already hold the history fragment, so a new
        // one is added only when none is found. The listener is set in both cases.
        historyFragment = (SearchHistoryFragment) getSupportFragmentManager().findFragmentById(R.id.frag_history);
        if (historyFragment == null) {
            historyFragment = new SearchHistoryFragment();
            Bundle args = new Bundle();
            // Passes the product search type and a limit of 10 to the history fragment.
            args.putInt("search_type", SearchHistory.PRODUCT);
            args.putInt("search_limit", 10);
            historyFragment.setArguments(args);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.frag_history, historyFragment)
                    .commitAllowingStateLoss();
        }
        historyFragment.setSearchHistoryListener(this);
        createSearchFragment();
    }

    protected void createSearchFragment() {
        listFragment = new BrickSetListFragment();
        Bundle args = new Bundle();
        args.putInt("mode", 2);
        args.putString("data", "");
        listFragment.setArguments(args);

        // replace removes any results fragment already in frag_model, so each call leaves just the
        // new one there.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frag_model, listFragment)
                .commitAllowingStateLoss();
    }

    void doSearch() {
        EditText edit = finder.find(R.id.edit_search);
        String text = edit.getText().toString();
        // Empty input does nothing: the keyboard stays, no history row is written and no query
        // runs.
        if (!TextUtils.isEmpty(text)) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);

            if (this.historyItem == null) {
                SearchHistory his = new SearchHistory();
                his.setType(SearchHistory.PRODUCT);
                his.setText(text);
                // Stored in whole seconds, so 1,700,000,000,123 ms becomes 1,700,000,000.
                his.setTimestamp(System.currentTimeMillis()/ 1000L);
                SearchHistoryDB.insert(this, his);
            }

            // Results replace the history panel, and nothing in this activity switches back.
            finder.setVisibility(R.id.frag_history, View.GONE);
            finder.setVisibility(R.id.frag_model, View.VISIBLE);

            listFragment.doSearch(text);
            StatsHelper.addAccessLog(this, 102, 0, text);
        }
    }

    @Override
    public void onSearchHistoryClick(SearchHistory item) {
        // Set before doSearch, so the tapped entry is searched again without inserting a duplicate
        // history row.
        this.historyItem = item;
        finder.setText(R.id.edit_search, item.getText());
        doSearch();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_clear_history) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.hint_sure_to_clear_search_history);
            builder.setPositiveButton(getString(R.string.mb_btn_sure), (dialogInterface, i) -> {
                clearSearchHistory();
            });
            builder.setNegativeButton(getString(R.string.mb_btn_cancel), (dialogInterface, i) -> {
            });
            AlertDialog alert = builder.create();
            alert.show();
        }

        return super.onOptionsItemSelected(item);
    }

    private void clearSearchHistory() {
        SearchHistoryDB.deleteByType(this, SearchHistory.PRODUCT);
        historyFragment.reloadData();
    }
}
