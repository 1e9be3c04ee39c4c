/*
 * Lists the downloaded model files found in the app's model directory, newest first, and lets the
 * user open or delete them. loadData scans the directory for .bgm files and keeps only those whose
 * base name is known to the local model database. It fills mItems and sorts them by modification
 * time; both onCreate and pull-to-refresh call it. Tapping a row opens the model info screen by
 * file name. A long press offers a delete entry that removes the file from disk and the row from
 * the adapter.
 */
package com.melribex.brickguide.ui.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemLongClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.melribex.brickguide.R;
import com.melribex.brickguide.app.RequestCodes;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.db.ModelDB;
import com.melribex.brickguide.entity.ModelInfo;
import com.melribex.brickguide.storage.InternalData;
import com.melribex.brickguide.util.FilenameUtils;
import com.melribex.brickguide.util.StorageUtils;
import com.melribex.brickguide.util.DateFormatUtils;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.ui.base.BaseChildActivity;
import com.melribex.brickguide.ui.model.ModelInfoActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UserDownloadActivity extends BaseChildActivity
        implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "UserDownloadActivity";

    /**
     * The adapter holds this same list, and loadData rebuilds it in place.
     */
    private List<DownloadItem> mItems = new ArrayList<>();

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private DownloadItemAdapter mAdapter;

    @Override
    public void onRefresh() {
        // The scan runs synchronously, so the refresh spinner can be stopped as soon as it
        // returns.
        loadData();
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * fileName is the base name without ".bgm". The same string is used as the model id for the
     * database lookup and the image URL. file is the file on disk, used for delete.
     */
    private class DownloadItem {
        String fileName;
        File file;
        String modelName;
        /**
         * modelId and modelName come from the database row. loadData never adds an item without a
         * row.
         */
        int modelId;
        long fileSize;
        long lastModified;
    }

    public class DownloadItemAdapter extends BaseQuickAdapter<DownloadItem, BaseViewHolder> {
        public DownloadItemAdapter(List<DownloadItem> data) {
            super(R.layout.item_model_downloaded, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, DownloadItem item) {
            helper.setText(R.id.tv_name, item.modelName);
            helper.setText(R.id.tv_size, StorageUtils.readableFileSize(item.fileSize));
            helper.setText(R.id.tv_time, DateFormatUtils.format(item.lastModified));

            ImageView imageView = helper.getView(R.id.iv_model);
            // This ModelInfo carries only the id and file name, which is enough for UrlGenerator
            // to build the image URL without another database query.
            ModelInfo modelInfo = new ModelInfo();
            modelInfo.modelId = item.modelId;
            modelInfo.filename = item.fileName;
            String url = UrlGenerator.downloadModelImage(modelInfo);
            if (!TextUtils.isEmpty(url)) {
                // Images load only while the adapter is attached to a RecyclerView. Placeholder
                // images show during loading and on failure.
                if (getRecyclerView() != null) {
                    BGImageLoader.DisplayOptions imageOptions=new BGImageLoader.DisplayOptions();
                    imageOptions.imageResOnFail = R.drawable.model_default_error;
                    imageOptions.imageResOnLoading = R.drawable.model_default_loading;
                    BGImageLoader.displayImage(url, imageView, imageOptions);
                }
            } else {
                Log.i(TAG, String.format("url is empty: %s", item));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_download);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // This is non-null because a toolbar was installed as the action bar on the line above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mRecyclerView = (RecyclerView) finder.find(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        mAdapter = new DownloadItemAdapter(mItems);
        mRecyclerView.setAdapter(mAdapter);

        mSwipeRefreshLayout = (SwipeRefreshLayout) finder.find(R.id.swipeLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                DownloadItem item = mAdapter.getItem(position);

                Intent intent = new Intent(UserDownloadActivity.this, ModelInfoActivity.class);
                // Passes the base name without its extension, which is the same key used for the
                // database lookup.
                intent.putExtra("model_filename", item.fileName);
                startActivityForResult(intent, RequestCodes.MODEL_VIEW_INFO);
            }
        });

        mAdapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter<?, ?> adapter, View view, final int position) {
                final DownloadItem item = mAdapter.getItem(position);

                // The dialog has one entry, so index 0 is the only one that deletes. Any other
                // index does nothing.
                final CharSequence[] items = {getString(R.string.menu_delete)};

                AlertDialog.Builder dialog = new AlertDialog.Builder(UserDownloadActivity.this);
                dialog.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        Log.i(TAG, String.format("item %d clicked", i));

                        switch (i) {
                            case 0:
                                deleteModelFile(item);
                                // The row is removed by the position captured at long-press time,
                                // right after the file is deleted. The directory is not scanned
                                // again.
                                mAdapter.remove(position);
                                break;

                            default:
                                break;
                        }
                    }
                });
                dialog.show();
                return true;
            }
        });

        loadData();
    }

    private void deleteModelFile(DownloadItem item) {
        // Uses the path found by loadData, so the extension keeps its original case.
        String filename = item.file.getPath();
        File file = new File(filename);
        file.delete();
    }

    /**
     * load model file information
     */
    private void loadData() {

        // The list is cleared before scanning, so repeated calls never produce duplicate rows.
        mItems.clear();

        String modelDir = InternalData.getModelDir();
        File dirFile = new File(modelDir);

        // listFiles returns null when the path is not a readable directory. That case is handled
        // together with an empty directory.
        File[] files = dirFile.listFiles();

        if (files == null || files.length == 0) {
            Log.i(TAG, "no model file found");
            return;
        }

        for (int i = 0; i < files.length; i++) {
            String filename = files[i].getName();

            Log.i(TAG, String.format("filename: %s", filename));

            // The extension check ignores case, so both "x.BGM" and "x.bgm" match. All other files
            // are skipped.
            if (FilenameUtils.getExtension(filename).equalsIgnoreCase("bgm")) {
                DownloadItem item = new DownloadItem();
                item.fileName = FilenameUtils.getBaseName(filename);
                item.file = files[i];
                item.fileSize = files[i].length();
                item.lastModified = files[i].lastModified();

                // Files whose base name has no database entry are left out of the list.
                ModelInfo modelInfo = ModelDB.queryInfo(this, item.fileName);
                if (modelInfo != null) {
                    item.modelId = modelInfo.modelId;
                    item.modelName = modelInfo.getName();
                    mItems.add(item);
                    Log.i(TAG, String.format("add item: %s", item.modelName));
                }
            }
        }

        Collections.sort(mItems, new Comparator<DownloadItem>() {
            @Override
            public int compare(DownloadItem a, DownloadItem b) {
                return compareByLastModified(a, b);
            }

            public int compareByLastModified(DownloadItem a, DownloadItem b) {
                // The comparison is reversed, so a larger lastModified sorts first. For example,
                // times 200 and 100 sort as 200 then 100. Equal times return 0 and keep their scan
                // order, because Collections.sort is stable.
                return a.lastModified == b.lastModified ? 0 : (a.lastModified < b.lastModified ? 1 : -1);
            }
        });


        mAdapter.notifyDataSetChanged();
    }
}
