// Stand-in for ImagePicker (com.lzy.widget:imagepicker, not served by any registry here): only the
// members this app calls.
package com.lzy.imagepicker.view;

/**
 * Holds the crop frame shapes the picker can be set to; only its Style is used.
 */
public class CropImageView {

    /**
     * The shape of the crop frame.
     */
    public enum Style {
        RECTANGLE
    }
}
