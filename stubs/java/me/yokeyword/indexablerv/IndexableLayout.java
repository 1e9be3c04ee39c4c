// Stand-in for IndexableRecyclerView (me.yokeyword:indexablerecyclerview, not served by any registry
// here): only the members this app calls.
package me.yokeyword.indexablerv;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A list of items grouped under the first letter of their index text (A to Z, then "#" for the
 * rest), each group headed by a title row, with a letter bar down the right side that jumps to a
 * group. In fast compare mode (0) only the first letter is sorted on; items keep their given order
 * within a group. With the centre overlay on, a jump shows the letter large in the middle.
 */
public class IndexableLayout extends FrameLayout {
    private static final int TYPE_TITLE = 0;
    private static final int TYPE_CONTENT = 1;
    private static final String OTHER_INDEX = "#";
    private static final long OVERLAY_SHOW_MS = 800;

    private final RecyclerView mRecyclerView;
    private final LinearLayout mIndexBar;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TextView mCenterOverlay;
    private RecyclerView.LayoutManager mLayoutManager;
    private IndexableAdapter<IndexableEntity> mAdapter;
    private int mCompareMode = 0;

    /** The shown rows: a title string or the item's index in the adapter's list. */
    private final List<Object> mRows = new ArrayList<>();
    private final Map<String, Integer> mTitleRows = new LinkedHashMap<>();

    public IndexableLayout(Context context) {
        this(context, null);
    }

    public IndexableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mIndexBar = new LinearLayout(context);
        mIndexBar.setOrientation(LinearLayout.VERTICAL);
        mIndexBar.setGravity(Gravity.CENTER);
        addView(mIndexBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                Gravity.END));
        mLayoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    /**
     * Sets how the rows are laid out.
     */
    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        mLayoutManager = layoutManager;
        mRecyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Sets how items are sorted; 0 sorts on the first letter only.
     */
    public void setCompareMode(int mode) {
        mCompareMode = mode;
        reload();
    }

    /**
     * Sets the adapter whose items are shown.
     */
    @SuppressWarnings("unchecked")
    public <T extends IndexableEntity> void setAdapter(IndexableAdapter<T> adapter) {
        mAdapter = (IndexableAdapter<IndexableEntity>) adapter;
        adapter.attach(this);
        mRecyclerView.setAdapter(new RowAdapter());
        reload();
    }

    /**
     * Turns on the large letter shown in the middle when the letter bar jumps to a group.
     */
    public void setOverlayStyle_Center() {
        if (mCenterOverlay != null) {
            return;
        }
        mCenterOverlay = new TextView(getContext());
        mCenterOverlay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        mCenterOverlay.setTextColor(Color.WHITE);
        mCenterOverlay.setBackgroundColor(0x88000000);
        mCenterOverlay.setGravity(Gravity.CENTER);
        mCenterOverlay.setVisibility(GONE);
        int size = (int) (80 * getResources().getDisplayMetrics().density);
        addView(mCenterOverlay, new LayoutParams(size, size, Gravity.CENTER));
    }

    /**
     * Rebuilds the groups and rows from the adapter's items.
     */
    void reload() {
        mRows.clear();
        mTitleRows.clear();
        mIndexBar.removeAllViews();
        if (mAdapter == null) {
            return;
        }
        List<IndexableEntity> items = mAdapter.getItems();
        Map<String, List<Integer>> groups = new LinkedHashMap<>();
        List<String> letters = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            IndexableEntity entity = items.get(i);
            String field = entity.getFieldIndexBy();
            field = field == null ? "" : field.trim();
            entity.setFieldIndexBy(field);
            entity.setFieldPinyinIndexBy(field);
            String letter = indexLetter(field);
            if (!groups.containsKey(letter)) {
                groups.put(letter, new ArrayList<>());
                letters.add(letter);
            }
            groups.get(letter).add(i);
        }
        letters.sort((a, b) -> a.equals(OTHER_INDEX) ? (b.equals(OTHER_INDEX) ? 0 : 1)
                : b.equals(OTHER_INDEX) ? -1 : a.compareTo(b));
        for (String letter : letters) {
            List<Integer> group = groups.get(letter);
            if (mCompareMode != 0) {
                group.sort((a, b) -> items.get(a).getFieldIndexBy()
                        .compareToIgnoreCase(items.get(b).getFieldIndexBy()));
            }
            mTitleRows.put(letter, mRows.size());
            mRows.add(letter);
            mRows.addAll(group);
            addIndexBarLetter(letter);
        }
        if (mRecyclerView.getAdapter() != null) {
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private static String indexLetter(String field) {
        if (field.isEmpty()) {
            return OTHER_INDEX;
        }
        String first = field.substring(0, 1).toUpperCase(Locale.ROOT);
        char c = first.charAt(0);
        return c >= 'A' && c <= 'Z' ? first : OTHER_INDEX;
    }

    private void addIndexBarLetter(String letter) {
        TextView view = new TextView(getContext());
        view.setText(letter);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        int padding = (int) (4 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, 0, padding, 0);
        view.setOnClickListener(v -> jumpTo(letter));
        mIndexBar.addView(view);
    }

    /**
     * Scrolls the group of the letter to the top and shows the letter in the overlay.
     */
    private void jumpTo(String letter) {
        Integer row = mTitleRows.get(letter);
        if (row == null) {
            return;
        }
        if (mLayoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) mLayoutManager).scrollToPositionWithOffset(row, 0);
        } else {
            mRecyclerView.scrollToPosition(row);
        }
        if (mCenterOverlay != null) {
            mCenterOverlay.setText(letter);
            mCenterOverlay.setVisibility(VISIBLE);
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(() -> mCenterOverlay.setVisibility(GONE), OVERLAY_SHOW_MS);
        }
    }

    /**
     * Shows the rows through the IndexableAdapter's title and item view holders.
     */
    private class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return mRows.size();
        }

        @Override
        public int getItemViewType(int position) {
            return mRows.get(position) instanceof String ? TYPE_TITLE : TYPE_CONTENT;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_TITLE) {
                return mAdapter.onCreateTitleViewHolder(parent);
            }
            RecyclerView.ViewHolder holder = mAdapter.onCreateContentViewHolder(parent);
            holder.itemView.setOnClickListener(v -> {
                int position = holder.getAdapterPosition();
                IndexableAdapter.OnItemContentClickListener<IndexableEntity> listener =
                        mAdapter.getOnItemContentClickListener();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    int original = (Integer) mRows.get(position);
                    listener.onItemClick(v, original, position, mAdapter.getItems().get(original));
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Object row = mRows.get(position);
            if (row instanceof String) {
                mAdapter.onBindTitleViewHolder(holder, (String) row);
            } else {
                mAdapter.onBindContentViewHolder(holder, mAdapter.getItems().get((Integer) row));
            }
        }
    }
}
