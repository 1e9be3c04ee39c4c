/*
 * Shows the parts of one model or one set in a grid of brick quantities, with a progress view, a
 * retryable failure layout and an empty label. Fragment arguments pick the source type and its id;
 * once the views are bound, refreshBricks reads the local database and falls back to a server
 * request only when that holds no parts. Each path ends in showItems or showLoadingFailed. The
 * isRefreshing flag is set by showRefreshing and cleared by the response callbacks, so only one
 * request runs at a time. After showing items, the tab caption gets the summed part count when a
 * TabCaptionUpdater was supplied.
 */
package com.melribex.brickguide.ui.part;

import cz.msebera.android.httpclient.Header;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.melribex.brickguide.R;
import com.melribex.brickguide.db.BrickDB;
import com.melribex.brickguide.db.ModelDB;
import com.melribex.brickguide.db.ProductDB;
import com.melribex.brickguide.entity.BrickQuantity;
import com.melribex.brickguide.entity.LString;
import com.melribex.brickguide.entity.Model;
import com.melribex.brickguide.entity.ModelInfo;
import com.melribex.brickguide.entity.Product;
import com.melribex.brickguide.entity.ProductInfo;
import com.melribex.brickguide.util.JsonUtils;
import com.melribex.brickguide.util.NetUtils;
import com.melribex.brickguide.util.ToastUtils;
import com.melribex.brickguide.util.UiUtils;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.ui.base.DialogFragment;
import com.melribex.brickguide.ui.base.TabCaptionUpdater;
import com.melribex.brickguide.ui.base.TabsAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PartGridFragment extends DialogFragment implements TabsAdapter.TabCaptionUpdateSupporter {
	
	private final static String TAG = "PartGridFragment";
	/**
	 * Argument keys a caller puts in the fragment's Bundle: FIELD_TYPE holds one of the DATA_
	 * values below, FIELD_ID the model or set id as a string.
	 */
	public final static String FIELD_TYPE = "TYPE";
	public final static String FIELD_ID = "DATA_ID";
	
	/**
	 * DATA_UNKNOWN matches no case in refreshBricks, so a fragment built without a type argument
	 * never loads anything.
	 */
	public final static int DATA_UNKNOWN = 0;
	public final static int DATA_MODEL = 1;
	public final static int DATA_SET = 2;

	private int dataType = DATA_UNKNOWN;
	private String dataId = "";
	private GridView grid;
	private TextView tvEmpty;
	private RelativeLayout layoutLoadFailed;
	private ProgressBar pbLoading;
	private View notDataView;
	private View errorView;
	private BrickAdapter adapter;
	private List<BrickQuantity> list;
	
	/**
	 * True from showRefreshing until a response callback runs; both network refresh methods return
	 * early while it is set, so repeated taps on the failure layout don't queue duplicate
	 * requests.
	 */
	private boolean isRefreshing = false;
	
	/**
	 * Stays null until setTabCaptionUpdater is called; while null, showItems leaves the tab
	 * caption unchanged.
	 */
	private TabCaptionUpdater captionUpdater = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			// Without arguments the defaults stay DATA_UNKNOWN and an empty id.
			dataType = args.getInt(FIELD_TYPE);
			dataId = args.getString(FIELD_ID);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_brick_list, container, false);
		return contentView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		FragmentActivity activity = getActivity();
		if (activity != null) {
			grid = (GridView)finder.find(R.id.grid);
			tvEmpty = (TextView)finder.find(R.id.tv_empty);
			layoutLoadFailed = (RelativeLayout)finder.find(R.id.layout_load_failed);
			pbLoading = (ProgressBar)finder.find(R.id.pb_loading);
			list = new ArrayList<BrickQuantity>();
			adapter = new BrickAdapter(getActivity());
			grid.setAdapter(adapter);
			
			// Columns are the screen width divided by 80 with integer division, in whatever unit
			// getScreenWidth returns; for example 1080 gives 13 columns and 1000 gives 12.
			int colWidth = (int) UiUtils.getScreenWidth(getActivity());
			int numCols = colWidth/80;
			grid.setNumColumns(numCols);
			Log.i(TAG, "gridView.setNumColumns(): " + numCols);
			
			// With no connection nothing is loaded here, not even from the local database, and the
			// views keep their layout defaults until the user taps the failure layout.
			if (activity != null && NetUtils.isNetworkConnected(activity)) {
				refreshBricks();
			}
			
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					BrickQuantity item = (BrickQuantity)parent.getAdapter().getItem(position);
					int partId = item.getPartId();
					// The detail dialog opens only for parts found in BrickDB; clicks on other
					// parts do nothing.
					if (BrickDB.queryBrick(getActivity(), partId) != null) {
						PartInfoDialogFragment dialog = new PartInfoDialogFragment();
						Bundle args = new Bundle();
						args.putInt("part_id", item.getPartId());
						dialog.setArguments(args);
						if (dialog != null) {
							dialog.show(getFragmentManager(), "");
						}
					}
				}
				
			});
			
			// Tapping the failure layout reruns the whole lookup, local cache first.
			layoutLoadFailed.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					refreshBricks();
				}
				
			});
		}
	}

	/**
	 * Local data wins: the server is asked only when the database has no parts for this id. If a
	 * query returned null, isEmpty would throw and land in the catch below.
	 */
	private void refreshBricks() {
		try {
			switch (dataType) {
			case DATA_MODEL:
				String modelId = dataId;
				List<BrickQuantity> modelItems = ModelDB.queryParts(getActivity(), modelId);
				if (modelItems.isEmpty()) {
					refreshModelBricks();
				} else {
					showItems(modelItems);
				}
				break;
			case DATA_SET:
				String productId = dataId;
				List<BrickQuantity> productItems = ProductDB.queryParts(getActivity(), productId);
				if (productItems.isEmpty()) {
					refreshProductBricks();
				} else {
					showItems(productItems);
				}
				break;
			}
			
		} catch (Exception e) {
			// Any exception from the lookup or the request setup ends in the failure layout so the
			// user can retry.
			Log.e(TAG, "refreshBricks failed", e);
			isRefreshing = false;
			showLoadingFailed();
		}

	}
	
	/**
	 * Fetches a set's parts from the server by its set number, not its internal id. The set must
	 * exist in ProductDB; if queryInfo finds nothing, the method returns without changing the
	 * views.
	 */
	private void refreshProductBricks() {
		Log.i(TAG, "refreshProductBricks()");
		if (!isRefreshing) {
			ProductInfo productInfo = ProductDB.queryInfo(getActivity(), dataId);
			if (productInfo != null) {
				final int product_id = productInfo.getProductId();
				// Must run before the request so the flag is set before any callback can clear it.
				showRefreshing();
				
				final String URL = UrlGenerator.productQuery();
				RequestParams params = new RequestParams();
				params.put("set_number", productInfo.getNumber());
				params.put("lang", LString.getCurrLang());
				Log.i(TAG, "post params: " + params.toString());
				NetworkManager.client.post(URL, params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						// Progress and failure views are hidden before branching; each failing
						// branch then shows the failure layout again.
						isRefreshing = false;
						layoutLoadFailed.setVisibility(View.GONE);
						pbLoading.setVisibility(View.GONE);
						
						if (response == null) {
							Log.i(TAG, "queryProduct request return null");
							FragmentActivity activity = getActivity();
							if (activity != null) {
								ToastUtils.showToast(activity, R.string.error_query_data_failed, "response is null or empty");
							}
							showLoadingFailed();
						} else {
							Log.i(TAG, response.toString());
							
							// Only a result_code of 1 counts as success; a missing code reads as
							// -999 and takes the failure branch.
							int resultCode = JsonUtils.getInt(response, "result_code", -999);
							if (resultCode == 1) {
								JSONObject json = JsonUtils.getJsonObject(response, "product", (JSONObject)null);
								if (json != null) {
									Product product = new Product();
									product.loadFromJson(json);
									
									List<BrickQuantity> products = product.getBricks();
									
									Log.i(TAG, String.format("queryProduct get bricks %d", products.size()));
									
									// Unlike the model path, these parts aren't written to
									// ProductDB, so each later refresh with an empty cache goes
									// back to the server.
									showItems(products);
								} else {
									showLoadingFailed();
								}
								
							} else {
								Log.i(TAG, "queryImage failed. " + JsonUtils.getString(response, "message", ""));
								showLoadingFailed();
							}
							
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						Log.i(TAG, "request failed. " + throwable.getMessage());
						
						// The flag is cleared first so a retry from the failure layout isn't
						// blocked.
						isRefreshing = false;
						showLoadingFailed();
						
						FragmentActivity activity = getActivity();
						if (activity != null) {
							ToastUtils.showToast(activity, R.string.error_network_error, throwable.getMessage());
						}
					}
				});
				
				Log.i(TAG, String.format("Add request to queue. URL: %s", URL));
				Log.i(TAG, String.format("Product Id: %d", product_id));
			}
		}
	}
	
	/**
	 * Binds the list and toggles the grid and empty label by its size. The caption sums quantities
	 * rather than counting rows: items with quantities 3 and 5 give a caption ending in "(8)".
	 */
	private void showItems(List<BrickQuantity> items) {
		adapter.setItems(items);
		layoutLoadFailed.setVisibility(View.GONE);
		pbLoading.setVisibility(View.GONE);
		if (tvEmpty != null) {
			tvEmpty.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
		}
		grid.setVisibility(items.size() == 0 ? View.GONE : View.VISIBLE);
		if (captionUpdater != null && getActivity() != null) {
			int totalQuantity = 0;
			for (int i = 0; i < items.size(); i++) {
				totalQuantity += items.get(i).getQuantity();
			}
			String newCaption = String.format("%s (%d)", getString(R.string.tab_parts), totalQuantity);
			Log.i(TAG, "Update caption : " + newCaption);
			captionUpdater.updateCaption(this, newCaption);
		}
	}
	
	/**
	 * Same request flow as refreshProductBricks, but it posts the numeric model id and stores the
	 * returned parts in ModelDB.
	 */
	private void refreshModelBricks() {
		Log.i(TAG, "refreshModelBricks()");
		if (!isRefreshing) {
			ModelInfo modelInfo = ModelDB.queryInfo(getActivity(), dataId);
			if (modelInfo != null) {
				final int model_id = modelInfo.getModelId();
				showRefreshing();
				
				final String URL = UrlGenerator.modelQuery();
				RequestParams params = new RequestParams();
				params.put("model_id", model_id);
				params.put("lang", LString.getCurrLang());
				Log.i(TAG, "post params: " + params.toString());
				NetworkManager.client.post(URL, params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						isRefreshing = false;
						layoutLoadFailed.setVisibility(View.GONE);
						pbLoading.setVisibility(View.GONE);
						
						if (response == null) {
							Log.i(TAG, "queryProduct request return null");
							FragmentActivity activity = getActivity();
							if (activity != null) {
								ToastUtils.showToast(activity, R.string.error_query_data_failed, "response is null or empty");
							}
							showLoadingFailed();
						} else {
							Log.i(TAG, response.toString());
							
							int resultCode = JsonUtils.getInt(response, "result_code", -999);
							if (resultCode == 1) {
								JSONObject json = JsonUtils.getJsonObject(response, "model", (JSONObject)null);
								if (json != null) {
									Model model = new Model();
									model.loadFromJson(json);
									
									List<BrickQuantity> items = model.getBricks();
									FragmentActivity activity = getActivity();
									if (activity != null) {
										// Storing the parts means the next refreshBricks for this
										// model is served from ModelDB without a request. The
										// write is skipped if the fragment has lost its activity,
										// but the items are still shown.
										ModelDB.insertParts(activity, model.getModelId(), items, true);
									}
									showItems(items);
									Log.i(TAG, String.format("queryModel get bricks %d", items.size()));
								} else {
									showLoadingFailed();
								}
							} else {
								Log.i(TAG, "queryImage failed. " + JsonUtils.getString(response, "message", ""));
								showLoadingFailed();
							}
							
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						Log.i(TAG, "request failed. " + throwable.getMessage());
						
						isRefreshing = false;
						showLoadingFailed();
						
						FragmentActivity activity = getActivity();
						if (activity != null) {
							ToastUtils.showToast(activity, R.string.error_network_error, throwable.getMessage());
						}
					}
				});
				
				Log.i(TAG, String.format("Add request to queue. URL: %s", URL));
				Log.i(TAG, String.format("Model Name: %s", modelInfo.getName()));
			}
		}
	}
	
	/**
	 * Each view is null-checked, so this can be called before onViewCreated has bound them.
	 */
	public void showLoadingFailed() {
		if (layoutLoadFailed != null)
			layoutLoadFailed.setVisibility(View.VISIBLE);
		if (tvEmpty != null)
			tvEmpty.setVisibility(View.GONE);
		if (pbLoading != null)
			pbLoading.setVisibility(View.GONE);
		if (grid != null)
			grid.setVisibility(View.GONE);
	}
	
	/**
	 * Has no null checks, so the views must already be bound; the callbacks rely on this having
	 * set isRefreshing.
	 */
	public void showRefreshing() {
		isRefreshing = true;
		layoutLoadFailed.setVisibility(View.GONE);
		tvEmpty.setVisibility(View.GONE);
		pbLoading.setVisibility(View.VISIBLE);
		grid.setVisibility(View.GONE);
	}

	/**
	 * Called by the tabs adapter so that showItems can report the part total in this tab's
	 * caption.
	 */
	@Override
	public void setTabCaptionUpdater(TabCaptionUpdater captionUpdater) {
		this.captionUpdater = captionUpdater;
	}

}
