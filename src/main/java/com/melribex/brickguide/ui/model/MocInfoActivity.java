/*
 * Shows one MOC model: a description tab and a parts tab in a pager, a price label, a banner ad
 * area and a button that downloads the model file and opens it in the 3D viewer. onCreate builds
 * the tabs, then posts refreshNetwork so the info request runs after the first layout. The reply
 * is kept in mModel and handed to each tab that implements MocDataListener. The view button goes
 * through downloadAndViewModel, which downloads the file when it is absent and otherwise opens
 * ModelViewActivity. A finished download calls that method again, so the new file opens.
 */
package com.melribex.brickguide.ui.model;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.flyco.tablayout.SlidingTabLayout;
import com.jaeger.library.StatusBarUtil;
import com.melribex.brickguide.R;
import com.melribex.brickguide.app.RequestCodes;
import com.melribex.brickguide.entity.Model;
import com.melribex.brickguide.manager.AdManager;
import com.melribex.brickguide.manager.StatsHelper;
import com.melribex.brickguide.network.ModelDownloadItem;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdHelper;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.network.command.CmdMocQueryModelInfo;
import com.melribex.brickguide.storage.InternalData;
import com.melribex.brickguide.ui.base.BaseChildActivity;
import com.melribex.brickguide.ui.base.TabsAdapter;
import com.melribex.brickguide.ui.base.ViewPagerFixed;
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

public class MocInfoActivity extends BaseChildActivity implements TabsAdapter.TabCaptionChangeListener {
    public static final String FIELD_MODEL_ID = "model_id";
    public static final String FIELD_FILENAME = "model_filename";

    private static final String TAG = "MocInfoActivity";
    /**
     * state starts at STATE_VIEW and is set to STATE_DOWNLOADING when a download starts.
     */
    public static final int STATE_VIEW = 1;
    public static final int STATE_NO_FILE = 2;
    public static final int STATE_DOWNLOADING = 3;

    private int mModelId;
    private int mShareId;
    private int state = STATE_VIEW;
    private ViewPagerFixed pager;
    private SlidingTabLayout tabs;
    private TabsAdapter adapter;
    private ProgressBar pbDownloading;
    /**
     * Null until the info reply arrives. downloadModel and viewModel dereference it, so they rely
     * on the null check in downloadAndViewModel.
     */
    private CmdMocQueryModelInfo.Data mModel;
    private AsyncDownloader mDownloader;
    /**
     * Describes the current download. It is rebuilt by each downloadModel call and read by
     * AsyncDownloader on both the background and the UI thread.
     */
    private ModelDownloadItem mItem;
    private FrameLayout mLayoutAd;

    @Override
    public void onTabCaptionChanged(int index, String caption) {
        // Fired when a tab changes its title, such as the parts tab adding its piece count, so the
        // tab strip redraws its titles.
        tabs.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_model_info2);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setupActionBar();

        StatusBarUtil.setTransparent(this);
        StatusBarUtil.setLightMode(this);
        mModelId = getIntExtra(FIELD_MODEL_ID);
        Log.i(TAG, String.format("Model id: %d", mModelId));
        pager = finder.find(R.id.pager);
        tabs = finder.find(R.id.tabs);
        // Tabs are added in order, so the description tab is index 0 and the parts tab is index 1.
        adapter = new TabsAdapter(this, getSupportFragmentManager());
        adapter.setCaptionChangeListener(this);

        // Model description
        Bundle args = new Bundle();
        args.putInt(MocDesFragment.FIELD_ID, mModelId);
        adapter.addTab(getString(R.string.tab_model_description), MocDesFragment.class, args);

        // part list
        Log.i(TAG, "Add part tab");
        // A fresh Bundle keeps the part-list arguments separate from the description tab's.
        args = new Bundle();
        args.putInt(MocPartListFragment.FIELD_TYPE, MocPartListFragment.DATA_MODEL);
        args.putInt(MocPartListFragment.FIELD_ID, mModelId);
        adapter.addTab(getString(R.string.tab_parts), MocPartListFragment.class, args);

        pager.setAdapter(adapter);
        tabs.setViewPager(pager);
        // Setting the limit to the tab count (2) keeps every tab's fragment alive, so each one can
        // receive setModelData even while off screen.
        pager.setOffscreenPageLimit(adapter.getCount());
        pbDownloading = finder.find(R.id.pb_downloading);
        finder.onClick(R.id.btn_view_3d, this::downloadAndViewModel);

        StatsHelper.addAccessLog(this, 1, mModelId, "");
        // The tabs get their views at the first layout, so the info is asked for after it.
        pager.post(this::refreshNetwork);

        mLayoutAd = finder.find(R.id.layout_banner);
        Log.i(TAG, "onCreate:AdManager.createAdView");

        // The ad view is placed inside mLayoutAd.
        AdManager.createAdView(this, mLayoutAd);
    }

    private void refreshNetwork() {
        CmdMocQueryModelInfo.post(NetCmdHelper.getBasicParams(this), mModelId,
                (data) -> {
                    // The reply is handled on the UI thread because it updates views and
                    // fragments.
                    runOnUiThread(() -> {
                        mModel = (CmdMocQueryModelInfo.Data) data.data;
                        // A price of 0 shows the free label. Any other value, for example 50, is
                        // formatted into the point-price string.
                        if (mModel.info.pointPrice == 0) {
                            finder.setText(R.id.tv_point_price, R.string.point_label_free);
                        } else {
                            finder.setText(R.id.tv_point_price, getString(R.string.point_label_point_price, mModel.info.pointPrice));
                        }
                        // Walks every tab and gives the data only to fragments that implement
                        // MocDataListener.
                        for (int i = 0; i < adapter.getCount(); i++) {
                            Fragment fragment = adapter.getItem(i);
                            if (fragment instanceof MocDataListener) {
                                MocDataListener listener = (MocDataListener) fragment;
                                listener.setModelData((CmdMocQueryModelInfo.Data) data.data);
                            }
                        }
                    });
                },
                (errorCode, message) -> {
                    runOnUiThread(() -> {
                        // The toast is built from errorCode alone; message is not shown.
                        ToastUtils.show(this, NetworkManager.getErrorMessage(this, errorCode));
                    });
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied permission ends the handler without downloading. An empty grantResults array
        // passes the loop, and the request code alone then decides.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (requestCode == RequestCodes.DOWNLOAD_MODEL) {
            downloadModel();
        }
    }

    /**
     * True only when external storage write permission is granted.
     */
    private boolean hasPermission() {
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    private void downloadModel() {
        // Without a connection the user gets a toast and no download item is created.
        if (!NetUtils.isNetworkConnected(this)) {
            ToastUtils.show(this, R.string.error_no_network);
            return;
        }
        // A new item replaces any earlier one, so progress and state always refer to the latest
        // download.
        mItem = new ModelDownloadItem();
        mItem.modelId = mModelId;
        mItem.state = 1;
        mItem.filename = mModel.info.filename;
        // The URL is generated from the item, so modelId and filename must be set before this
        // line.
        mItem.url = UrlGenerator.downloadModelData(mItem);
        mItem.localFilename = InternalData.getLocallModelFullName(mItem.filename, this);
        mItem.totalSize = mModel.info.fileSize;
        mDownloader = new AsyncDownloader();
        // execute() runs onPreExecute on the UI thread before the transfer starts in the
        // background.
        mDownloader.execute();
        state = STATE_DOWNLOADING;
    }

    private void alertModelFileChanged() {
        // No dialog is shown once the activity is finishing.
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.mb_title_sure_to_update_model));
        // Yes deletes the local file and downloads again; No opens the file already on disk.
        builder.setPositiveButton(getString(R.string.mb_btn_yes), (dialog, which) -> {
            String localFilename = Model.getExternalDataName(mModel.info, this);
            File file = new File(localFilename);
            file.delete();
            downloadModel();
        });
        builder.setNegativeButton(getString(R.string.mb_btn_no), (dialog, which) -> viewModel());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void updateLocalMd5() {
    }

    /**
     * Writes the response body to mItem.localFilename and publishes (bytes written, total length)
     * after each chunk. It returns true only when the bytes written equal the Content-Length. If
     * the server sends no length, OkHttp reports -1 and the byte count is not compared.
     */
    private class AsyncDownloader extends AsyncTask<Void, Long, Boolean> {
        @Override
        protected void onPreExecute() {
            // Shows the download panel before the transfer starts.
            finder.setVisibility(R.id.layout_downloading, View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // With no item there is no URL or path, so the task reports failure.
            if (null == mItem) {
                return false;
            }

            File file = new File(mItem.localFilename);
            // A leftover file is removed so the download writes a fresh file.
            if (file.exists()) {
                file.delete();
            }
            OutputStream os = null;
            try {
                // If the file can't be opened, the task fails before any network request is made.
                os = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            OkHttpClient client = NetCmdExecutor.getOkHttpClient();
            Call call = client.newCall(new Request.Builder().url(mItem.url).get().build());
            try {
                Response response = call.execute();
                // Any status other than 200 closes the response and counts as a failure.
                if (response.code() == 200) {
                    InputStream is = null;
                    try {
                        is = response.body().byteStream();
                        byte[] bytes = new byte[4096];
                        long length = response.body().contentLength();
                        long written = 0;
                        // Publishing 0 first resets the bar and sets its maximum before the first
                        // chunk arrives.
                        publishProgress(0L, length);
                        while (true) {
                            int read = is.read(bytes);
                            if (read == -1) {
                                break;
                            }
                            os.write(bytes, 0, read);
                            Log.i(TAG, String.format("doInBackground: %d / %d", read, written));
                            written += read;
                            publishProgress(written, length);
                            // An interrupt breaks out of the loop. The stream is then closed, and
                            // with a known length the check below returns false, because fewer
                            // bytes were written than expected.
                            try {
                                Thread.sleep(0);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                            // A cancelled task stops at the next chunk and returns false. The
                            // finally blocks still close both streams.
                            if (isCancelled()) {
                                return false;
                            }
                        }
                        os.flush();
                        os.close();
                        is.close();
                        // For example, with a length of 10000 and 10000 bytes written the result
                        // is true; after an early break at 8192 bytes it is false.
                        boolean complete = (length < 0 || written == length);
                        return complete;
                    } catch (IOException ex) {
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                    }
                } else {
                    response.close();
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                // The output stream is closed here on every path, including the early returns
                // above.
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            // values holds (bytes written, total length). A known length sets the bar's maximum.
            mItem.setBytesWritten(values[0]);
            if (values[1] > 0) {
                // For example, a length of 204800 sets the maximum to 204800, and after the first
                // 4096-byte chunk the bar shows 4096.
                pbDownloading.setMax(values[1].intValue());
            }
            int progress = values[0].intValue();
            pbDownloading.setProgress(progress);
        }

        @Override
        protected void onPostExecute(Boolean completed) {
            finder.setVisibility(R.id.layout_downloading, View.GONE);
            // The item state is set from the result before the file is opened or removed.
            mItem.setState(completed ? 3 : 4);
            updateLocalMd5();
            // A complete download goes back through the same check as the button, so the file opens
            // in the viewer. An incomplete file is removed.
            if (completed) {
                downloadAndViewModel();
            } else {
                new File(mItem.localFilename).delete();
            }
        }
    }

    private void downloadAndViewModel() {
        // Clicks that come before the info reply arrives do nothing, because the file name and
        // size come from mModel.
        if (mModel == null) {
            return;
        }
        // An absent local file triggers a download; a present one opens straight away.
        if (!Model.isModelDataExists(mModel.info, this)) {
            downloadModel();
        } else {
            viewModel();
        }
    }

    private void viewModel() {
        // Opens the file at the same InternalData path that downloadModel writes to.
        String localFilename = InternalData.getLocallModelFullName(mModel.info.filename, this);
        Intent intent = new Intent(this, ModelViewActivity.class);
        intent.putExtra("filename", localFilename);
        intent.putExtra("model_name", mModel.info.getName());
        startActivity(intent);
    }
}
