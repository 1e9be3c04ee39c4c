/*
 * Shows the pages of one product PDF as a thumbnail grid and opens a full-screen viewer on tap.
 * The PDF id, name and page count come from the intent. refreshPdfImageList then builds one
 * ProductPdfImage per page, with large and small URLs from UrlGenerator. It hands that list to the
 * adapter and sets which of the grid, empty text, spinner and failure layout is visible. The same
 * list is passed to PdfImageViewerActivity with the tapped position.
 */
package com.melribex.brickguide.ui.brickset;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melribex.brickguide.R;
import com.melribex.brickguide.entity.ProductPdfImage;
import com.melribex.brickguide.manager.StatsHelper;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.ui.adapter.PdfSmallImageAdapter;
import com.melribex.brickguide.ui.base.BaseChildActivity;
import com.melribex.brickguide.util.NetUtils;

import java.util.ArrayList;

public class PdfImageListActivity extends BaseChildActivity {
	public static final String TAG = "PdfImageListActivity";

	public static final String FIELD_PDF_ID = "PdfId";
	public static final String FIELD_PDF_NAME = "PdfName";
	public static final String FIELD_PDF_PAGES = "PdfPages";
	public static final String FIELD_PRODUCT_NAME = "ProductName";

    private RelativeLayout layoutLoadFailed;
    private ProgressBar pbLoading;
	
	private boolean isRefreshing = false;
	
	private GridView grid;
	private TextView tvEmpty;

	private int pdfId;
    private int pdfPages;
    /**
     * Shared with the adapter and sent whole to the viewer, so its order is the page order the
     * viewer pages through.
     */
    private ArrayList<ProductPdfImage> items;
    private PdfSmallImageAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdf_image_list);

        // The id keys the page image URLs and the access log entry, and the page count fixes how
        // many grid cells exist.
        pdfId = getIntExtra(FIELD_PDF_ID);
        pdfPages = getIntExtra(FIELD_PDF_PAGES);
        String pdfName = getStringExtra(FIELD_PDF_NAME);

        setTitle(pdfName);

        grid = (GridView) finder.find(R.id.grid);
		tvEmpty = (TextView) finder.find(R.id.tv_empty);

        layoutLoadFailed = (RelativeLayout) finder.find(R.id.layout_load_failed);
        pbLoading = (ProgressBar) finder.find(R.id.pb_loading);

		items = new ArrayList<>();
		adapter = new PdfSmallImageAdapter(this);
        grid.setAdapter(adapter);

        // The list needs no request, yet it is only built when a connection exists, because each
        // cell loads its image from the network; offline, a tap on the failure layout rebuilds it.
        if (NetUtils.isNetworkConnected(this)) {
			refreshPdfImageList();
		}

		layoutLoadFailed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshPdfImageList();
			}
		});

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

                Intent intent = new Intent(PdfImageListActivity.this, PdfImageViewerActivity.class);
                intent.putExtra("position", position);
                // The keys match PdfImageViewerActivity.POSITION and IMAGE_LIST, and the grid
                // position equals the page index because the items are in page order.
                intent.putParcelableArrayListExtra("image_list", items);
                startActivity(intent);
            }
        });

        StatsHelper.addAccessLog(this, 3, pdfId, "");
	}

	private void refreshPdfImageList() {
	    Log.i(TAG, "refreshPdfImageList");

        // Page images are built locally from the page count
        items.clear();
        // Pages are numbered from 1 in the id and the URLs: 3 pages give ids 1, 2, 3, and a count
        // of 0 leaves the list empty, so the empty text shows instead of the grid.
        for (int i = 1; i <= pdfPages; i++) {
            ProductPdfImage image = new ProductPdfImage();
            image.setId(i);
            image.setLargeUrl(UrlGenerator.getProductPdfImage(pdfId, i));
            image.setSmallUrl(UrlGenerator.getProductPdfImageThumbnail(pdfId, i));
            items.add(image);
        }

        adapter.setItems(items);

        finder.setVisibility(R.id.layout_load_failed, View.GONE);
        finder.setVisibility(R.id.pb_loading, View.GONE);

        finder.setVisibility(R.id.tv_empty, items.size() > 0 ? View.GONE : View.VISIBLE);
        finder.setVisibility(R.id.grid, items.size() == 0 ? View.GONE : View.VISIBLE);
    }

    public void showLoadingFailed() {
        finder.setVisibility(R.id.layout_load_failed, View.VISIBLE);
        finder.setVisibility(R.id.tv_empty, View.GONE);
        finder.setVisibility(R.id.pb_loading, View.GONE);
        finder.setVisibility(R.id.grid, View.GONE);
    }
}
