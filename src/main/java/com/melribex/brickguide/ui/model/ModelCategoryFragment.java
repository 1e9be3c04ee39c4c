/*
 * Hosts a four-tab pager of model lists: a latest tab and three tabs that each pass a level number
 * to ModelInfoListFragment. Search and sort buttons sit beside the tabs. Sorting is a round trip:
 * showSortByDialog finds the current tab's order among six fixed choices and opens the dialog with
 * request code MODEL_SORT_BY. onDialogResult then applies the chosen field and direction to
 * whichever tab is selected when the result arrives. Only tabs that implement ModelListRefreshable
 * take part; for any other tab the dialog opens on choice 0 and the result is ignored.
 */
package com.melribex.brickguide.ui.model;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.flyco.tablayout.SlidingTabLayout;
import com.melribex.brickguide.R;
import com.melribex.brickguide.app.RequestCodes;
import com.melribex.brickguide.entity.SortItem;
import com.melribex.brickguide.ui.base.BaseActivity;
import com.melribex.brickguide.ui.base.DialogFragment;
import com.melribex.brickguide.ui.base.SortByDialogFragment;
import com.melribex.brickguide.ui.base.TabsAdapter;
import com.melribex.brickguide.ui.base.ViewPagerFixed;

import java.util.ArrayList;

public class ModelCategoryFragment extends DialogFragment {

    private static final String TAG = "ModelCategoryFragment";
    private ViewPagerFixed pager;
    private SlidingTabLayout tabs;
    private TabsAdapter adapter;

    /**
     * Filled by initSortFields with each of three fields, first ascending and then descending. A
     * choice's index in this list is the selection index the dialog uses.
     */
    private ArrayList<SortItem> mOrderChoices = new ArrayList<SortItem>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_model_category, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager = finder.find(R.id.pager);
        tabs = finder.find(R.id.tabs);

        // Tabs keep the order they are added in, so index 0 is the latest list and indexes 1 to 3
        // are levels 1 to 3.
        adapter = new TabsAdapter(getContext(), getChildFragmentManager());

        // Tab 0: Latest
        adapter.addTab(getString(R.string.tab_model_home), ModelLatestFragment.class, null);

        // Tab 1: Model Level: Category
        Bundle args = new Bundle();
        args.putInt("field_level", 1);
        adapter.addTab( getString(R.string.tab_model_beginner), ModelInfoListFragment.class, args);

        // Tab 2: Model Level: Category
        args = new Bundle();
        // A new Bundle is made for this tab so its level stays separate from the Bundle already
        // given to the previous tab.
        args.putInt("field_level", 2);
        adapter.addTab( getString(R.string.tab_model_pro), ModelInfoListFragment.class, args);

        // Tab 3: Model Level: Category
        args = new Bundle();
        args.putInt("field_level", 3);
        adapter.addTab( getString(R.string.tab_model_master), ModelInfoListFragment.class, args);

        pager.setAdapter(adapter);
        tabs.setViewPager(pager);

        finder.onClick(R.id.iv_search, this::doSearch);
        finder.onClick(R.id.iv_sort, this::showSortByDialog);

        initSortFields();
    }

    /**
     * Opens the search screen. Nothing happens while the fragment has no activity, because the
     * intent needs one as its context.
     */
    private void doSearch() {
        FragmentActivity activity = getActivity();
        if (null != activity) {
            Intent intent = new Intent();
            intent.setClass(activity, ModelSearchActivity.class);
            startActivity(intent);
        }
    }

    protected void showSortByDialog() {
        String msg = getResources().getString(R.string.sort_by_title);

        // Stays 0 (release date, ascending) when the current tab cannot report its order or no
        // choice matches it.
        int selected = 0;

        DialogFragment fragment = adapter.getSelected();
        if (fragment instanceof ModelListRefreshable) {
            ModelListRefreshable refreshable = (ModelListRefreshable) fragment;
            String field = refreshable.getOrderBy();
            boolean asc = refreshable.getOrderAscend();
            for (int i = 0; i < mOrderChoices.size(); ++i ) {
                SortItem item = mOrderChoices.get(i);
                // A tab ordered by "Name" descending matches index 3. A null field from the tab
                // matches nothing, because equals is called on the choice's non-null field.
                if (item.getField().equals(field) && item.isAscending() == asc) {
                    selected = i;
                    break;
                }
            }
        }

        if (null != getActivity()) {
            // The host activity must be a BaseActivity for this cast. The result comes back
            // through onDialogResult under MODEL_SORT_BY.
            SortByDialogFragment.show((BaseActivity) getActivity(), RequestCodes.MODEL_SORT_BY, msg, null, mOrderChoices, selected);
        }
    }

    /**
     * Clearing first keeps the list at six choices if the view is created again; without it, a
     * second onViewCreated would leave twelve.
     */
    private void initSortFields() {
        mOrderChoices.clear();
        mOrderChoices.add(new SortItem(R.drawable.ic_action_date, "ReleaseDate", getString(R.string.field_release_date), true));
        mOrderChoices.add(new SortItem(R.drawable.ic_action_date, "ReleaseDate", getString(R.string.field_release_date), false));
        mOrderChoices.add(new SortItem(R.drawable.ic_action_labels, "Name", getString(R.string.field_name), true));
        mOrderChoices.add(new SortItem(R.drawable.ic_action_labels, "Name", getString(R.string.field_name), false));
        mOrderChoices.add(new SortItem(R.drawable.ic_action_part, "BrickQuantity", getString(R.string.field_brick_quantity), true));
        mOrderChoices.add(new SortItem(R.drawable.ic_action_part, "BrickQuantity", getString(R.string.field_brick_quantity), false));
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, Bundle data) {
        // Check which request we're responding to
        if (Activity.RESULT_OK == resultCode && requestCode == RequestCodes.MODEL_SORT_BY) {
            // A null item leaves every tab's order unchanged.
            SortItem item = SortByDialogFragment.getSelected(data);

            if (null != item) {
                String field = item.getField();
                boolean asc = item.isAscending();

                // The result is applied to the tab that is selected at this moment.
                DialogFragment fragment = adapter.getSelected();
                if (fragment instanceof ModelListRefreshable) {
                    ModelListRefreshable refreshable = (ModelListRefreshable) fragment;

                    refreshable.orderBy(field, asc);
                }
            }
        }
    }
}
