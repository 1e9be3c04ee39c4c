// Stand-in for ImagePicker (com.lzy.widget:imagepicker, not served by any registry here): only the
// members this app calls.
package com.lzy.imagepicker.bean;

import java.io.Serializable;

/**
 * One picked image: its file name and path.
 */
public class ImageItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    public String path;
}
