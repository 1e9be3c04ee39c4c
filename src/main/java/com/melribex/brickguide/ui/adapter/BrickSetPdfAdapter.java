/*
 * Fills item_pdf rows with a ProductPdf's description, file name, readable file size and page
 * count, using the indexed child-view lookup of SingleTypeAdapter.
 */
package com.melribex.brickguide.ui.adapter;

import android.content.Context;

import com.melribex.brickguide.R;
import com.melribex.brickguide.entity.ProductPdf;
import com.melribex.brickguide.ui.base.adapter.SingleTypeAdapter;
import com.melribex.brickguide.util.StorageUtils;

public class BrickSetPdfAdapter extends SingleTypeAdapter<ProductPdf> {
    Context mContext;
    public BrickSetPdfAdapter(Context context) {
        super(context, R.layout.item_pdf);
        mContext = context;
    }

    @Override
    protected int[] getChildViewIds() {
        // The order of this array sets the indexes 0 to 3 that update passes to setText.
        return new int[] {
                R.id.tv_description,
                R.id.tv_filename,
                R.id.tv_size,
                R.id.tv_pages,
        };
    }

    @Override
    protected void update(int position, ProductPdf item) {
        setText(0, item.getDescription());
        setText(1, item.getFilename());
        setText(2, StorageUtils.readableFileSize(item.getSize()));
        // Builds text such as "12 " followed by the localized pages label.
        setText(3, Integer.toString(item.getPages()) + " " + mContext.getString(R.string.label_pdf_pages));
    }
}
