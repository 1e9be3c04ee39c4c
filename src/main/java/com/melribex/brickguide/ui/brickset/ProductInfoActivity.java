/*
 * Hosts the tabbed detail screen for one set. It reads the set number from the intent, loads the
 * set from the local database, and closes at once if the set is not found. It builds the
 * description, parts and PDF tabs, plus a minifig tab only when the set has minifigs, each with
 * its own arguments bundle. The ad banner's visibility follows the saved user's ad-removed flag.
 * That flag is checked at creation and again each time the user-state broadcast arrives. The
 * receiver and the ad view are released in `onDestroy`.
 */
package com.melribex.brickguide.ui.brickset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import com.flyco.tablayout.SlidingTabLayout;
import com.jaeger.library.StatusBarUtil;
import com.melribex.brickguide.R;
import com.melribex.brickguide.db.ProductDB;
import com.melribex.brickguide.entity.LGUser;
import com.melribex.brickguide.entity.Product;
import com.melribex.brickguide.manager.AdManager;
import com.melribex.brickguide.ui.base.BaseChildActivity;
import com.melribex.brickguide.ui.base.TabsAdapter;
import com.melribex.brickguide.ui.base.ViewPagerFixed;
import com.melribex.brickguide.ui.part.PartListFragment;

public class ProductInfoActivity extends BaseChildActivity implements TabsAdapter.TabCaptionChangeListener {
    private static final String TAG = "ProductInfoActivity";

    public static final String FIELD_NUMBER = "number";

    String setNumber;
    private ViewPagerFixed pager;
    private SlidingTabLayout tabs;
    private TabsAdapter adapter;
    private FrameLayout mLayoutAd;

    Product brickSet;

    private void refreshAdState() {
        // User info is loaded fresh on every call, so a broadcast always sees the latest stored
        // ad-removed flag.
        LGUser lgUser = LGUser.loadUserInfo(this);
        finder.setVisibility(R.id.layout_banner, lgUser.isAdRemoved() ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_info);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupActionBar();

        StatusBarUtil.setTransparent(this);
        StatusBarUtil.setLightMode(this);
        setNumber = getStringExtra(FIELD_NUMBER);

        Log.i(TAG, String.format("onCreate: setNumber: %s", setNumber));

        brickSet = ProductDB.query(this, setNumber);
        // Finishing here happens before the receiver and ad layout are assigned, so `onDestroy`
        // finds both null and skips their cleanup.
        if (brickSet == null) {
            Log.i(TAG, "onCreate: brickSet is null");
            finish();
            return;
        }

        //set viewpager
        pager = (ViewPagerFixed) finder.find(R.id.pager);
        tabs = (SlidingTabLayout) finder.find(R.id.tabs);

        adapter = new TabsAdapter(this, getSupportFragmentManager());
        adapter.setCaptionChangeListener(this);

        // Each tab gets a new Bundle, so one tab's keys never end up in another tab's arguments.
        Bundle args = new Bundle();
        args.putString(ProductDesFragment.FIELD_SET_NUMBER, setNumber);
        adapter.addTab(getString(R.string.tab_model_description), ProductDesFragment.class, args);

        args = new Bundle();
        args.putInt("TYPE", 2);
        args.putString("DATA_ID", brickSet.getNumber());
        // The parts caption carries the brick count. For example, 500 bricks gives the parts label
        // followed by "(500)".
        adapter.addTab(getString(R.string.tab_parts) + "(" + brickSet.getBrickQuantity() + ")", PartListFragment.class, args);

        args = new Bundle();
        args.putInt("ProductId", brickSet.getProductId());
        adapter.addTab(getString(R.string.tab_pdfs), BrickSetPdfFragment.class, args);

        if (brickSet.getMinifigs() > 0) {
            args = new Bundle();
            args.putString("FIELD_SET_NUMBER", brickSet.getNumber());
            adapter.addTab(getString(R.string.tab_minifig), MinifigListFragment.class, args);
        }

        pager.setAdapter(adapter);
        tabs.setViewPager(pager);
        // Setting the offscreen limit to the tab count keeps every page alive, whether there are
        // three tabs or four.
        pager.setOffscreenPageLimit(adapter.getCount());

        mLayoutAd = finder.find(R.id.layout_banner);
        // Visibility is set from the saved flag before the ad view is created inside the same
        // layout.
        refreshAdState();

        AdManager.createAdView(this, mLayoutAd);

        mUserStateChangedReceiver = new UserStateChangedReceiver();
        IntentFilter filter = new IntentFilter("com.melribex.brickguide.ui.payment.BROADCAST_USER_STATE_CHANGED");

        // Registered as not exported, so the receiver only gets broadcasts sent from within this
        // app.
        registerReceiver(mUserStateChangedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        if (mUserStateChangedReceiver != null) {
            unregisterReceiver(mUserStateChangedReceiver);
        }

        if (mLayoutAd != null) {
            AdManager.removeAdView(mLayoutAd);
        }

        super.onDestroy();
    }

    private UserStateChangedReceiver mUserStateChangedReceiver;

    public class UserStateChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshAdState();
        }
    }

    @Override
    public void onTabCaptionChanged(int position, String caption) {
        // Position and caption are ignored; the whole tab strip is simply redrawn.
        tabs.notifyDataSetChanged();
    }
}
