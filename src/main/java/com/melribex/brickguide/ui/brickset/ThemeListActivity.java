/*
 * Lists the themes returned by ThemeDB.queryExists in an indexed list with section headers and
 * hands the tapped theme's code back to the caller. onCreate wires the IndexableLayout to a
 * ThemeAdapter. refreshData then wraps each LegoTheme in a ThemeEntity and pushes the list into
 * the adapter. A tap puts the theme code under THEME_CODE on the launching intent, sets RESULT_OK
 * and finishes.
 */
package com.melribex.brickguide.ui.brickset;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melribex.brickguide.R;
import com.melribex.brickguide.db.ThemeDB;
import com.melribex.brickguide.entity.LegoTheme;
import com.melribex.brickguide.ui.base.BaseChildActivity;

import java.util.ArrayList;
import java.util.List;

import me.yokeyword.indexablerv.IndexableAdapter;
import me.yokeyword.indexablerv.IndexableEntity;
import me.yokeyword.indexablerv.IndexableLayout;

/**
 * 积木主题列表
 */
public class ThemeListActivity extends BaseChildActivity implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Result extra key; the caller reads the selected theme's code from it after a RESULT_OK
	 * result.
	 */
	public static final String THEME_CODE = "THEME_CODE";

	/**
	 * Reused across refreshes: refreshData clears and refills this same list before handing it to
	 * the adapter.
	 */
	private List<ThemeEntity> mItems = new ArrayList<>();
	private ThemeAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme_list);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setupActionBar();

		IndexableLayout indexableLayout = findViewById(R.id.indexableLayout);
		// A grid with a span count of 1, so each theme takes a full row.
		indexableLayout.setLayoutManager(new GridLayoutManager(this, 1));
		indexableLayout.setCompareMode(0);
		mAdapter = new ThemeAdapter(this);
		indexableLayout.setAdapter(mAdapter);
		// Only clicks with a non-negative original position return a theme, and the result is
		// written onto the intent that started this activity rather than onto a new one.
		mAdapter.setOnItemContentClickListener((view, originalPos, currentPos, entity) -> {
			if (originalPos >= 0) {
				Intent i = getIntent();
				i.putExtra(THEME_CODE, entity.mTheme.code);
				setResult(RESULT_OK, i);
				finish();
			}
		});

		// Must run after mAdapter is assigned above, since refreshData pushes the items straight
		// into it.
		refreshData();

		indexableLayout.setOverlayStyle_Center();
	}

	private void refreshData() {
		mItems.clear();
		List<LegoTheme> themes = ThemeDB.queryExists(this);
		for (LegoTheme theme : themes) {
			ThemeEntity themeEntity = new ThemeEntity();
			themeEntity.mTheme = theme;
			mItems.add(themeEntity);
		}
		mAdapter.setDatas(mItems);
	}

	@Override
	public void onRefresh() {
	}

	/**
	 * Adapts a LegoTheme to the index library, which reads the indexed text through
	 * getFieldIndexBy and reports the pinyin back through setFieldPinyinIndexBy.
	 */
	public static class ThemeEntity implements IndexableEntity {

		String mIndexField;
		String mPinyin;	// 拼音
		LegoTheme mTheme;

		@Override
		public String getFieldIndexBy() {
			// Always re-read from the theme name, so any value passed to setFieldIndexBy is
			// overwritten on the next call.
			mIndexField = mTheme.getName();
			return mIndexField;
		}

		@Override
		public void setFieldIndexBy(String indexField) {
			this.mIndexField = indexField;
		}

		@Override
		public void setFieldPinyinIndexBy(String pinyin) {
			this.mPinyin = pinyin;
		}
	}
	/**
	 * Builds two row kinds: section headers bound to the index title, and content rows showing the
	 * theme name.
	 */
	public static class ThemeAdapter extends IndexableAdapter<ThemeEntity> {
		private LayoutInflater mInflater;

		public ThemeAdapter(Context context) {
			super();
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public RecyclerView.ViewHolder onCreateTitleViewHolder(ViewGroup parent) {
			View view = mInflater.inflate(R.layout.item_theme_header, parent, false);
			return new IndexVH(view);
		}

		@Override
		public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent) {
			View view = mInflater.inflate(R.layout.item_theme_item, parent, false);
			return new ContentVH(view);
		}

		@Override
		public void onBindTitleViewHolder(RecyclerView.ViewHolder holder, String indexTitle) {
			IndexVH vh = (IndexVH) holder;
			vh.tv.setText(indexTitle);
		}

		@Override
		public void onBindContentViewHolder(RecyclerView.ViewHolder holder, ThemeEntity theme) {
			ContentVH vh = (ContentVH) holder;
			vh.tv.setText(theme.mTheme.getName());
		}

		private class IndexVH extends RecyclerView.ViewHolder {
			TextView tv;

			public IndexVH(View itemView) {
				super(itemView);
				tv = (TextView) itemView.findViewById(R.id.tv_index);
			}
		}

		private class ContentVH extends RecyclerView.ViewHolder {
			TextView tv;

			public ContentVH(View itemView) {
				super(itemView);
				tv = (TextView) itemView.findViewById(R.id.tv_name);
			}
		}
	}
}
