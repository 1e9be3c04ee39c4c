/*
 * Lists the places where one product can be bought. It loads product info for the id in the intent
 * and finishes if the product is missing. It titles the screen "name(id)" and fills a
 * swipe-to-refresh list from a purchase-offer request, sent once on creation and again on each
 * pull. Tapping an offer asks the user to confirm leaving the app. On confirm it records an access
 * log entry and opens the offer URL in an external viewer.
 */
package com.melribex.brickguide.ui.brickset;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.melribex.brickguide.R;
import com.melribex.brickguide.db.ProductDB;
import com.melribex.brickguide.entity.ProductInfo;
import com.melribex.brickguide.entity.ProductPurchase;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.manager.StatsHelper;
import com.melribex.brickguide.manager.UrlHelper;
import com.melribex.brickguide.network.NetCmdHelper;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.network.command.CmdProductQueryPurchase;
import com.melribex.brickguide.ui.base.BaseChildActivity;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ProductPurchaseActivity extends BaseChildActivity implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "ProductPurchaseActivity";

    public static final String FIELD_PRODUCT_ID = "product_id";

    private int mProductId;
    private ProductInfo mProductInfo;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private ItemAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_purchase);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mProductId = getIntExtra(FIELD_PRODUCT_ID);
        // A missing product ends the activity before the action bar, list or request is set up.
        mProductInfo = ProductDB.queryInfo(this, mProductId);
        if (mProductInfo == null) {
            finish();
            return;
        }
        setupActionBar();
        // For example, name "X" with id 123 gives the title "X(123)".
        String title = String.format(Locale.getDefault(),"%s(%d)", mProductInfo.getName(), mProductInfo.getProductId());
        setTitle(title);

        mSwipeRefreshLayout = finder.find(R.id.swipeLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mRecyclerView = finder.find(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter starts with no data and is filled only by `setNewData` when the request
        // succeeds.
        mAdapter = new ItemAdapter(null, mProductInfo);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener((adapter, view, position) -> {
            ProductPurchase item = (ProductPurchase)adapter.getItem(position);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.hint_title_confirm)
                    .setMessage(R.string.product_hint_confirm_to_go_to_third_party_web)
                    .setPositiveButton(R.string.product_btn_contiue_access, (dailog, which) -> {
                        // Logs event code 201 with the offer id and a "sellerCode,productId"
                        // string. Locale.US keeps the digits in the id ASCII whatever the device
                        // locale is.
                        StatsHelper.addAccessLog(this, 201, item.id, String.format(Locale.US, "%s,%d", item.sellerCode, item.productId));

                        // The offer URL is parsed as is and handed to any app that handles
                        // ACTION_VIEW for it.
                        Uri uri = Uri.parse(item.url);
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    })
                    .setNegativeButton(android.R.string.cancel, (defDailog, defWhich) -> {

                    })
                    .create()
                    .show();
        });

        refreshNetwork();
    }

    @Override
    public void onRefresh() {
        refreshNetwork();
    }

    /**
     * Both outcomes stop the refresh spinner on the UI thread. Success replaces the whole list
     * with the new items. Failure keeps the previous rows and shows a toast for the error code.
     */
    private void refreshNetwork() {
        CmdProductQueryPurchase.post(NetCmdHelper.getBasicParams(this), mProductId, new CmdProductQueryPurchase.OnPostDoneListener() {
            @Override
            public void onDone(List<ProductPurchase> items) {
                runOnUiThread(() -> {
                    mSwipeRefreshLayout.setRefreshing(false);
                    mAdapter.setNewData(items);
                });
            }

            @Override
            public void onFailed(int errorCode) {
                runOnUiThread(() -> {
                    mSwipeRefreshLayout.setRefreshing(false);
                    showToast(NetworkManager.getErrorMessage(ProductPurchaseActivity.this, errorCode));
                });
            }
        });
    }

    public static class ItemAdapter extends BaseQuickAdapter<ProductPurchase, BaseViewHolder> {
        /**
         * Product info used only to build a fallback title for offers that have none.
         */
        private ProductInfo mInfo;

        public ItemAdapter(List<ProductPurchase> data, ProductInfo info) {
            super(R.layout.item_product_purchase, data);
            mInfo = info;
        }

        @Override
        protected void convert(BaseViewHolder helper, ProductPurchase item) {
            Context context = getContext();
            // Without a context the row is left unbound rather than partly filled.
            if (context == null) return;

            String strPrice = String.format("%s %.2f", context.getString(R.string.currency_symbol), item.price);
            helper.setText(R.id.tv_price, strPrice);
            helper.setText(R.id.tv_seller, item.seller);
            if (TextUtils.isEmpty(item.title)) {
                // An offer with an empty title shows the product id and name instead, for example
                // "123 X".
                String strTitle = String.format(Locale.getDefault(),"%d %s", mInfo.getProductId(), mInfo.getName());
                helper.setText(R.id.tv_title, strTitle);
            } else {
                helper.setText(R.id.tv_title, item.title);
            }

            // Set time
            @SuppressLint("SimpleDateFormat") Format f = new SimpleDateFormat("yyyy-MM-dd");
            Date dateTime = new Date(item.timestamp);
            String strTime = f.format(dateTime);
            helper.setText(R.id.tv_time, strTime);

            // Set image
            ImageView imageView = helper.getView(R.id.iv_logo);
            // The logo URL comes from the seller code alone, so every offer from the same seller
            // shows the same logo.
            String logoUrl = UrlGenerator.getSellerImageUrl(item.sellerCode);
            Log.i(TAG, "logoUrl: " + logoUrl);
            if (!TextUtils.isEmpty(logoUrl)) {
                RecyclerView recyclerView = getRecyclerView();
                // The logo is loaded only while the adapter is attached to a RecyclerView.
                if (recyclerView != null) {
                    logoUrl = UrlHelper.secureUrl(logoUrl);

                    BGImageLoader.DisplayOptions options = new BGImageLoader.DisplayOptions();
                    // The default seller icon shows both while loading and when loading fails.
                    options.imageResOnFail = R.drawable.ic_seller_default;
                    options.imageResOnLoading = R.drawable.ic_seller_default;
                    BGImageLoader.displayImage(logoUrl, imageView, options);
                }
            } else {
                Log.i(TAG, String.format("url is empty: %s", item));
            }
        }
    }
}
