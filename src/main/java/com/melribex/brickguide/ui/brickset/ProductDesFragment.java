/*
 * Shows the description tab for one set. It looks the set up in the local product database by the
 * set number passed in the fragment arguments and fills in the name, theme, age range, release
 * year, brick count and minifig count. It then sends two network requests. The purchase query
 * shows the first offer's price and the buy row, or hides the row when no offers come back. The
 * image query fills the shared `images` list that feeds the carousel. Both callbacks switch to the
 * UI thread and skip their work when the activity is gone or finishing.
 */
package com.melribex.brickguide.ui.brickset;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.bingoogolapple.bgabanner.BGABanner;

import com.melribex.brickguide.R;
import com.melribex.brickguide.data.LegoThemes;
import com.melribex.brickguide.db.ProductDB;
import com.melribex.brickguide.entity.Product;
import com.melribex.brickguide.entity.ProductImage;
import com.melribex.brickguide.entity.ProductPurchase;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.manager.UrlHelper;
import com.melribex.brickguide.network.NetCmdHelper;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.command.CmdProductQueryImage;
import com.melribex.brickguide.network.command.CmdProductQueryPurchase;
import com.melribex.brickguide.ui.base.DialogFragment;
import com.melribex.brickguide.util.ToastUtils;
import com.youth.banner.Banner;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ProductDesFragment extends DialogFragment {
    private static final String TAG = "ProductDesFragment";

    public static final String FIELD_SET_NUMBER = "SetNumber";

    private String setNumber;
    /**
     * Holds the first offer from the purchase query. It is set only when that query returns at
     * least one item, and stays null otherwise.
     */
    ProductPurchase productPurchase = null;

    Product brickSet;
    private Banner mBanner;
    /**
     * One list object is shared by the image callback, which refills it in place, and the banner
     * tap listener, which passes it to the viewer.
     */
    private ArrayList<ProductImage> images = new ArrayList<ProductImage>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments `setNumber` stays null, and that null is what gets used for the
        // database lookup and the image request.
        Bundle args = this.getArguments();
        if (args != null) {
            setNumber = args.getString(FIELD_SET_NUMBER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_product_des, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG, String.format("onViewCreated: setNumber: %s", setNumber));

        // When the set is not found, the method returns before the purchase query, the click
        // handlers and the image request, so the views keep their layout defaults.
        brickSet = ProductDB.query(getContext(), setNumber);
        if (brickSet == null) {
            return;
        }

        // For example, name "X" with product id 123 shows "X(123)".
        finder.setText(R.id.tv_name, brickSet.getName() + "(" + brickSet.getProductId() + ")");
        finder.setText(R.id.tv_theme, LegoThemes.getThemeName(getContext(), brickSet.getTheme()));

        if (TextUtils.isEmpty(brickSet.getAgeRange())) {
            finder.setVisibility(R.id.layout_age_range, View.GONE);
        } else {
            finder.setText(R.id.tv_age_range, brickSet.getAgeRange());
        }
        finder.setText(R.id.tv_year_released, brickSet.getYearReleased());
        finder.setText(R.id.tv_brick_quantity, Integer.toString(brickSet.getBrickQuantity()));
        // A minifig count of zero or less hides the whole minifig row, not just the number.
        if (brickSet.getMinifigs() <= 0) {
            finder.setVisibility(R.id.layout_minifig, View.GONE);
        } else {
            finder.setText(R.id.tv_minifig, Integer.toString(brickSet.getMinifigs()));
        }

        // This must run after `brickSet` is assigned above, because `queryPurchaseInfo` returns
        // early while `brickSet` is null.
        queryPurchaseInfo();

        finder.onClick(R.id.btn_buy, (View btnView) -> {
            // Go to purchase activity
            Intent intent = new Intent(getContext(), ProductPurchaseActivity.class);
            intent.putExtra(ProductPurchaseActivity.FIELD_PRODUCT_ID, brickSet.getProductId());
            startActivity(intent);
        });

        mBanner = finder.find(R.id.banner2);
        // `images` is read at tap time, so the viewer gets whatever the last successful image
        // request left, which is empty before any result arrives.
        mBanner.setOnBannerListener((int position) -> {
            Intent intent = new Intent(getActivity(), BrickSetImageViewerActivity.class);
            intent.putExtra("position", position);
            intent.putParcelableArrayListExtra("image_list", images);

            startActivity(intent);
        });

        refreshImages();
    }

    /**
     * On success the list contents are replaced with clear and addAll rather than a new list, so
     * the banner listener's reference stays current. On failure a toast shows the error message
     * built from the code and text.
     */
    private void refreshImages() {
        Log.i(TAG, "refreshImages");
        CmdProductQueryImage.post(NetCmdHelper.getBasicParams(getActivity()), setNumber,
                imageList -> {
                    Activity activity = getActivity();
                    // The callback can arrive after the fragment has left its activity. A null or
                    // finishing activity drops the result silently.
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(() -> {
                            Log.i(TAG, String.format("queryImage get images %d", imageList.size()));

                            images.clear();
                            images.addAll(imageList);
                            reloadImages();
                        });
                    }
                },
                (errorCode, errorMsg) -> {
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(() -> {
                            Log.i(TAG, "request failed. " + errorMsg);
                            ToastUtils.show(activity, NetworkManager.getErrorMessage(activity, errorCode, errorMsg));
                        });
                    }
                });
    }

    private void reloadImages() {
        // An empty result leaves the banner as it was instead of starting it with no pages.
        if (images.size() == 0) {
            return;
        }
        mBanner.setImages(images).setImageLoader(new ProductImageLoader()).start();
    }

    /**
     * Each banner item is cast to `ProductImage`, so the banner must only be given `ProductImage`
     * objects. The large URL goes through `secureUrl` and gets a suffix asking for webp at most
     * 600. The signature joins the final URL and the timestamp. An empty URL is only logged, and
     * the view is left untouched.
     */
    public static class ProductImageLoader extends ImageLoader {
        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            ProductImage singleImage = (ProductImage)path;
            String url = singleImage.largeUrl;
            if (!TextUtils.isEmpty(url)) {
                url = UrlHelper.secureUrl(url);
                url = url + "!/format/webp/max/600";

                BGImageLoader.DisplayOptions options = new BGImageLoader.DisplayOptions();
                options.imageResOnFail = R.drawable.default_image;
                options.signature = url + singleImage.timestamp;
                BGImageLoader.displayImage(url, imageView, options);
            } else {
                Log.i(TAG, String.format("url is empty: %s", singleImage));
            }
        }
    }

    /**
     * Uses the same steps as `ProductImageLoader`, but with a 400 limit in the suffix and no
     * failure image set.
     */
    BGABanner.Adapter<ImageView, ProductImage> mBannerAdapter = (banner, itemView, model, position) -> {
        String url = model.largeUrl;
        if (!TextUtils.isEmpty(url)) {
            url = UrlHelper.secureUrl(url);
            url = url + "!/format/webp/max/400";

            BGImageLoader.DisplayOptions options = new BGImageLoader.DisplayOptions();
            options.signature = url + model.timestamp;
            BGImageLoader.displayImage(url, itemView, options);
        } else {
            Log.i(TAG, String.format("url is empty: %s", model));
        }
    };

    /**
     * The failure callback is empty, so on error the buy row keeps whatever visibility it already
     * had.
     */
    private void queryPurchaseInfo() {
        if (brickSet == null) {
            return;
        }

        CmdProductQueryPurchase.OnPostDoneListener onPostDoneListener =
                new CmdProductQueryPurchase.OnPostDoneListener() {
                    @Override
                    public void onFailed(int errorCode) {

                    }

                    @Override
                    public void onDone(List<ProductPurchase> items) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().runOnUiThread(() -> {
                                Log.i(TAG, String.format("get mItems %d", items.size()));

                                LinearLayout layoutBuy = (LinearLayout)finder.find(R.id.layout_buy);

                                // Only the first returned offer is used for the price, even when
                                // several come back.
                                if (items.size() > 0) {
                                    productPurchase = items.get(0);
                                    // The default locale decides the decimal separator, so symbol
                                    // S with price 12.5 gives "S 12.50" or "S 12,50".
                                    String strPrice = String.format("%s %.2f", getString(R.string.currency_symbol), productPurchase.price);
                                    finder.setText(R.id.tv_price, strPrice);
                                    if (layoutBuy != null) {
                                        layoutBuy.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    if (layoutBuy != null) {
                                        layoutBuy.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    }
                };

        CmdProductQueryPurchase.post(NetCmdHelper.getBasicParams(getContext()), brickSet.getProductId(), onPostDoneListener);
    }
}
