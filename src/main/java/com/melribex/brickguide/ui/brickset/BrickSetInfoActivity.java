/*
 * Shows the details screen for one brick set, loaded from the local product database by the set
 * number passed in the intent. onCreate fills the header views, wires the like, favorite and buy
 * controls, and builds a tabbed pager of related fragments. Two asynchronous POSTs run: one
 * fetches purchase info that reveals the buy bar, and one records a like whose result is also
 * saved locally so the like button stays disabled. Sharing runs in stages: the menu item, then a
 * share-target dialog, then a permission check, then the share itself, with the chosen target kept
 * in mShareId between stages.
 */
package com.melribex.brickguide.ui.brickset;

import cz.msebera.android.httpclient.Header;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.baidu.mobstat.StatService;
import com.flyco.tablayout.SlidingTabLayout;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.melribex.brickguide.R;
import com.melribex.brickguide.app.RequestCodes;
import com.melribex.brickguide.data.LegoThemes;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.manager.FavoriteManager;
import com.melribex.brickguide.db.CommonDataDB;
import com.melribex.brickguide.db.ProductDB;
import com.melribex.brickguide.db.ProductDynamicDataDB;
import com.melribex.brickguide.db.ProductModelDB;
import com.melribex.brickguide.entity.CommonData;
import com.melribex.brickguide.entity.DynamicData;
import com.melribex.brickguide.entity.LGUser;
import com.melribex.brickguide.entity.LString;
import com.melribex.brickguide.entity.Product;
import com.melribex.brickguide.entity.ProductPurchase;
import com.melribex.brickguide.util.DeviceInfo;
import com.melribex.brickguide.util.JsonUtils;
import com.melribex.brickguide.util.ToastUtils;
import com.melribex.brickguide.network.DataRefresher;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.share.ShareHelper;
import com.melribex.brickguide.ui.base.BaseChildActivity;
import com.melribex.brickguide.ui.base.ProgressDialogHelper;
import com.melribex.brickguide.ui.base.TabsAdapter;
import com.melribex.brickguide.ui.base.ViewPager;
import com.melribex.brickguide.ui.model.ModelSimpleListFragment;
import com.melribex.brickguide.ui.part.PartListFragment;
import com.melribex.brickguide.ui.share.ShareToDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also listens for tab caption changes so the sliding tab strip can redraw its titles.
 */
public class BrickSetInfoActivity extends BaseChildActivity implements
		TabsAdapter.TabCaptionChangeListener {
	public static final String TAG = "BrickSetInfoActivity";
	/**
	 * Intent extra key that onCreate reads to get the set number to look up.
	 */
	public static final String FIELD_NUMBER = "number";
	String setNumber;
	/**
	 * Stays null when no product matches the set number, and then onCreate leaves every view and
	 * helper below unset.
	 */
	Product brickSet;
	private TabsAdapter adapter;
	private SlidingTabLayout tabs;
	private ViewPager pager;
	private ProgressDialogHelper progressDialog;
	private ImageView ivLike;
	LinearLayout layoutLike;
	/**
	 * Stays null until the purchase query returns at least one valid entry; until then a tap on
	 * the buy button does nothing.
	 */
	ProductPurchase productPurchase = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_brick_set_info);

		// All the setup below depends on this lookup; with a null result the screen keeps its
		// layout defaults and no network request is sent.
		setNumber = getStringExtra(FIELD_NUMBER);
		brickSet = ProductDB.query(this, setNumber);
		if (brickSet != null) {
			setTitle(brickSet.getName() + "(" + brickSet.getProductId() + ")");
			finder.setText(R.id.tv_number, "(" + brickSet.getNumber() + ")");
			finder.setText(R.id.tv_theme,
					LegoThemes.getThemeName(this, brickSet.getTheme()));
			finder.setText(R.id.tv_age_range, brickSet.getAgeRange());
			finder.setText(R.id.tv_year_released, brickSet.getYearReleased());
			finder.setText(R.id.tv_brick_quantity,
					Integer.toString(brickSet.getBrickQuantity()));
			finder.setText(R.id.tv_minifig,
					Integer.toString(brickSet.getMinifigs()));

			// The image is requested only when the view exists and the generated URL is non-empty.
			String url = UrlGenerator.downloadProductImage(brickSet.getNumber());
			ImageView ivProduct = finder.imageView(R.id.iv_brick_set);
			if (ivProduct != null) {
				if (!TextUtils.isEmpty(url)) {
					BGImageLoader.displayImage(url, ivProduct, null);
				}
			}
			finder.onClick(R.id.layout_like, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					likeProduct();
				}
			});
			// These two views must be found before updateLikeState, which calls methods on both.
			layoutLike = (LinearLayout) finder.find(R.id.layout_like);
			ivLike = (ImageView) finder.find(R.id.iv_like);
			updateLikeState();
			updateFavoriteState();
			finder.onClick(R.id.layout_favorite, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Favorite type code 2 must match the code used in updateFavoriteState and in
					// the add and remove calls, or the icon and the stored state go out of step.
					if (FavoriteManager.isFavored(BrickSetInfoActivity.this,
							2, brickSet.getProductId())) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								BrickSetInfoActivity.this);
						builder.setTitle(R.string.favorite_dialog_title);
						builder.setMessage(R.string.favorite_hint_remove_favorite);
						builder.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										FavoriteManager.removeFavorite(
												BrickSetInfoActivity.this,
												2,
												brickSet.getProductId(),
												new Runnable() {
													@Override
													public void run() {
														// The removal callback may run off the main thread,
														// so the toast and icon update are posted to the UI
														// thread.
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																ToastUtils.showText(
																		BrickSetInfoActivity.this,
																				getString(R.string.favorite_hint_remove_ok));
																updateFavoriteState();
															}
														});
													}
												});
									}
								});
						builder.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						AlertDialog dialog = builder.create();
						dialog.show();
					} else {
						// Adding needs no confirmation and refreshes the icon at once; only
						// removal asks first.
						FavoriteManager.addFavorite(BrickSetInfoActivity.this,
								2,
								brickSet.getProductId(),
								brickSet.getTimestamp(), 0L);
						ToastUtils.show(BrickSetInfoActivity.this,
								R.string.favorite_hint_add_favorite_ok);
						updateFavoriteState();
					}
				}
			});

			// With no cached dynamic data the screen shows 0 likes and a full 5.0 rating rather
			// than empty values.
			DynamicData data = ProductDynamicDataDB.query(this, brickSet.getProductId());
			RatingBar ratingBar = (RatingBar) finder.find(R.id.rb_rate);
			if (data != null) {
				finder.setText(R.id.tv_like, Integer.toString(data.getLike()));
				ratingBar.setRating((float) data.getRating());
			} else {
				finder.setText(R.id.tv_like, Integer.toString(0));
				ratingBar.setRating(5.0f);
			}
			// Tabs appear in insertion order: parts, models (only when related models exist),
			// images, PDFs, comments, so there are four or five pages.
			adapter = new TabsAdapter(this, getSupportFragmentManager());
			Bundle b = new Bundle();
			b.putInt("TYPE", 2);
			b.putString("DATA_ID", brickSet.getNumber());
			adapter.addTab(getString(R.string.tab_parts) + "(" + brickSet.getBrickQuantity() + ")",
					PartListFragment.class,
					b);

			// If there are models related to this product, then add another "Model Tab".
			List<?> models = ProductModelDB.queryAll(this, brickSet.getNumber());
			// The models tab and its count appear only when the local model query returns entries;
			// for example, three rows give a caption ending in "(3)".
			if (models.size() > 0) {
				b = new Bundle();
				b.putInt("mode", 1);
				b.putString("query_data", setNumber);
				adapter.addTab(getString(R.string.tab_models) + "(" + models.size() + ")", ModelSimpleListFragment.class,
						b);
			}
			b = new Bundle();
			b.putString("SetNumber", setNumber);
			adapter.addTab(getString(R.string.tab_images), BrickSetImageFragment.class,
					b);
			b = new Bundle();
			b.putInt("ProductId", brickSet.getProductId());
			adapter.addTab(getString(R.string.tab_pdfs), BrickSetPdfFragment.class,
					b);
			b = new Bundle();
			b.putInt("PRODUCT_ID", brickSet.getProductId());
			adapter.addTab(getString(R.string.tab_comment), ProductCommentListFragment.class,
					b);
			adapter.setCaptionChangeListener(this);

			tabs = (SlidingTabLayout) finder.find(R.id.tabs);
			pager = (ViewPager) finder.find(R.id.pager);

			pager.setAdapter(adapter);
			// A limit equal to the page count keeps every tab fragment alive, so switching tabs
			// does not rebuild them.
			pager.setOffscreenPageLimit(adapter.getCount());

			tabs.setViewPager(pager);

			// The purchase request is asynchronous; the buy bar's visibility and productPurchase
			// are set only when it answers.
			queryPurchaseInfo();
			//	Enable the Buy Button.
			finder.onClick(R.id.btn_buy, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap before the purchase data arrives, or when none came back, is ignored.
					if (productPurchase != null) {
						StatService.onEvent(BrickSetInfoActivity.this, "product_purchase", Integer.toString(brickSet.getProductId()),
								1);
						// A malformed URL or no app that can open it throws, and the exception is
						// swallowed so the tap just does nothing.
						try {
							Log.i(TAG, "Buy clicked: " + productPurchase.getPurchaseUrl());
							Uri uri = Uri.parse(
									productPurchase.getPurchaseUrl());
							Intent i = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(i);
						} catch (Exception ignore) {
						}
					}
				}
			});

			progressDialog = new ProgressDialogHelper(this, R.string.hint_submitting_data);
		}
	}

    /**
     * Picks the filled or "add" favorite icon from the current stored state; it is called after
     * every add or remove.
     */
    private void updateFavoriteState() {
        finder.setDrawable(R.id.iv_favorite, FavoriteManager.
                isFavored(this, 2, brickSet.getProductId()) ?
                R.drawable.ic_small_favorite : R.drawable.ic_small_favorite_add);
    }

    /**
     * A stored like record for this product means it is already liked, so the button is disabled
     * to block a second submit.
     */
    private void updateLikeState() {
		CommonData data = CommonDataDB.queryProductLike(this, brickSet.getProductId());
		if (data == null) {
			layoutLike.setEnabled(true);
			ivLike.setImageResource(R.drawable.ic_small_like);
		} else {
			layoutLike.setEnabled(false);
			ivLike.setImageResource(R.drawable.ic_small_like_orange);
		}
	}

	/**
	 * Posts a like for this product and shows a progress dialog that every response path hides. On
	 * success, or when the server reports an existing like, a local record is saved so
	 * updateLikeState disables the button.
	 */
	private void likeProduct() {
		progressDialog.show();
		int productId = brickSet.getProductId();
		String deviceId = DeviceInfo.getDeviceId(this);
		String deviceType = DeviceInfo.getDeviceType();
		// Sent as session_id together with the device id and type, which identify the caller to
		// the like endpoint.
		String sessionId = LGUser.loadUserInfo(this).getSessionId();

		String url = UrlGenerator.productLike();
		RequestParams params = new RequestParams();
		params.put("product_id", Integer.toString(productId));
		params.put("device_type", deviceType);
		params.put("device_id", deviceId);
		params.put("session_id", sessionId);
		params.put("lang", LString.getCurrLang());

		// The session id must not be written to the log.
		Log.i(TAG, "post params: product_id=" + productId);

		NetworkManager.client.post(url, params,  new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				progressDialog.hide();
				if (response == null) {
					Log.i(TAG, "product Like request return null");
					ToastUtils.showFormatted(BrickSetInfoActivity.this, R.string.error_submit_data_failed,
							"response is null or empty");
				} else {
					Log.i(TAG, response.toString());
					// Only 1 counts as success; any other value, including the -999 fallback, goes
					// to the error switch.
					int result_code = JsonUtils.getInt(response, "result_code", -999);
					if (result_code != 1 ) {
						String msg = JsonUtils.getString(response, "message", "");
						Log.i(TAG, "product Like failed. " + msg);
						switch (result_code) {
							case -11: { // Already Marked as "Like It".
								// The insert is guarded so an existing local like record is not
								// stored twice.
								if (CommonDataDB.queryProductLike(BrickSetInfoActivity.this,
										brickSet.getProductId()) == null) {
									// Mark as product liked (Save to DB).
									CommonData data = new CommonData();
									data.setDataType(2);
									data.setDataId(brickSet.getProductId());
									CommonDataDB.insert(BrickSetInfoActivity.this, data);
								}
								updateLikeState();
							}
							break;
							case -10:	// Product not found.
								ToastUtils.show(BrickSetInfoActivity.this, R.string.error_model_not_found);
								break;
							default:
								ToastUtils.showFormatted(BrickSetInfoActivity.this, R.string.error_submit_data_failed,
										msg);
								break;
						}
					} else {
						// Stores the like locally first so the button switches to its liked state
						// before the count is updated.
						CommonData data = new CommonData();
						data.setDataType(2);
						data.setDataId(brickSet.getProductId());
						CommonDataDB.insert(BrickSetInfoActivity.this, data);
						updateLikeState();

						// Shows the server's new like count, or 0 if the key is absent, then asks
						// the shared refresher to reload dynamic product data.
						int likeCount = JsonUtils.getInt(response, "like", 0);
						finder.setText(R.id.tv_like, Integer.toString(likeCount));
						DataRefresher.getInstance().refreshProductQueryDynamic(BrickSetInfoActivity.this);
						showToast(R.string.hint_like_ok);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.i(TAG, "request failed. " + throwable.getMessage());
				ToastUtils.showFormatted(BrickSetInfoActivity.this, R.string.error_network_error,
						throwable.getMessage());
				progressDialog.hide();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// Routes the plain-text failure through the JSON variant with a null body, so both
				// failure types share one handling path.
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
		});
		Log.i(TAG, String.format("Add product Like request to queue. URL: %s", url));
	}

	@Override
	public void onDialogResult(int requestCode, int resultCode, Bundle data) {
		if (RESULT_OK == resultCode) {
			switch (requestCode) {
				case RequestCodes.SHARE_TO:
					mShareId = ShareToDialog.getSelected(data);
					shareTo();
					break;
			}
		}
	}

	@Override
	public void onTabCaptionChanged(int position, String caption) {
		tabs.notifyDataSetChanged();
	}

	/**
	 * Asks the server for purchase options and shows the buy bar with the first valid entry's
	 * price, or hides the bar when none is found or the request fails. A non-1 result code only
	 * logs the message and leaves the bar as it was.
	 */
	private void queryPurchaseInfo() {
		if (brickSet != null) {
			String url = UrlGenerator.productQueryPurchase();
			RequestParams params = new RequestParams();
			params.put("product_id", Integer.toString(brickSet.getProductId()));
			params.put("lang", LString.getCurrLang());

			Log.i(TAG, "post params: " + params.toString());

			NetworkManager.client.post(url, params,  new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i(TAG, "createQuerySuccessListener");
                if (response == null) {
					Log.i(TAG, "queryImage request return null");
					ToastUtils.showFormatted(BrickSetInfoActivity.this, R.string.error_query_data_failed,
							"response is null or empty");
                } else {
                    Log.i(TAG, response.toString());
                    int result_code = JsonUtils.getInt(response, "result_code", -999);
                    if (result_code != 1 ) {
						String msg = JsonUtils.getString(response, "message", "");
                        Log.i(TAG, "queryProductPurchase failed. " + msg);
                        // TODO show error message here
                    } else {
                        List<ProductPurchase> mItems = new ArrayList<>();
						// A missing "purchases" array yields no items, so the buy bar is hidden.
						JSONArray jsonItems = JsonUtils.getJSONArray(response, "purchases", (JSONArray)null);
                        if (jsonItems != null) {
                            for (int i=0; i<jsonItems.length(); i++) {
								JSONObject jsonItem;
								try {
									// Array elements that are not JSON objects are skipped, and
									// parsing continues with the next one.
									jsonItem = jsonItems.getJSONObject(i);
								} catch (JSONException e) {
									e.printStackTrace();
									continue;
								}
								ProductPurchase item = new ProductPurchase();
                                item.loadFromJson(jsonItem);
                                // Entries whose id is not positive are dropped as invalid.
                                if (item.getId() > 0) {
                                    mItems.add(item);
                                }
                            }
                        }

                        Log.i(TAG, String.format("get mItems %d", mItems.size()));

                        LinearLayout layoutBuy = (LinearLayout) finder.find(R.id.layout_buy);
                        if (mItems.size() > 0) {
							// Only the first valid entry is used; its price prints with two
							// decimals after the currency symbol, for example 12.5 becomes
							// "12.50".
							productPurchase = mItems.get(0);
							finder.setText(R.id.tv_price, String
									.format("%s %.2f",
											getString(R.string.currency_symbol),
											productPurchase.getPrice()));
							if (layoutBuy != null) {
								layoutBuy.setVisibility(View.VISIBLE);
							}
                        } else {
							if (layoutBuy != null) {
								layoutBuy.setVisibility(View.GONE);
							}
                        }
                    }
                }
			}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					Log.i(TAG, "request failed. " + throwable.getMessage());
					// Hide button if any error occurred.
					LinearLayout layoutBuy = (LinearLayout) finder.find(R.id.layout_buy);
					if (layoutBuy != null) {
						layoutBuy.setVisibility(View.GONE);
					}
				}
			});
			Log.i(TAG, String.format("Add productQueryPurchase request to queue. URL: %s", url));
			Log.i(TAG, String.format("productId: %d", brickSet.getProductId()));
		}
	}

	/**
	 * Share target picked in the dialog, read by shareTo, which may be re-run from
	 * onRequestPermissionsResult.
	 */
	private int mShareId;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share action is added only when the current language is ZH_CN; shareProduct checks
		// the same condition.
		if (LString.getCurrLang().equals(LString.ZH_CN)) {
			MenuItem shareItem = menu.add(0, R.id.action_share_with, 100, R.string.action_share_with);
			shareItem.setIcon(R.drawable.ic_menu_share);
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True marks the share item as handled; other items go to the base class, whose result is
		// returned.
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.action_share_with:
				shareProduct();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	private void shareProduct() {
		// Builds the dialog message from the product id and name; a format or dialog error is
		// swallowed so nothing happens.
		if (brickSet != null && LString.getCurrLang().equals(LString.ZH_CN)) {
			try {
				String msg = String.format(getString(R.string.share_hint_product),
						brickSet.getProductId(),
						brickSet.getName());
				ShareToDialog.show(this, RequestCodes.SHARE_TO, msg);
			} catch (Exception ignore) { }
		}
	}

	private void shareTo() {
		// Without the needed permissions this only requests them, and onRequestPermissionsResult
		// calls shareTo again once they are granted.
		if (!ShareHelper.hasSharePermissions(this)) {
			ShareHelper.requestSharePermissions(this);
		} else {
			Log.i(TAG, String.format("share product: %d, %d, %s",
					mShareId, brickSet.getProductId(), brickSet.getName()));
			StatService.onEvent(this, "share_product", String.format("%d, %d, %s",
					mShareId, brickSet.getProductId(), brickSet.getName()), 1);

			String iconUrl = null;
			// The icon URL stays null when there is no product; the title and description below
			// read brickSet unconditionally.
			if (brickSet != null) {
				iconUrl = UrlGenerator.downloadProductImage(brickSet.getNumber());
			}

			String title = String.format(getString(R.string.share_title_product),
					brickSet.getProductId(),
					brickSet.getName());

			String description = String.format(getString(R.string.share_des_product),
					brickSet.getProductId(),
					brickSet.getName());

			// The share links to the app download page from resources, not to the product.
			String apkUrl = getString(R.string.share_apk_link);
			ShareHelper.shareTo(BrickSetInfoActivity.this,
					mShareId,
					title,
					description,
					apkUrl, iconUrl);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Any denied permission stops here without sharing; an empty result array passes this
		// check and goes on to the switch.
		for (int i : grantResults) {
			if (i != PackageManager.PERMISSION_GRANTED) return;
		}

		switch (requestCode) {
			case RequestCodes.SHARE_TO:
				shareTo();
				break;
		}
	}
}
