/*
 * Search screen for models. A history fragment for model searches, created with search_limit 10,
 * sits in frag_history, and a ModelSimpleListFragment in search mode sits in frag_model. A search
 * from the button, the keyboard's search action or a history tap goes through doSearch, which
 * hides the keyboard, records new queries, swaps the history panel for the results and hands the
 * text to the list fragment. historyItem marks whether the current search came from history, so an
 * entry picked from history is not stored again. The options menu offers clearing the model search
 * history after a confirmation.
 */
package com.melribex.brickguide.ui.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melribex.brickguide.R;
import com.melribex.brickguide.db.SearchHistoryDB;
import com.melribex.brickguide.entity.SearchHistory;
import com.melribex.brickguide.manager.StatsHelper;
import com.melribex.brickguide.ui.SearchHistoryFragment;
import com.melribex.brickguide.ui.base.BaseChildActivity;

public class ModelSearchActivity extends BaseChildActivity implements SearchHistoryFragment.SearchHistoryListener {
    ModelSimpleListFragment listFragment = null;
    SearchHistoryFragment historyFragment = null;
    /**
     * Non-null only while the current search came from a history tap; typed searches reset it to
     * null so that doSearch stores them.
     */
    SearchHistory historyItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_model_search);

        // Both the button and the keyboard's search action clear historyItem first, so the typed
        // text is saved as a new history entry.
        finder.onClick(R.id.btn_search, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                historyItem = null;
                doSearch();
            }
        });
        EditText editText = finder.find(R.id.edit_search);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; returning false for other actions leaves
                // them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    historyItem = null;
                    doSearch();
                    return true;
                }
                return false;
            }
        });

        // Reuses a history fragment already in the container, such as one restored after
        // recreation, and creates one for model searches only when none is found. The listener is
        // attached in both cases.
        historyFragment = (SearchHistoryFragment) getSupportFragmentManager().findFragmentById(R.id.frag_history);
        if (historyFragment == null) {
            historyFragment = new SearchHistoryFragment();
            Bundle args = new Bundle();
            args.putInt("search_type", SearchHistory.MODEL);
            args.putInt("search_limit", 10);
            historyFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.frag_history, historyFragment).commitAllowingStateLoss();
        }
        historyFragment.setSearchHistoryListener(this);

        createSearchFragment();
    }

    /**
     * Replaces frag_model with a fresh list fragment in search mode with empty query data; it
     * shows results only after doSearch passes text to it.
     */
    protected void createSearchFragment() {
        listFragment = new ModelSimpleListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("mode", ModelLoader.MODE_SEARCH);
        bundle.putString("query_data", "");
        listFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.frag_model, listFragment).commitAllowingStateLoss();
    }

    /**
     * Empty input does nothing. Otherwise the keyboard is hidden, a typed query is stored with a
     * timestamp in seconds, the results panel replaces the history panel, and an access log entry
     * is written with the query text.
     */
    void doSearch() {
        EditText editText = finder.find(R.id.edit_search);
        String key = editText.getText().toString();
        if (!TextUtils.isEmpty(key)) {
            // 隐藏软键盘
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

            // 存储搜索记录
            if (historyItem == null) {
                SearchHistory history = new SearchHistory();
                history.setType(SearchHistory.MODEL);
                history.setText(key);
                history.setTimestamp(System.currentTimeMillis() / 1000);
                SearchHistoryDB.insert(this, history);
            }

            finder.setVisibility(R.id.frag_history, View.GONE);
            finder.setVisibility(R.id.frag_model, View.VISIBLE);
            listFragment.doSearch(key);

            StatsHelper.addAccessLog(this, 101, 0, key);
        }
    }

    /**
     * Copies the history text into the search box so that doSearch reads the same key. historyItem
     * is set first, so no duplicate entry is stored.
     */
    @Override
    public void onSearchHistoryClick(SearchHistory history) {
        historyItem = history;
        finder.setText(R.id.edit_search, history.getText());
        doSearch();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The clear action asks for confirmation first, and cancel only closes the dialog. The item is
     * still passed to the superclass afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_clear_history) {
            // 创建清除搜索历史确认对话框
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.hint_sure_to_clear_search_history);
            builder.setPositiveButton(getString(R.string.mb_btn_sure), (dialog, which) -> {
                clearSearchHistory();
            });
            builder.setNegativeButton(getString(R.string.mb_btn_cancel), (dialog, which) -> {
            });
            builder.create().show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Deletes only model-type history, then reloads the history fragment so its list empties at
     * once.
     */
    private void clearSearchHistory() {
        SearchHistoryDB.deleteByType(ModelSearchActivity.this, SearchHistory.MODEL);
        historyFragment.reloadData();
    }
}
