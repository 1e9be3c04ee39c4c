/*
 * Lets the user pick up to ten images for one album, then uploads them one at a time on a
 * background task and reports the outcome. The grid shows selImageList through ImagePickerAdapter,
 * and the picker and preview screens change that list through onActivityResult. The upload button
 * swaps the picking layout for the progress layout and hands the chosen paths to UploadImageTask.
 * For each file, the task shrinks it if it is over 512 KiB and asks the server for an upload
 * signature keyed by its MD5. Unless the server marks the file as existing, the task form-uploads
 * it to cloud storage and then submits the image record. Progress and the final UploadResult come
 * back on the UI thread, and mImageUploading decides whether leaving the screen first asks for
 * confirmation.
 */
package com.melribex.brickguide.ui.album;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.ui.ImagePreviewDelActivity;
import com.lzy.imagepicker.view.CropImageView;
import com.melribex.brickguide.R;
import com.melribex.brickguide.app.RequestCodes;
import com.melribex.brickguide.entity.AlbumImage;
import com.melribex.brickguide.entity.LGUser;
import com.melribex.brickguide.entity.UpyunResponse;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.imageloader.PickerImageLoader;
import com.melribex.brickguide.util.DeviceInfo;
import com.melribex.brickguide.util.FilenameUtils;
import com.melribex.brickguide.util.FileUtils;
import com.melribex.brickguide.util.ImageUtils;
import com.melribex.brickguide.util.UiUtils;
import com.melribex.brickguide.network.NetCmdException;
import com.melribex.brickguide.network.NetCmdHelper;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.network.command.CmdAlbumRequireUploadSign;
import com.melribex.brickguide.network.command.CmdAlbumSubmitImage;
import com.melribex.brickguide.ui.base.BaseChildActivity;
import com.upyun.library.common.UploadClient;
import com.upyun.library.exception.RespException;
import com.upyun.library.listener.UpProgressListener;
import com.upyun.library.utils.Base64Coder;
import com.upyun.library.utils.UpYunUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.ArrayList;

public class AlbumImageUploadActivity extends BaseChildActivity {
    private static final String TAG = "AlbumImageUploadAct";

    /**
     * Intent extra key read in onCreate; the value becomes mAlbumId and is stored in every
     * AlbumImage this screen submits.
     */
    public static final String FIELD_ALBUM_ID = "album_id";

    /**
     * Byte threshold of 512 KiB: larger files are compressed to a temp copy before upload, and the
     * same value divided by 1024 (512) is passed to the compressor as its target.
     */
    private static final long MAX_FILE_SIZE = 512 * 1024L;

    /**
     * Caps the total selection; the add-cell click also uses it to limit each picker launch to the
     * slots that remain.
     */
    public static final int MAX_IMAGES = 10;

    private RecyclerView mRecyclerView;

    private ImagePickerAdapter mAdapter;

    /**
     * The adapter is built on this list and is given it again after each picker or preview result;
     * its order is the upload order.
     */
    private ArrayList<ImageItem> selImageList = new ArrayList<>(); // 当前选择的所有图片

    private AnimationSet mShowSet;

    private AnimationSet mHideSet;

    private View layoutPickImage;

    private View layoutUploading;

    private ProgressBar pbProgress;

    private TextView tvProgress;

    /**
     * True from the upload click until showResult runs; cancelUploading reads it to choose between
     * a confirmation dialog and a plain finish.
     */
    private boolean mImageUploading = false;

    private int mAlbumId = 0;

    /**
     * Stays null until an upload starts; the cancel dialog is shown only while mImageUploading is
     * true, which is set in the same click that creates this task.
     */
    private UploadImageTask mUploadImageTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_album_image_upload);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setupActionBar();

        mAlbumId = getIntExtra(FIELD_ALBUM_ID);

        initImagePicker();
        initWidget();
    }

    @Override
    public void onBackPressed() {
        // Back goes through cancelUploading, so pressing back during an upload asks for
        // confirmation instead of closing at once.
        cancelUploading();
    }

    private void initWidget() {
        // 选择的图片
        int horizontalSpace = (int) (UiUtils.getScreenWidth(this) / getResources().getDisplayMetrics().density / 80.0f);
        // The grid column count is the screen width in dp divided by 80, truncated; for example,
        // 1080 px at density 3 is 360 dp, and 360 / 80 = 4.5 gives 4 columns.
        mAdapter = new ImagePickerAdapter(this, selImageList, MAX_IMAGES);
        mRecyclerView = (RecyclerView) finder.find(R.id.recyclerView);
        GridLayoutManager layoutManager = new GridLayoutManager(this, horizontalSpace);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(mOnItemClickListener);

        layoutPickImage = finder.find(R.id.layout_pick_image);
        layoutUploading = finder.find(R.id.layout_upload_image);
        layoutPickImage.setVisibility(View.VISIBLE);
        layoutUploading.setVisibility(View.GONE);

        finder.onClick(R.id.btn_upload, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected, only a hint is shown and no task starts.
                if (selImageList.size() == 0) {
                    showToast(R.string.album_hint_please_select_images);
                } else {
                    mImageUploading = true;

                    // The picking layout fades out and the progress layout fades in; both sets are
                    // built by hideAnim and showAnim further down in this method, before any click
                    // can happen.
                    layoutPickImage.startAnimation(mHideSet);
                    layoutPickImage.setVisibility(View.GONE);

                    layoutUploading.startAnimation(mShowSet);
                    layoutUploading.setVisibility(View.VISIBLE);

                    // Paths are copied in selection order and passed to the task as its varargs
                    // parameters.
                    String[] files = new String[selImageList.size()];
                    for (int i = 0; i < selImageList.size(); i++) {
                        files[i] = selImageList.get(i).path;
                    }

                    mUploadImageTask = new UploadImageTask();
                    mUploadImageTask.execute(files);
                }
            }
        });

        finder.onClick(R.id.btn_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelUploading();
            }
        });

        finder.onClick(R.id.btn_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The done button is revealed only by showResult, for success and failure alike,
                // so the caller gets RESULT_OK in both cases.
                setResult(RESULT_OK);
                finish();
            }
        });

        hideAnim();
        showAnim();

        // Progress bar lookup; updateProgress uses it only after a task has been started.
        pbProgress = (ProgressBar) finder.find(R.id.pb_uploading);
    }

    /**
     * Closes the screen, but while an upload runs it first asks the user whether to abandon it.
     */
    private void cancelUploading() {
        if (mImageUploading) {
            new AlertDialog.Builder(this)
                .setTitle("取消图片上传")
                .setMessage("当前正在上传图片，确认要取消上传吗？")
                .setPositiveButton(R.string.mb_btn_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel(true) also requests an interrupt; the upload loop checks
                        // isCancelled at the start of each file, and the activity finishes without
                        // waiting for the task.
                        mUploadImageTask.cancel(true);
                        finish();
                    }
                })
                .setNegativeButton(R.string.mb_btn_cancel, new DialogInterface.OnClickListener() {
                    // Declining leaves the dialog closed and the upload running.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create()
                .show();
        } else {
            finish();
        }
    }

    // 配置图片选择器
    private void initImagePicker() {
        // The picker is a shared singleton, so these settings apply to every later launch; the
        // add-cell click overrides the selection limit before each launch.
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new PickerImageLoader());   //设置图片加载器
        imagePicker.setShowCamera(true);
        imagePicker.setCrop(false);
        imagePicker.setSaveRectangle(true);
        imagePicker.setSelectLimit(MAX_IMAGES);                //选中数量限制
        imagePicker.setStyle(CropImageView.Style.RECTANGLE);   //裁剪框的形状
        imagePicker.setFocusWidth(800);
        imagePicker.setFocusHeight(800);
        imagePicker.setOutPutX(1000);
        imagePicker.setOutPutY(1000);
    }

    /**
     * The adapter reports position -1 for the add-image cell and real list indexes for images.
     */
    private ImagePickerAdapter.OnRecyclerViewItemClickListener mOnItemClickListener = new ImagePickerAdapter.OnRecyclerViewItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            switch (position) {
                case -1: // 添加图片的格子
                    //打开选择,本次允许选择的数量
                    ImagePicker.getInstance().setSelectLimit(MAX_IMAGES - selImageList.size());
                    // Only the remaining slots may be picked; for example, with 3 images already
                    // selected, the picker allows 7.
                    Intent intent = new Intent(AlbumImageUploadActivity.this, ImageGridActivity.class);
                    startActivityForResult(intent, RequestCodes.ALBUM_PICK_IMAGE);
                    break;
                default:
                    //打开预览
                    Intent intentPreview = new Intent(AlbumImageUploadActivity.this, ImagePreviewDelActivity.class);
                    ImageItem selectedImageItem = (ImageItem) mAdapter.getImages().get(position);
                    // The full current list and the tapped position go to the preview screen,
                    // which can delete items and returns the remaining list with result code 1005.
                    intentPreview.putExtra("extra_image_items", (ArrayList<ImageItem>) mAdapter.getImages());
                    intentPreview.putExtra("selected_image_position", position);
                    intentPreview.putExtra("extra_from_items", true);
                    startActivityForResult(intentPreview, RequestCodes.ALBUM_PREVIEW_IMAGE);
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 1004 is handled only with the pick request and 1005 only with the preview
        // request; any other pairing is ignored.
        if (resultCode == 1004) {
            if (data != null && requestCode == RequestCodes.ALBUM_PICK_IMAGE) {
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
                // Picked items are appended to the current selection, and the per-launch limit set
                // before the pick keeps the total within MAX_IMAGES.
                selImageList.addAll(images);
                mAdapter.setImages(selImageList);
            }
        } else if (resultCode == 1005) {
            //预览图片返回
            if (data != null && requestCode == RequestCodes.ALBUM_PREVIEW_IMAGE) {
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_image_items");
                // The preview returns the whole surviving list, so it replaces the selection
                // instead of being added to it.
                selImageList.clear();
                selImageList.addAll(images);
                mAdapter.setImages(selImageList);
            }
        }
    }

    private void showAnim() {
        // Builds the show set, which fades the progress layout in from fully transparent to opaque
        // over 500 ms.
        mShowSet = new AnimationSet(true);

        ScaleAnimation scaleAnim = new ScaleAnimation(
            0, 1, 1, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
        TranslateAnimation transAnim = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
            Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);

        mShowSet.addAnimation(alphaAnim);
        mShowSet.setDuration(500);
    }

    private void hideAnim() {
        // Builds the hide set, which fades the picking layout out linearly over 300 ms.
        mHideSet = new AnimationSet(true);

        mHideSet.setInterpolator(new LinearInterpolator());

        AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
        mHideSet.addAnimation(alphaAnim);

        mHideSet.setDuration(300);
    }

    /**
     * One progress step: index is the zero-based number of files started so far, out of total, and
     * filePath is set only for per-file steps so the thumbnail changes only then.
     */
    private static class UploadProgress {
        int total;
        int index;
        String filePath;

        public UploadProgress(int index, int total) {
            this.total = total;
            this.index = index;
        }

        public UploadProgress(int index, int total, String filePath) {
            this.total = total;
            this.index = index;
            this.filePath = filePath;
        }
    }

    /**
     * Outcome of a batch: success is false whenever the loop stops early, with message set to the
     * reason; the counters cover files uploaded, failed and reported by the server as existing.
     */
    private static class UploadResult {
        boolean success;
        String message;
        int uploadedCount = 0;
        int failedCount = 0;
        int existCount = 0;
    }

    /**
     * Runs uploadFiles off the main thread while progress updates and the result are applied on
     * the main thread; as an inner class it uses the activity's album id, strings, cache directory
     * and views.
     */
    private class UploadImageTask extends AsyncTask<String, UploadProgress, UploadResult> {

        public static final String showTag = "show";

        /**
         * Bucket name passed to UrlGenerator to build the form-upload URL.
         */
        public static final String bucketName = "brickshow";

        @Override
        protected UploadResult doInBackground(String[] params) {
            return uploadFiles(params);
        }

        @Override
        protected void onPostExecute(UploadResult result) {
            showResult(result);
        }

        @Override
        protected void onProgressUpdate(UploadProgress[] values) {
            updateProgress(values);
        }

        /**
         * Processes the paths in order and returns at the first error, so files before the failing
         * one stay uploaded and submitted.
         */
        protected UploadResult uploadFiles(String... files) {
            UploadResult result = new UploadResult();

            Log.i(TAG, String.format("files length: %d", files.length));

            LGUser user = LGUser.loadUserInfo(AlbumImageUploadActivity.this);

            // The opening 0-of-total step resets the bar and label before the first file is
            // handled.
            publishProgress(new UploadProgress(0, files.length));

            for (int i = 0; i < files.length; i++) {
                // The step is published before the cancel check, so the next file's thumbnail can
                // appear even when the batch stops here.
                publishProgress(new UploadProgress(i, files.length, files[i]));

                // Cancellation is checked only here, once per file, before any work on that file.
                if (isCancelled()) {
                    result.success = false;
                    result.message = getString(R.string.album_error_user_cancelled);
                    return result;
                }

                boolean isCompressed = false;
                String filePath = files[i];
                String filename = FilenameUtils.getName(filePath);

                File uploadingFile = new File(filePath);
                // Missing files are skipped without changing any counter, so a successful run can
                // report fewer uploads than images selected.
                if (!uploadingFile.exists()) {
                    Log.i(TAG, String.format("File not exists: %s", files[i]));
                    continue;
                }
                Log.i(TAG, String.format("File size: %d", uploadingFile.length()));

                // For example, a 2,000,000-byte file exceeds 524,288 bytes and is compressed,
                // while a 400 KB file is uploaded unchanged.
                if (uploadingFile.length() > MAX_FILE_SIZE) { // 超过允许的大小，需要压缩
                    try {
                        // From here on, filePath and uploadingFile point to the temp copy while
                        // files[i] still names the original; the copy is deleted at the end of the
                        // iteration.
                        filePath = compressImage(files[i], uploadingFile.length());
                        uploadingFile = new File(filePath);
                        Log.i(TAG, String.format("Compressed file size: %d", uploadingFile.length()));
                        isCompressed = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.i(TAG, String.format("compress file failed. %s", files[i]));
                        result.success = false;
                        result.message = getString(R.string.album_error_compress_file_failed);
                        return result;
                    }
                }

                AlbumImage image = new AlbumImage();
                // localPath keeps the original path even when a compressed copy is the one
                // uploaded.
                image.localPath = files[i];

                // The MD5 is computed over the bytes actually uploaded, the compressed copy when
                // one exists; it goes into the signature request and into image.md5.
                String contentMd5 = UpYunUtils.md5Hex(uploadingFile);
                Log.i(TAG, String.format("contentMd5: %s", contentMd5));

                // 申请上传签名
                CmdAlbumRequireUploadSign.Data requireSign = null;
                try {
                    // The signature request carries the MD5, the uploaded size and the original
                    // file name.
                    requireSign = CmdAlbumRequireUploadSign.postDirect(NetCmdHelper.getBasicParams(AlbumImageUploadActivity.this),
                        contentMd5, uploadingFile.length(), filename);
                } catch (NetCmdException e) {
                    showToast(NetworkManager.getErrorMessage(AlbumImageUploadActivity.this, e.getErrorCode()));
                    result.success = false;
                    result.message = getString(R.string.album_error_get_uploading_sign);
                    return result;
                }

                // When the response flags the file as existing, both the cloud upload and the
                // record submission are skipped and the file only adds to existCount.
                if (requireSign.exist == 1) {
                    result.existCount++;
                } else {
                    // 确认没有提交过要上传的图片才需要提交
                    String json = null;
                    try {
                        // The policy is Base64-encoded; the decoded text is used only for the log
                        // line below and stays null if UTF-8 decoding throws.
                        byte[] plain = Base64Coder.decode(requireSign.policy);
                        json = new String(plain, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    Log.i(TAG, String.format("json: %s", json));
                    Log.i(TAG, String.format("policy: %s", requireSign.policy));
                    Log.i(TAG, String.format("operator: %s", requireSign.operator));

                    UploadClient uploader = new UploadClient();
                    UpyunResponse uploadedResponse;
                    try {
                        // Form upload authorized by the server-issued policy, operator and
                        // signature; the byte-progress callback is empty, so the bar moves only
                        // once per file.
                        String response = uploader.fromUpLoad2(
                            uploadingFile,
                            UrlGenerator.upyunFormUpload(bucketName),
                            requireSign.policy,
                            requireSign.operator,
                            requireSign.signature,
                            new UpProgressListener() {
                                @Override
                                public void onRequestProgress(long total, long uploaded) {

                                }
                            });
                        Log.i(TAG, String.format("response: %s", response));

                        // fastjson maps the response body to UpyunResponse; a null result aborts
                        // the batch with a no-response message.
                        uploadedResponse = JSON.parseObject(response, UpyunResponse.class);
                        if (uploadedResponse == null) {
                            result.success = false;
                            result.message = getString(R.string.album_error_cloud_server_no_response);
                            return result;
                        }

                        // Any code other than 200 counts as a failure and stops the whole batch,
                        // using the code and message in the error text.
                        if (uploadedResponse.code != 200) {
                            result.failedCount++;
                            result.success = false;
                            result.message = getString(R.string.album_error_upload_to_cloud_server_failed,
                                uploadedResponse.code, uploadedResponse.message);
                            return result;
                        }
                    } catch (IOException | RespException e) {
                        // Network or response errors also stop the batch, and the exception text
                        // becomes the shown message.
                        e.printStackTrace();
                        result.failedCount++;
                        result.success = false;
                        result.message = e.toString();
                        return result;
                    }

                    // The record combines the album and user ids with the URL, size and dimensions
                    // reported by the cloud response, and the name is taken from the original
                    // path.
                    image.albumId = mAlbumId;
                    image.userId = user.getUserId();
                    image.filename = FilenameUtils.getBaseName(files[i]);
                    image.url = uploadedResponse.url;
                    image.size = uploadedResponse.fileSize;
                    image.width = uploadedResponse.imageWidth;
                    image.height = uploadedResponse.imageHeight;
                    image.md5 = contentMd5;
                    image.status = 0;

                    String deviceInfo = new DeviceInfo(AlbumImageUploadActivity.this).getInfo().toString();

                    try {
                        // The server returns the new record's id and timestamp, which are copied
                        // onto the image only for logging.
                        CmdAlbumSubmitImage.Data r = CmdAlbumSubmitImage.postDirect(NetCmdHelper.getBasicParams(AlbumImageUploadActivity.this),
                            image, deviceInfo);
                        image.id = r.id;
                        image.timestamp = r.timestamp;

                        Log.i(TAG, String.format("image submitted, image id: %d", image.id));
                    } catch (NetCmdException e) {
                        e.printStackTrace();
                        showToast(NetworkManager.getErrorMessage(AlbumImageUploadActivity.this, e.getErrorCode()));
                        result.success = false;
                        result.message = "图片提交失败";
                        return result;
                    }

                    result.uploadedCount++;
                }

                // Reached after a successful submission or an existing-file skip, and removes the
                // temp copy made by compressImage.
                if (isCompressed) {
                    FileUtils.deleteFile(new File(filePath));
                }
            }

            // The final total-of-total step fills the bar to 100 percent.
            publishProgress(new UploadProgress(files.length, files.length));

            // Success is reported even if some files were skipped as missing or already existing.
            result.success = true;
            return result;
        }

        protected void updateProgress(UploadProgress... progress) {
            for (UploadProgress up : progress) {
                if (up.total > 0) {
                    // Integer percentage; for example, index 3 of total 10 gives 30, and the final
                    // step of 10 of 10 gives 100.
                    int percentage =  up.index * 100 / up.total;
                    pbProgress.setProgress(percentage);
                    // The label shows the zero-based index, so while the first of ten files
                    // uploads it reads 0 of 10.
                    finder.setText(R.id.tv_progress, getString(R.string.album_hint_uploading_title, up.index, up.total));

                    // Only per-file steps carry a path, so the thumbnail is loaded from the local
                    // file for those steps alone.
                    if (!TextUtils.isEmpty(up.filePath)) {
                        ImageView iv = (ImageView) finder.find(R.id.iv_uploading);
                        BGImageLoader.DisplayOptions imageOptions = new BGImageLoader.DisplayOptions();
                        BGImageLoader.displayImage("file://" + up.filePath, iv, imageOptions);
                    }
                }
            }
        }

        protected void showResult(UploadResult result) {
            // Clearing the flag makes back and cancel close the screen directly from now on.
            mImageUploading = false;

            // Cancel is hidden and done is revealed for both outcomes, so the user leaves through
            // done.
            finder.setVisibility(R.id.btn_cancel, View.INVISIBLE);
            finder.setVisibility(R.id.btn_done, View.VISIBLE);
            finder.setVisibility(R.id.tv_result, View.VISIBLE);
            if (result.success) {
                finder.setVisibility(R.id.iv_result_ok, View.VISIBLE);
                finder.setText(R.id.tv_result, getString(R.string.album_hint_image_upload_successful, result.uploadedCount ));

                // The warning about files already on the server appears only on success, with
                // their count.
                if (result.existCount > 0) {
                    finder.setVisibility(R.id.iv_warning, View.VISIBLE);
                    finder.setVisibility(R.id.tv_warning, View.VISIBLE);
                    finder.setText(R.id.tv_warning, getString(R.string.album_hint_ignore_exist_image, result.existCount));
                }
            } else {
                finder.setVisibility(R.id.iv_result_failed, View.VISIBLE);
                finder.setText(R.id.tv_result, result.message);
            }
        }

        private String createTempPath() throws IOException {
            // createTempFile makes an empty uniquely named BG_*.jpg in the cache directory, and
            // compressImage then writes the shrunken image into it.
            File tempFile = File.createTempFile("BG_", ".jpg", getCacheDir());
            return tempFile.getAbsolutePath();
        }

        /**
         * Returns the path of a smaller copy of the source image, or throws IOException, which
         * uploadFiles turns into a compress-failed result.
         */
        private String compressImage(String sourceImagePath, long length) throws IOException {
            int[] dim = ImageUtils.getImageSize(sourceImagePath);
            int width = dim[0];
            int height = dim[1];

            // 按整数倍数缩小边长
            float scale = (float) Math.sqrt(length / MAX_FILE_SIZE);

            // The source rotation is read and passed to the compressor along with the new size.
            int degree = ImageUtils.getRotationDegree(sourceImagePath);

            String targetImagePath = createTempPath();
            Log.i(TAG, String.format("create temp file: %s", targetImagePath));

            // length / MAX_FILE_SIZE is long division, so the ratio is truncated before the square
            // root; for example, 2,000,000 / 524,288 = 3, giving a scale of about 1.732, so
            // 4000x3000 becomes 2309x1732.
            ImageUtils.compress(sourceImagePath, targetImagePath, (int)(width / scale), (int)(height / scale), degree, MAX_FILE_SIZE / 1024 );

            return targetImagePath;
        }

        /**
         * Joins POST, the bucket path, the optional policy, the date and the optional MD5 with
         * ampersands, then HMACs the string with the secret key and Base64-encodes the bytes; it
         * returns null if the HMAC is null or throws.
         */
        private String makeSignature(String policy, String contentMd5, String date, String secretKey, String bucketName) {
            String signature = null;

            StringBuilder sb = new StringBuilder();
            sb.append("POST");
            sb.append("&");
            sb.append("/" + bucketName);

            if (policy != null) {
                sb.append("&");
                sb.append(policy);
            }

            sb.append("&");
            sb.append(date);

            if (contentMd5 != null) {
                sb.append("&");
                sb.append(contentMd5);
            }

            // Trimming drops leading and trailing whitespace, such as an empty date at the end,
            // before the string is signed.
            String str = sb.toString().trim();

            byte[] bytes;

            try {
                bytes = UpYunUtils.calculateRFC2104HMACRaw(secretKey, str);
                if (bytes == null) {
                    return null;
                } else {
                    signature = Base64Coder.encodeLines(bytes);
                }
            } catch (SignatureException | NoSuchAlgorithmException | InvalidKeyException e) {
            }

            return signature;
        }

    }

    /**
     * fastjson mapping for an upload policy; the JSONField names bind the snake_case keys save_key
     * and content_md5 to these camelCase fields.
     */
    public static class Policy {
        public String bucket;
        public String date;
        public String expiration;
        @JSONField(name = "save_key")
        public String saveKey;
        @JSONField(name = "content_md5")
        public String contentMd5;
    }

}
