/*
 * Fills item_theme rows with a theme image, loaded from a URL built from the theme code, and a
 * theme name, and marks the row whose code equals the selected code given to the constructor with
 * an orange border.
 */
package com.melribex.brickguide.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.melribex.brickguide.R;
import com.melribex.brickguide.entity.LegoTheme;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.manager.UrlHelper;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.ui.base.adapter.SingleTypeAdapter;

public class ThemeAdapter extends SingleTypeAdapter<LegoTheme> {
    public static final String TAG = "ThemeAdapter";
    Context mContext;
    /**
     * The theme code to highlight; it is compared with each item's code through TextUtils.equals,
     * so two nulls count as a match.
     */
    String themeSelecgted;
    public ThemeAdapter(Context context, String themeSelected) {
        super(context, R.layout.item_theme);
        mContext = context;
        themeSelecgted = themeSelected;
    }

    @Override
    protected int[] getChildViewIds() {
        return new int[] {
                R.id.iv_theme,
                R.id.tv_name,
                R.id.layout_item,
        };
    }

    @Override
    protected void update(int position, LegoTheme item) {
        ImageView imageView = imageView(0);

        String url = UrlGenerator.downloadThemeImage(item.code);

        // If there is no URL or image view, nothing is loaded and the recycled image stays as it
        // was.
        if(imageView != null && !TextUtils.isEmpty(url)) {
            url = UrlHelper.secureUrl(url);
            BGImageLoader.DisplayOptions displayOptions = new BGImageLoader.DisplayOptions();
            displayOptions.imageResOnLoading = (R.drawable.themes_default_loading);
            displayOptions.imageResOnFail = (R.drawable.themes_default);
            BGImageLoader.displayImage(url, imageView, displayOptions);
        }

        // Set text
        String directName = item.getName();
        // Falls back to the en-US name when the item's own name is null or empty.
        setText(1, TextUtils.isEmpty(directName)
                ? item.getName("en-US") : directName);
        View v = getView(2, View.class);
        // Rows that do not match get a transparent background (color 0), which clears a highlight
        // left on a recycled row.
        if(v != null && TextUtils.equals(item.code, themeSelecgted)) {
            v.setBackgroundResource(R.drawable.border_orange);
        } else {
            v.setBackgroundColor(0);
        }
    }
}
