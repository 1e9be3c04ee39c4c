/*
 * Shows one model's details in three tabs (description, parts and comments), shows its point
 * price, and provides a button that opens the 3D viewer. The button calls downloadAndViewModel.
 * That method reloads the model from the database and starts a download if the data file is
 * missing. Otherwise it compares the server checksum with the local one, computing the local one
 * if it is absent, and then either opens the viewer or asks whether to download again.
 * downloadModel fills the shared mItem and runs AsyncDownloader, which streams the file and
 * updates a progress bar. After a successful download it stores the new local checksum and goes
 * back through downloadAndViewModel. A permission result with the DOWNLOAD_MODEL code also starts
 * a download.
 */
package com.melribex.brickguide.ui.model;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.flyco.tablayout.SlidingTabLayout;
import com.jaeger.library.StatusBarUtil;
import com.melribex.brickguide.R;
import com.melribex.brickguide.app.RequestCodes;
import com.melribex.brickguide.db.ModelDB;
import com.melribex.brickguide.entity.Model;
import com.melribex.brickguide.manager.AdManager;
import com.melribex.brickguide.manager.StatsHelper;
import com.melribex.brickguide.network.ModelDownloadItem;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.storage.InternalData;
import com.melribex.brickguide.ui.base.BaseChildActivity;
import com.melribex.brickguide.ui.base.TabsAdapter;
import com.melribex.brickguide.ui.base.ViewPagerFixed;
import com.melribex.brickguide.ui.part.PartListFragment;
import com.melribex.brickguide.util.MD5Utils;
import com.melribex.brickguide.util.NetUtils;
import com.melribex.brickguide.util.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ModelInfoActivity extends BaseChildActivity implements TabsAdapter.TabCaptionChangeListener {

    public static final int STATE_VIEW = 1;
    public static final int STATE_NO_FILE = 2;
    public static final int STATE_DOWNLOADING = 3;
    public static final String FIELD_FILENAME = "model_filename";

    private static final String TAG = "ModelMocInfoActivity";
    private TabsAdapter adapter;
    private ViewPagerFixed pager;
    private Model model;
    private int state = STATE_VIEW;
    private SlidingTabLayout tabs;

    private int mShareId;
    private ProgressBar pbDownloading;
    /**
     * Set by downloadModel before the task starts and read by every AsyncDownloader callback.
     */
    private ModelDownloadItem mItem;
    private AsyncDownloader mDownloader;
    private FrameLayout mLayoutAd;

    /**
     * Hashes the local model data and stores the result when no local checksum is recorded yet
     * or the recorded one differs.
     */
    private void updateLocalMd5() {

        try {
            // A null stream, meaning there is no local data, skips hashing altogether.
            InputStream in = Model.getModelData(model, this);
            if (in != null) {
                String md5 = MD5Utils.md5(in);

                Log.i(TAG, "Local File MD5:" + md5);
                Log.i(TAG, "Latest File MD5:" + model.getFileMd5());

                String localMd5 = model.getFileMd5Local();

                // The check ignores case, and only a changed checksum is written back to the
                // database.
                if (model != null && !md5.equalsIgnoreCase(localMd5)) {
                    model.setFileMd5Local(md5);

                    Log.i(TAG, String.format("updateLocalMd5: %s", md5));
                    ModelDB.updateInfo(this, model.getInfo(), true);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_model_info2);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setupActionBar();

        StatusBarUtil.setTransparent(this);
        StatusBarUtil.setLightMode(this);

        String filename = getStringExtra(FIELD_FILENAME);

        Log.i(TAG, String.format("Model file name: %s", filename));

        // If no model matches, the screen stays without tabs, price or button handlers, because
        // all the setup below needs a model.
        model = ModelDB.query(this, filename);
        if (model == null) {
            return;
        }

        pager = (ViewPagerFixed) finder.find(R.id.pager);
        tabs = (SlidingTabLayout) finder.find(R.id.tabs);

        adapter = new TabsAdapter(this, getSupportFragmentManager());
        adapter.setCaptionChangeListener(this);

        Bundle bundle = new Bundle();
        bundle.putInt("MODEL_ID", model.getModelId());
        adapter.addTab(getString(R.string.tab_model_description), ModelDesFragment.class, bundle);

        Log.i(TAG, "Add part tab");
        bundle = new Bundle();
        // The parts tab is keyed by the model's filename with TYPE 1, whereas the other tabs use
        // the model id.
        bundle.putInt("TYPE", 1);
        bundle.putString("DATA_ID", model.getFilename());
        // The caption carries the brick count, for example the parts label followed by "(120)" for
        // 120 bricks.
        adapter.addTab(getString(R.string.tab_parts) + "(" + model.getBrickQuantity() + ")",
                PartListFragment.class, bundle);
        bundle = new Bundle();
        bundle.putInt(ModelCommentListFragment.FIELD_ID, model.getModelId());
        adapter.addTab(getString(R.string.tab_comment), ModelCommentListFragment.class, bundle);


        pager.setAdapter(adapter);
        tabs.setViewPager(pager);
        // With three tabs the limit is 3, so every tab fragment stays alive while the user swipes.
        pager.setOffscreenPageLimit(adapter.getCount());

        // A point price of 0 shows the free label. Any other value is formatted into the price
        // label.
        if(model.getInfo().pointPrice == 0) {
            finder.setText(R.id.tv_point_price,
                    R.string.point_label_free);
        } else {
            finder.setText(R.id.tv_point_price,
                    getString(R.string.point_label_point_price, model.getInfo().pointPrice));
        }

        pbDownloading = (ProgressBar) finder.find(R.id.pb_downloading);

        finder.onClick(R.id.btn_view_3d, this::downloadAndViewModel);

        StatsHelper.addAccessLog(this,
                1, model.getModelId(), "");

        mLayoutAd = (FrameLayout) finder.find(R.id.layout_banner);
        Log.i(TAG, "onCreate:AdManager.createAdView");
        AdManager.createAdView(this, mLayoutAd);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any denied permission stops the download. An empty result array passes the loop and
        // still reaches the request-code check.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        if (requestCode == RequestCodes.DOWNLOAD_MODEL) {
            downloadModel();
        }
    }

    private void downloadModel() {

        // Without a network no item or task is created, so the screen state is left unchanged.
        if (!NetUtils.isNetworkConnected(this)) {
            ToastUtils.show(this, R.string.error_no_network);
            return;
        }

        mItem = new ModelDownloadItem();
        mItem.modelId = model.getModelId();
        mItem.state = 1;
        mItem.filename = model.getFilename();
        mItem.url = UrlGenerator.downloadModelData(mItem);
        // The download is written to this internal path, and viewModel later opens the same path.
        mItem.localFilename = InternalData.getLocallModelFullName(mItem.filename, this);
        mItem.totalSize = model.getFileSize();
        mDownloader = new AsyncDownloader();
        // Runs only after mItem is fully filled, because doInBackground reads its URL and local
        // filename.
        mDownloader.execute();

        state = STATE_DOWNLOADING;
    }

    @Override
    public void onTabCaptionChanged(int index, String newCaption) {
        tabs.notifyDataSetChanged();
    }

    private class AsyncDownloader extends AsyncTask<Void, Long, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            if (mItem == null) return false;

            File localFile = new File(mItem.localFilename);
            // Removes any earlier copy so the write starts from an empty file.
            if (localFile.exists()) localFile.delete();

            OutputStream os = null;
            try {
                os = new FileOutputStream(localFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            OkHttpClient client = NetCmdExecutor.getOkHttpClient();
            Request request = new Request.Builder().url(mItem.url).get().build();
            Call call = client.newCall(request);
            try {
                Response res = call.execute();

                // Any status other than 200 closes the response and falls through to return false.
                if (res.code() == 200) {

                    InputStream input = null;
                    try {

                        input = res.body().byteStream();

                        byte[] buf = new byte[4096];
                        long totalSize = 0;
                        // contentLength is -1 when the server sends no length, in which case the
                        // final byte count is not compared.
                        long fileSize = res.body().contentLength();

                        // Reports the length first so the bar's maximum is set before any bytes
                        // arrive.
                        publishProgress(0L, fileSize);
                        int len = 0;
                        while ((len = input.read(buf)) != -1) {
                            os.write(buf, 0, len);
                            Log.i(TAG, String.format("doInBackground: %d / %d", len, totalSize));
                            totalSize += len;
                            publishProgress(totalSize, fileSize);
                            try {
                                Thread.sleep(0);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }

                            // On cancellation it returns false, and the outer finally still closes
                            // the output stream.
                            if (isCancelled()) {
                                return false;
                            }
                        }
                        os.flush();
                        os.close();
                        input.close();

                        // With a reported length of 10000, reading 10000 bytes gives true and
                        // reading 9000 gives false. An unknown length always counts as success.
                        return fileSize < 0 || totalSize == fileSize;

                    } catch (IOException e) {

                    } finally {
                        if (input != null) {
                            input.close();
                        }
                    }
                } else {
                    res.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on every path after the file was opened, including after the explicit close
                // on success.
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            finder.setVisibility(R.id.layout_downloading, View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            mItem.setBytesWritten(values[0]);
            // values holds (bytes written, total length). A known length sets the bar's maximum.
            if (values[1] > 0) {
                pbDownloading.setMax(values[1].intValue());
            }
            // The bytes written so far become the bar position against the maximum set above.
            int progress = values[0].intValue();
            pbDownloading.setProgress(progress);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finder.setVisibility(R.id.layout_downloading, View.GONE);
            mItem.setState(result ? 3 : 4);
            // A failed download keeps no broken file and says so.
            if (!result) {
                new File(mItem.localFilename).delete();
                ToastUtils.show(ModelInfoActivity.this, R.string.update_error_download_failed);
                return;
            }

            // Records the new file's checksum in the database. The following call re-queries it,
            // so a file matching the server checksum opens the viewer directly.
            updateLocalMd5();

            downloadAndViewModel();


        }
    }


    private void alertModelFileChanged() {
        // Avoids showing a dialog on an activity that is closing.
        if (isFinishing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.mb_title_sure_to_update_model));

        builder.setPositiveButton(getString(R.string.mb_btn_yes), (dialog, which) -> {
            // "Yes" deletes the data file and downloads again, while "No" opens the existing copy
            // unchanged.
            String filename = Model.getExternalDataName(model, this);
            new File(filename).delete();

            downloadModel();

        });

        builder.setNegativeButton(getString(R.string.mb_btn_no), (dialog, which) -> {
            viewModel();
        });

        builder.create().show();
    }

    private void downloadAndViewModel() {

        // Re-queries so the checksums reflect the database, for example after updateLocalMd5 ran
        // following a download.
        model = ModelDB.query(this, model.getModelId());

        if (!Model.isModelDataExists(model, this)) {
            downloadModel();
            return;
        }

        // Computes the local checksum once when none is stored, so the comparison below has a
        // value.
        if (TextUtils.isEmpty(model.getFileMd5Local())) {
            updateLocalMd5();
        }

        // A differing checksum means the local copy is outdated
        if (!model.getFileMd5().equalsIgnoreCase(model.getFileMd5Local())) {
            alertModelFileChanged();
        } else {
            viewModel();
        }
    }

    private void viewModel() {

        // The viewer receives the internal file path and the model name as extras.
        String localFileFullName = InternalData.getLocallModelFullName(model.getFilename(), this);

        Intent i = new Intent(this, ModelViewActivity.class);
        i.putExtra("filename", localFileFullName);
        i.putExtra("model_name", model.getName());
        startActivity(i);
    }

    /**
     * Compares the external data file's length with the expected size. A missing file returns
     * quietly, and a different size, for example 5000 against 6000, opens the update prompt.
     */
    private void detectModelFileChange() {
        String localFileName = Model.getExternalDataName(model, this);

        File file = new File(localFileName);
        if (!file.exists()) return;

        long fileSize = file.length();

        if (fileSize != model.getFileSize()) {
            alertModelFileChanged();
        }
    }
}
