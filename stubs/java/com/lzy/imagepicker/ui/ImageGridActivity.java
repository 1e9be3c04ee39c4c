// Stand-in for ImagePicker (com.lzy.widget:imagepicker, not served by any registry here): only the
// members this app calls.
package com.lzy.imagepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows the device's images (newest first) in a grid; tapping one selects or unselects it, up to
 * the picker's limit. Done returns the selection as RESULT_CODE_ITEMS. With the camera on, the
 * first cell takes a photo, which is added to the selection and returned at once.
 */
public class ImageGridActivity extends Activity {
    private static final int REQUEST_CAMERA = 1001;
    private static final int COLUMNS = 3;

    private final List<ImageItem> mImages = new ArrayList<>();
    private final ArrayList<ImageItem> mSelected = new ArrayList<>();
    private ImagePicker mPicker;
    private Button mBtnDone;
    private GridAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPicker = ImagePicker.getInstance();
        loadImages();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mBtnDone = new Button(this);
        mBtnDone.setOnClickListener(v -> returnSelection());
        root.addView(mBtnDone, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        GridView grid = new GridView(this);
        grid.setNumColumns(COLUMNS);
        mAdapter = new GridAdapter();
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener((parent, view, position, id) -> onCellClick(position));
        root.addView(grid, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        updateDoneButton();
    }

    /**
     * Reads the paths and names of the device's images from the media store; where it lists none
     * (as under Robolectric, which has no media provider), the image files of the shared DCIM and
     * Pictures folders.
     */
    private void loadImages() {
        // All images go into one grid here. The library also groups them by folder and lets the
        // user switch folders, which this stub leaves out.
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                ImageItem item = new ImageItem();
                item.path = cursor.getString(0);
                item.name = cursor.getString(1);
                if (item.path != null && new File(item.path).exists()) {
                    mImages.add(item);
                }
            }
        }
        if (mImages.isEmpty()) {
            loadImageFiles();
        }
    }

    /**
     * Lists the image files of the shared DCIM and Pictures folders, newest first.
     */
    private void loadImageFiles() {
        List<File> files = new ArrayList<>();
        for (String folder : new String[]{Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES}) {
            File[] found = Environment.getExternalStoragePublicDirectory(folder).listFiles(
                    (dir, name) -> name.toLowerCase().matches(".*\\.(jpe?g|png|gif|webp|bmp)"));
            if (found != null) {
                files.addAll(Arrays.asList(found));
            }
        }
        files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File file : files) {
            ImageItem item = new ImageItem();
            item.path = file.getAbsolutePath();
            item.name = file.getName();
            mImages.add(item);
        }
    }

    private int cameraCells() {
        return mPicker.isShowCamera() ? 1 : 0;
    }

    private void onCellClick(int position) {
        if (position < cameraCells()) {
            // The capture intent has no EXTRA_OUTPUT, so the camera app returns only a small
            // preview bitmap under "data", and that bitmap is what onActivityResult saves. The
            // library's own capture writes the full photo to a file it chose beforehand.
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
            return;
        }
        ImageItem item = mImages.get(position - cameraCells());
        if (mSelected.contains(item)) {
            mSelected.remove(item);
        } else if (mSelected.size() < mPicker.getSelectLimit()) {
            mSelected.add(item);
        }
        mAdapter.notifyDataSetChanged();
        updateDoneButton();
    }

    private void updateDoneButton() {
        mBtnDone.setText("Done (" + mSelected.size() + "/" + mPicker.getSelectLimit() + ")");
        mBtnDone.setEnabled(!mSelected.isEmpty());
    }

    private void returnSelection() {
        Intent data = new Intent();
        data.putExtra(ImagePicker.EXTRA_RESULT_ITEMS, mSelected);
        setResult(ImagePicker.RESULT_CODE_ITEMS, data);
        finish();
    }

    /**
     * Saves the camera's photo into the cache folder and returns it with the selection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA || resultCode != RESULT_OK || data == null) {
            return;
        }
        Bitmap photo = data.getParcelableExtra("data");
        if (photo == null) {
            return;
        }
        File file = new File(getCacheDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return;
        }
        ImageItem item = new ImageItem();
        item.path = file.getAbsolutePath();
        item.name = file.getName();
        if (mSelected.size() >= mPicker.getSelectLimit()) {
            mSelected.remove(mSelected.size() - 1);
        }
        mSelected.add(0, item);
        returnSelection();
    }

    /**
     * The grid cells: the camera cell, then one square image per device image, framed when
     * selected.
     */
    private class GridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return cameraCells() + mImages.size();
        }

        @Override
        public Object getItem(int position) {
            return position < cameraCells() ? null : mImages.get(position - cameraCells());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int size = parent.getWidth() > 0 ? parent.getWidth() / COLUMNS
                    : getResources().getDisplayMetrics().widthPixels / COLUMNS;
            if (position < cameraCells()) {
                TextView camera = new TextView(ImageGridActivity.this);
                camera.setText("Camera");
                camera.setGravity(Gravity.CENTER);
                camera.setLayoutParams(new AbsListView.LayoutParams(size, size));
                return camera;
            }
            ImageItem item = mImages.get(position - cameraCells());
            ImageView view = convertView instanceof ImageView ? (ImageView) convertView
                    : new ImageView(ImageGridActivity.this);
            view.setLayoutParams(new AbsListView.LayoutParams(size, size));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int frame = mSelected.contains(item) ? size / 20 : 0;
            view.setPadding(frame, frame, frame, frame);
            view.setBackgroundColor(mSelected.contains(item) ? Color.GREEN : Color.TRANSPARENT);
            if (mPicker.getImageLoader() != null) {
                mPicker.getImageLoader().displayImage(ImageGridActivity.this, item.path, view,
                        size, size);
            }
            return view;
        }
    }
}
