/*
 * Shows the PDF documents attached to one product in a list tab and opens a selected PDF in
 * PdfImageListActivity. onCreate reads the product id from the fragment arguments, and
 * onViewCreated binds the views and calls refreshPdfList when a network is connected.
 * refreshPdfList posts a CmdProductQueryPdf request. Its success or error callback runs on the UI
 * thread and switches between the progress bar, the list, the empty text and the tappable
 * load-failed layout. The isRefreshing flag, shared by the request and its callbacks, stops a
 * second request from starting while one is running, and a successful load also puts the item
 * count in the tab caption.
 */
package com.melribex.brickguide.ui.brickset;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.melribex.brickguide.R;
import com.melribex.brickguide.entity.ProductPdf;
import com.melribex.brickguide.network.NetCmdHelper;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.command.CmdProductQueryPdf;
import com.melribex.brickguide.ui.adapter.BrickSetPdfAdapter;
import com.melribex.brickguide.ui.base.DialogFragment;
import com.melribex.brickguide.ui.base.TabCaptionUpdater;
import com.melribex.brickguide.ui.base.TabsAdapter;
import com.melribex.brickguide.util.NetUtils;
import com.melribex.brickguide.util.ToastUtils;

import java.util.ArrayList;

public class BrickSetPdfFragment extends DialogFragment implements TabsAdapter.TabCaptionUpdateSupporter {
    public static final String TAG = "BrickSetPdfFragment";
    public static final String FIELD_PRODUCT_ID = "ProductId";
    /**
     * Set when a request is posted and cleared in either callback. While it is true,
     * refreshPdfList returns at once, so repeated taps on the load-failed layout post only one
     * request.
     */
    private boolean isRefreshing = false;
    private ProgressBar pbLoading;
    private TextView tvEmpty;
    private RelativeLayout layoutLoadFailed;
    private ListView list;
    private BrickSetPdfAdapter adapter;
    private ArrayList<ProductPdf> items;
    /**
     * Stays 0 when there are no arguments or the key is absent, since Bundle.getInt defaults to 0.
     */
    private int productId;
    private TabCaptionUpdater captionUpdater = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            productId = args.getInt(FIELD_PRODUCT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_brick_set_pdf, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        list = finder.find(R.id.list);
        tvEmpty = finder.find(R.id.tv_empty);
        layoutLoadFailed = finder.find(R.id.layout_load_failed);
        pbLoading = finder.find(R.id.pb_loading);
        items = new ArrayList<>();
        adapter = new BrickSetPdfAdapter(getActivity());
        list.setAdapter(adapter);

        // Without a connection no request is made here. A tap on the load-failed layout is the
        // only other place in this fragment that calls refreshPdfList.
        boolean hasNetwork = NetUtils.isNetworkConnected(activity);

        if (hasNetwork) {
            refreshPdfList();
        }

        list.setOnItemClickListener((adapterView, view1, position, id) -> {
            // The row comes from the adapter rather than from items, so the clicked object is
            // whatever the adapter holds at that position.
            ProductPdf item = (ProductPdf) adapterView.getAdapter().getItem(position);

            // show pdf contents
            Intent intent = new Intent(getActivity(), PdfImageListActivity.class);
            intent.putExtra("PdfId", item.getId());
            intent.putExtra("PdfName", item.getDescription());
            intent.putExtra("PdfPages", item.getPages());
            startActivity(intent);
        });
        layoutLoadFailed.setOnClickListener(v -> {
            refreshPdfList();
        });
    }

    private void refreshPdfList() {
        Log.i(TAG, "refreshPdfList");
        if (isRefreshing) {
            return;
        }
        isRefreshing = true;

        // Only the progress bar shows until a callback chooses between the list, the empty text
        // and the failure layout.
        if (finder != null) {
            finder.setVisibility(R.id.layout_load_failed, View.GONE);
            finder.setVisibility(R.id.tv_empty, View.GONE);
            finder.setVisibility(R.id.pb_loading, View.VISIBLE);
            finder.setVisibility(R.id.list, View.GONE);
        }

        CmdProductQueryPdf.post(NetCmdHelper.getBasicParams(getContext()), productId, list -> {
            // A callback can arrive after the fragment has left its activity, so it returns rather
            // than touch the views of a detached or finishing screen.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            getActivity().runOnUiThread(() -> {
                isRefreshing = false;
                layoutLoadFailed.setVisibility(View.GONE);
                pbLoading.setVisibility(View.GONE);

                if (finder != null) {
                    finder.setVisibility(R.id.layout_load_failed, View.GONE);
                    finder.setVisibility(R.id.pb_loading, View.GONE);
                }

                Log.i(TAG, String.format("get mItems %d", list.size()));
                items.clear();
                items.addAll(list);
                adapter.setItems(items);
                if (tvEmpty != null) {
                    tvEmpty.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
                }
                // The lambda parameter named list shadows the ListView field, so this.list is
                // needed to reach the view. An empty result hides the list, and the check above
                // shows tvEmpty instead.
                this.list.setVisibility(items.size() == 0 ? View.GONE : View.VISIBLE);

                if (captionUpdater != null && getActivity() != null) {
                    // For example, three PDFs give the tab_pdfs string followed by " (3)".
                    String title = String.format("%s (%d)", getString(R.string.tab_pdfs), items.size());
                    Log.i(TAG, "Update caption : " + title);
                    captionUpdater.updateCaption(this, title);
                }
            });
        }, (errCode, errMsg) -> {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            getActivity().runOnUiThread(() -> {
                Log.i(TAG, "request failed. " + errMsg);
                // The flag is cleared before the views change, so a tap on the now visible
                // load-failed layout can retry.
                isRefreshing = false;
                if (finder != null) {
                    finder.setVisibility(R.id.layout_load_failed, View.VISIBLE);
                    finder.setVisibility(R.id.tv_empty, View.GONE);
                    finder.setVisibility(R.id.pb_loading, View.GONE);
                    finder.setVisibility(R.id.list, View.GONE);
                }

                FragmentActivity activity = getActivity();
                if (activity != null) {
                    ToastUtils.show(activity, NetworkManager.getErrorMessage(getContext(), errCode));
                }
            });
        });
    }

    @Override
    public void setTabCaptionUpdater(TabCaptionUpdater updater) {
        this.captionUpdater = updater;
    }
}
