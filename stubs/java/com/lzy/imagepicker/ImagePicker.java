// Stand-in for ImagePicker (com.lzy.widget:imagepicker, not served by any registry here): only the
// members this app calls.
package com.lzy.imagepicker;

import com.lzy.imagepicker.loader.ImageLoader;
import com.lzy.imagepicker.view.CropImageView;

/**
 * The picker's shared settings. ImageGridActivity picks images under them and returns
 * RESULT_CODE_ITEMS with the list under EXTRA_RESULT_ITEMS; ImagePreviewDelActivity shows the
 * list under EXTRA_IMAGE_ITEMS, lets images be removed and returns RESULT_CODE_BACK with the rest.
 */
public class ImagePicker {
    public static final int RESULT_CODE_ITEMS = 1004;
    public static final int RESULT_CODE_BACK = 1005;
    public static final String EXTRA_RESULT_ITEMS = "extra_result_items";
    public static final String EXTRA_IMAGE_ITEMS = "extra_image_items";
    public static final String EXTRA_SELECTED_IMAGE_POSITION = "selected_image_position";

    private static final ImagePicker sInstance = new ImagePicker();

    private ImageLoader mImageLoader;
    private boolean mShowCamera = true;
    private int mSelectLimit = 9;
    // The crop settings below are kept for the crop step, which the real picker runs only when
    // picking a single image; this picker always picks several, so it never crops.
    private boolean mCrop = true;
    private boolean mSaveRectangle = false;
    private CropImageView.Style mStyle = CropImageView.Style.RECTANGLE;
    private int mFocusWidth = 280;
    private int mFocusHeight = 280;
    private int mOutPutX = 800;
    private int mOutPutY = 800;

    /**
     * Returns the shared picker settings.
     */
    public static ImagePicker getInstance() {
        return sInstance;
    }

    /**
     * Sets the loader that shows image files in the picker's screens.
     */
    public void setImageLoader(ImageLoader imageLoader) {
        mImageLoader = imageLoader;
    }

    /**
     * Returns the loader that shows image files.
     */
    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * Sets whether the grid starts with a cell that takes a photo with the camera.
     */
    public void setShowCamera(boolean showCamera) {
        mShowCamera = showCamera;
    }

    /**
     * Returns whether the grid offers the camera.
     */
    public boolean isShowCamera() {
        return mShowCamera;
    }

    /**
     * Sets how many images one pick may return.
     */
    public void setSelectLimit(int selectLimit) {
        mSelectLimit = selectLimit;
    }

    /**
     * Returns how many images one pick may return.
     */
    public int getSelectLimit() {
        return mSelectLimit;
    }

    /**
     * Sets whether a single picked image is cropped (never reached here; see above).
     */
    public void setCrop(boolean crop) {
        mCrop = crop;
    }

    /**
     * Sets whether a crop saves the whole frame rectangle (never reached here; see above).
     */
    public void setSaveRectangle(boolean saveRectangle) {
        mSaveRectangle = saveRectangle;
    }

    /**
     * Sets the crop frame's shape (never reached here; see above).
     */
    public void setStyle(CropImageView.Style style) {
        mStyle = style;
    }

    /**
     * Sets the crop frame's width in pixels (never reached here; see above).
     */
    public void setFocusWidth(int focusWidth) {
        mFocusWidth = focusWidth;
    }

    /**
     * Sets the crop frame's height in pixels (never reached here; see above).
     */
    public void setFocusHeight(int focusHeight) {
        mFocusHeight = focusHeight;
    }

    /**
     * Sets the cropped image's saved width in pixels (never reached here; see above).
     */
    public void setOutPutX(int outPutX) {
        mOutPutX = outPutX;
    }

    /**
     * Sets the cropped image's saved height in pixels (never reached here; see above).
     */
    public void setOutPutY(int outPutY) {
        mOutPutY = outPutY;
    }
}
