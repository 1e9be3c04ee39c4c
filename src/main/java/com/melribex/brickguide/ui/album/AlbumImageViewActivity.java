/*
 * Shows album images full screen in a swipeable pager, with overlay controls to like, download,
 * share or comment on the current image, or open its album. onCreate chooses the image list from
 * the intent in VIEW_ALBUM mode, or from the shared AlbumImageStore singleton in VIEW_LATEST mode,
 * and passes it to the inner ImagePagerAdapter. In VIEW_LATEST mode, when the adapter builds the
 * last page, it advances the store's page and calls refreshNetwork, which posts a query and pushes
 * the returned list back into the store and the adapter. Most actions find their image by indexing
 * mItems with mPager.getCurrentItem(). Like counts are cached in DynamicDataDB, and whether this
 * device has liked an image is kept in CommonDataDB.
 */
package com.melribex.brickguide.ui.album;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.melribex.brickguide.R;
import com.melribex.brickguide.app.RequestCodes;
import com.melribex.brickguide.db.CommonDataDB;
import com.melribex.brickguide.db.DynamicDataDB;
import com.melribex.brickguide.util.DeviceInfo;
import com.melribex.brickguide.entity.Album;
import com.melribex.brickguide.entity.AlbumImage;
import com.melribex.brickguide.entity.CommonData;
import com.melribex.brickguide.entity.DynamicData;
import com.melribex.brickguide.entity.LString;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.network.NetCmdHelper;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.ResponsePageList;
import com.melribex.brickguide.network.command.CmdAlbumQuery;
import com.melribex.brickguide.network.command.CmdAlbumQueryLatestImage;
import com.melribex.brickguide.network.command.CmdCommentLike;
import com.melribex.brickguide.share.ShareHelper;
import com.melribex.brickguide.storage.InternalData;
import com.melribex.brickguide.ui.base.BaseChildActivity;
import com.melribex.brickguide.ui.base.ViewPagerFixed;
import com.melribex.brickguide.ui.comment.CommentListActivity;
import com.melribex.brickguide.ui.share.ShareToDialog;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Callers pass FIELD_VIEW_MODE, which falls back to VIEW_ALBUM when absent, and FIELD_POSITION as
 * the first page to show. VIEW_ALBUM callers must also pass FIELD_ITEMS as a serializable
 * ArrayList of AlbumImage.
 */
public class AlbumImageViewActivity extends BaseChildActivity {
    private static final String TAG = "AlbumImageViewActivity";

    public static final String FIELD_VIEW_MODE = "view_mode";
    public static final String FIELD_ITEMS = "items";
    public static final String FIELD_POSITION = "position";
    public static final String FIELD_TIMESTAMP = "timestamp";

    /**
     * In VIEW_LATEST mode images come from AlbumImageStore and more pages are fetched on demand.
     * In VIEW_ALBUM mode the list is fixed and the view-album button only closes this screen.
     */
    public static final int VIEW_LATEST = 1;
    public static final int VIEW_ALBUM = 2;

    /**
     * Length in milliseconds of the scale animation that showButtons and hideButtons run on every
     * overlay control.
     */
    public static final int DURATION_BTN_ANI = 150;

    /**
     * Replaced in onCreate by the intent extra before anything reads it.
     */
    private int mViewMode = VIEW_LATEST;
    /**
     * The list that the action methods index by pager position. In VIEW_LATEST mode it is the
     * store's list as read in onCreate.
     */
    private ArrayList<AlbumImage> mItems;

    ImagePagerAdapter mAdapter;
    ViewPagerFixed mPager;

    /**
     * Receives the system UI visibility flags that hide or show the status bar along with the
     * overlay.
     */
    View layoutContent;
    View layoutlike;
    ImageButton btnDownload;
    ImageButton btnShare;
    ImageButton btnComment;
    ImageButton btnViewAlbum;

    /**
     * Tint is transparent while the overlay is hidden and half-transparent while it is shown.
     */
    protected SystemBarTintManager mTintManager;

    /**
     * Set before a page request is posted and cleared in both callbacks. createItemView checks it
     * so a second request is not posted while one is still in flight.
     */
    private boolean mLoadingMore = false;

    /**
     * The caller must advance the store's page first, as createItemView does with nextPage. On
     * failure, previousPage rolls the page back, so the next attempt asks for the same page again.
     */
    private void refreshNetwork() {
        mLoadingMore = true;

        // lastId and page are read from the store at the moment of posting, so they must already
        // be updated.
        CmdAlbumQueryLatestImage.post(NetCmdHelper.getBasicParams(this), AlbumImageStore.getInstance().getLastId(),
                AlbumImageStore.getInstance().getPage(), new CmdAlbumQueryLatestImage.OnPostDoneListener() {
                    @Override
                    public void onDone(ResponsePageList<AlbumImage> response) {
                        // Cleared on the callback's own thread, before the UI update is queued.
                        mLoadingMore = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null response or null data leaves the store, the adapter and
                                // hasMore unchanged.
                                if (null != response && null != response.data) {
                                    if (response.data.list != null) {
                                        // The adapter is handed the store's list read back through
                                        // getImages, so both show the same data.
                                        AlbumImageStore.getInstance().setImages(response.data.list);
                                        mAdapter.setItems(AlbumImageStore.getInstance().getImages());
                                    }

                                    // A lastId of 0 means no anchor has been set yet; the first
                                    // successful load sets it to one past the highest id received.
                                    // Example: ids 12, 40 and 33 give maxId 40, so lastId becomes
                                    // 41. If no id is above 0, lastId stays 0 and this runs again
                                    // on the next load.
                                    if (AlbumImageStore.getInstance().getLastId() == 0) {
                                        int maxId = 0;
                                        for (AlbumImage ai : AlbumImageStore.getInstance().getImages()) {
                                            maxId = ai.id > maxId ? ai.id : maxId;
                                        }
                                        if (maxId > 0) {
                                            AlbumImageStore.getInstance().setLastId(maxId + 1);
                                        }
                                    }

                                    // hasMore is what createItemView checks before asking for
                                    // another page.
                                    AlbumImageStore.getInstance().setHasMore(response.data.hasMore);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailed(int errCode) {
                        mLoadingMore = false;
                        // Undoes the nextPage call made before the request.
                        AlbumImageStore.getInstance().previousPage();
                        showToast(NetworkManager.getErrorMessage(AlbumImageViewActivity.this, errCode));
                    }
                });
    }

    /**
     * Every overlay control starts hidden, and tapping the photo toggles it. The pager is filled
     * last, once the mode and list are known.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_image_view);

        // The tint starts disabled with a transparent colour, to match the hidden overlay.
        mTintManager = new SystemBarTintManager(this);
        layoutContent = finder.find(R.id.layout_content);
        mTintManager.setStatusBarTintEnabled(false);
        mTintManager.setStatusBarTintResource(R.color.transparent);

        // On API 16 and up, the fullscreen flag hides the status bar at start, the same state that
        // hideButtons restores.
        if (Build.VERSION.SDK_INT >= 16) {
            layoutContent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        layoutlike = finder.find(R.id.layout_like);
        layoutlike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                likeImage();
            }
        });

        finder.onClick(R.id.btn_download, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadImage();
            }
        });

        finder.onClick(R.id.btn_view_album, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewAlbum();
            }
        });

        finder.onClick(R.id.btn_share, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareImage();
            }
        });

        finder.onClick(R.id.btn_comment, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commentImage();
            }
        });

        mPager = (ViewPagerFixed) finder.find(R.id.pager);
        mAdapter = new ImagePagerAdapter();
        // The visibility of layoutlike alone decides whether a tap shows or hides the whole
        // overlay.
        mAdapter.setTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(ImageView imageView, float x, float y) {
                if (AlbumImageViewActivity.this.layoutlike.getVisibility() == View.GONE) {
                    showButtons();
                } else {
                    hideButtons();
                }
            }
        });

        // refreshLike runs on every scroll callback, so the like count and heart follow the
        // current item during swipes. Each call makes a database query.
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                refreshLike();
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        btnDownload = (ImageButton) finder.find(R.id.btn_download);
        btnComment = (ImageButton) finder.find(R.id.btn_comment);
        btnShare = (ImageButton) finder.find(R.id.btn_share);
        btnViewAlbum = (ImageButton) finder.find(R.id.btn_view_album);

        // These start GONE, which is the state the tap handler tests on layoutlike.
        layoutlike.setVisibility(View.GONE);
        btnDownload.setVisibility(View.GONE);
        btnComment.setVisibility(View.GONE);
        btnShare.setVisibility(View.GONE);
        btnViewAlbum.setVisibility(View.GONE);

        mViewMode = getIntExtra(AlbumImageViewActivity.FIELD_VIEW_MODE, AlbumImageViewActivity.VIEW_ALBUM);
        if (mViewMode == AlbumImageViewActivity.VIEW_ALBUM) {
            // The cast is unchecked; the extra must hold an ArrayList of AlbumImage.
            mItems = (ArrayList<AlbumImage>) getSerializableExtra(AlbumImageViewActivity.FIELD_ITEMS);
        } else {
            // The store's list object is shared here. Later loads go through setImages and the
            // adapter's setItems.
            mItems = AlbumImageStore.getInstance().getImages();
        }

        int position = getIntExtra(FIELD_POSITION);
        Log.i(TAG, String.format("mItems count: %d", mItems.size()));
        mAdapter.setItems(mItems);
        mPager.setAdapter(mAdapter);
        // Called after setAdapter, because the pager has no pages to select before that.
        mPager.setCurrentItem(position);
    }

    /**
     * Passes item type 4, the same numeric value that isLiked and likeImage use as the
     * CommonDataDB data type, together with the image id.
     */
    private void commentImage() {
        int position = mPager.getCurrentItem();
        final AlbumImage image = mItems.get(position);

        Intent intent = new Intent(this, CommentListActivity.class);
        intent.putExtra("item_type", 4);
        intent.putExtra("item_id", image.id);
        startActivity(intent);
    }

    /**
     * The count comes from the DynamicDataDB row keyed by "show_image" and the image id, and shows
     * "0" when no row exists. The heart is filled when isLiked finds a local marker.
     */
    private void refreshLike() {
        int position = mPager.getCurrentItem();
        final AlbumImage image = mItems.get(position);

        DynamicData dd = DynamicDataDB.queryByItem(this, "show_image", image.id);
        if (null != dd) {
            finder.setText(R.id.tv_like, Integer.toString(dd.getLike()));
        } else {
            finder.setText(R.id.tv_like, "0");
        }

        finder.imageView(R.id.iv_like)
                .setImageResource(isLiked(image) ? R.drawable.ic_heart_filled : R.drawable.ic_heart);
    }

    /**
     * Sharing is offered only when the current language is ZH_CN; otherwise the button does
     * nothing. Any exception from the dialog is swallowed. The chosen platform comes back through
     * onDialogResult.
     */
    private void shareImage() {
        if (LString.getCurrLang().equals(LString.ZH_CN)) {
            try {
                ShareToDialog.show(this, RequestCodes.SHARE_TO, getString(R.string.album_hint_share_image_title));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A SHARE_TO result with RESULT_OK shares the current image's full URL and thumbnail. A
     * cancelled SHARE_TO result is ignored, and all other request codes go to the superclass.
     */
    @Override
    public void onDialogResult(int requestCode, int resultCode, Bundle data) {
        switch (requestCode) {
            case RequestCodes.SHARE_TO: {
                if (Activity.RESULT_OK == resultCode) {
                    int platform = ShareToDialog.getSelected(data);
                    int position = mPager.getCurrentItem();
                    AlbumImage image = mItems.get(position);
                    ShareHelper.share(this, platform, AlbumHelper.completeUrl(image.url),
                            AlbumHelper.thumbnail(image.url));
                }
            }
            // This break sits outside the case braces and ends the SHARE_TO case, so control does
            // not fall into default.
            break;
            default:
                super.onDialogResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * In VIEW_LATEST mode the album is fetched by the current image's albumId. AlbumViewActivity
     * is then started and this activity finishes, so going back does not return to the viewer. A
     * failed fetch only shows a toast.
     */
    private void viewAlbum() {
        if (mViewMode == VIEW_ALBUM) {
            finish();
        } else {
            int position = mPager.getCurrentItem();
            AlbumImage image = mItems.get(position);

            CmdAlbumQuery.post(NetCmdHelper.getBasicParams(this), image.albumId, new CmdAlbumQuery.OnPostDoneListener() {
                @Override
                public void onDone(final Album album) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(AlbumImageViewActivity.this, AlbumViewActivity.class);
                            intent.putExtra("album", album);
                            startActivityForResult(intent, RequestCodes.ALBUM_VIEW);
                            finish();
                        }
                    });
                }

                @Override
                public void onFailed(int errCode) {
                    showToast(NetworkManager.getErrorMessage(AlbumImageViewActivity.this, errCode));
                }
            });
        }
    }

    /**
     * Checks only WRITE_EXTERNAL_STORAGE, the permission that downloadImage requests.
     */
    private boolean hasPermission() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * On API 23 and up without the permission, it requests it and returns;
     * onRequestPermissionsResult calls this method again once access is granted. The target is
     * image.filename under InternalData.getImageDir(), and it is refused if it resolves outside
     * that directory.
     */
    private void downloadImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasPermission()) {
                Log.i(TAG, "downloadImage: requestPermissions");
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RequestCodes.ALBUM_SAVE_IMAGE);
                return;
            }
        }

        final int position = mPager.getCurrentItem();
        final AlbumImage image = mItems.get(position);
        // A child name of "" makes this File point at the image directory itself, which is the
        // base for the containment check.
        final File imageDir = new File(InternalData.getImageDir(), "");
        final File file = new File(InternalData.getImageDir(), image.filename);
        // In VIEW_LATEST mode the filename comes from the server response and could hold ".." or
        // separators. Example: "../x.jpg" resolves to the parent directory, fails the check and
        // only shows the error toast.
        if (!isInsideDir(imageDir, file)) {
            showToast(R.string.album_error_save_image);
            return;
        }
        String url = AlbumHelper.completeUrl(image.url);
        Log.i(TAG, String.format("save image: %s to %s", url, file.getAbsolutePath()));

        // Saving finishes through the listener. The success toast includes the absolute path the
        // file was written to.
        BGImageLoader.saveImage(this, url, file, new BGImageLoader.ImageSaveListener() {
            @Override
            public void onDone(boolean success) {
                if (success) {
                    showToast(R.string.album_hint_image_save_to_path, file.getAbsolutePath());
                } else {
                    showToast(R.string.album_error_save_image);
                }
            }
        });
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The appended
     * separator stops a sibling from matching. Example: with base /d/img the prefix is /d/img/, so
     * /d/img/a.jpg passes but /d/img2/a.jpg fails. The directory itself also fails, because its
     * path lacks the trailing separator. An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The download is retried only when every result is granted and the request code is
        // ALBUM_SAVE_IMAGE. downloadImage still checks the permission again itself.
        boolean everyGranted = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                everyGranted = false;
            }
        }

        if (everyGranted) {
            if (requestCode == RequestCodes.ALBUM_SAVE_IMAGE) {
                downloadImage();
            }
        }
    }

    private void hideButtons() {
        // Scales from full size to zero on both axes, pivoting on each view's centre, because 0.5
        // is relative to the view itself.
        ScaleAnimation anim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(DURATION_BTN_ANI);

        layoutlike.setVisibility(View.GONE);
        layoutlike.setAnimation(anim);
        btnDownload.setVisibility(View.GONE);
        btnDownload.setAnimation(anim);
        btnComment.setVisibility(View.GONE);
        btnComment.setAnimation(anim);
        btnShare.setVisibility(View.GONE);
        btnShare.setAnimation(anim);
        btnViewAlbum.setVisibility(View.GONE);
        btnViewAlbum.setAnimation(anim);

        // Going back to a transparent tint with the fullscreen flag hides the status bar again.
        mTintManager.setStatusBarTintResource(R.color.transparent);
        if (Build.VERSION.SDK_INT >= 16) {
            layoutContent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    private void showButtons() {
        // The reverse of hideButtons: it grows each control from zero to full size around its
        // centre.
        ScaleAnimation anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(DURATION_BTN_ANI);

        layoutlike.setVisibility(View.VISIBLE);
        layoutlike.setAnimation(anim);
        btnDownload.setVisibility(View.VISIBLE);
        btnDownload.setAnimation(anim);
        btnComment.setVisibility(View.VISIBLE);
        btnComment.setAnimation(anim);
        btnShare.setVisibility(View.VISIBLE);
        btnShare.setAnimation(anim);
        btnViewAlbum.setVisibility(View.VISIBLE);
        btnViewAlbum.setAnimation(anim);

        mTintManager.setStatusBarTintResource(R.color.half_trans_status_bar);
        if (Build.VERSION.SDK_INT >= 16) {
            // LAYOUT_FULLSCREEN keeps content laid out under the status bar while the bar shows
            // again with the half-transparent tint.
            layoutContent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Answered only from the local CommonDataDB row with data type 4 and this image id; the server
     * is never asked.
     */
    private boolean isLiked(AlbumImage image) {
        CommonData cd = CommonDataDB.queryByDataId(this, 4, image.id);
        return null != cd;
    }

    /**
     * A device can like an image once, checked locally. It posts a like value of 1 with the device
     * id and uuid. On success it stores the new count and marks the image liked. On error code -11
     * it only marks the image liked and leaves the count alone.
     */
    private void likeImage() {
        int position = mPager.getCurrentItem();
        final AlbumImage image = mItems.get(position);
        if (isLiked(image)) {
            return;
        }

        String uuid = DeviceInfo.getUuid();
        String imei = DeviceInfo.getDeviceId(this);

        CmdCommentLike.post(NetCmdHelper.getBasicParams(this), "show_image", image.id, 1, imei, uuid,
                new CmdCommentLike.OnPostDoneListener() {
                    @Override
                    public void onDone(CmdCommentLike.Data data) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finder.setText(R.id.tv_like, Integer.toString(data.like));
                                showToast(R.string.hint_like_ok);

                                // When no row exists, a new one is built with zero rate times, a
                                // rating of 5.0 and a timestamp of 0. Only the like count comes
                                // from the server.
                                DynamicData dd = DynamicDataDB.queryByItem(AlbumImageViewActivity.this, "show_image", image.id);
                                if (null == dd) {
                                    dd = new DynamicData();
                                    dd.setItemType("show_image");
                                    dd.setItemId(image.id);
                                    dd.setRateTimes(0);
                                    dd.setRating(5.0);
                                    dd.setTimestamp(0);
                                }
                                dd.setLike(data.like);

                                // update is called for both new and existing DynamicData records.
                                DynamicDataDB.update(AlbumImageViewActivity.this, dd);

                                // The second check avoids inserting a duplicate marker if one was
                                // written while the request was running.
                                if (!isLiked(image)) {
                                    CommonData cd = new CommonData();
                                    cd.setDataType(4);
                                    cd.setDataId(image.id);
                                    CommonDataDB.insert(AlbumImageViewActivity.this, cd);
                                }

                                // refreshLike reads the pager's current item again. If the user
                                // swiped during the request, the label then shows the new page's
                                // count, not this image's.
                                refreshLike();
                            }
                        });
                    }

                    @Override
                    public void onFailed(int errCode) {
                        // Only this error code marks the image liked locally; the cached count is
                        // not changed.
                        if (errCode == -11) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isLiked(image)) {
                                        CommonData cd = new CommonData();
                                        cd.setDataType(4);
                                        cd.setDataId(image.id);
                                        CommonDataDB.insert(AlbumImageViewActivity.this, cd);
                                    }
                                    refreshLike();
                                }
                            });
                        }
                        // Runs for every failure, including -11, after the local marker update has
                        // been queued.
                        showToast(NetworkManager.getErrorMessage(AlbumImageViewActivity.this, errCode));
                    }
                });
    }

    /**
     * Inflates each page on demand and uses the page view itself as the key object, so
     * isViewFromObject compares by identity and destroyItem removes that view. It reads the outer
     * mItems, mViewMode and mLoadingMore to decide when to load another page.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        private static final String logTag = "ImagePagerAdapter";
        private ArrayList<AlbumImage> items = new ArrayList<>();
        private OnPhotoTapListener tapListener;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createItemView(container, position);
        }

        public ImagePagerAdapter() {
        }

        /**
         * Swaps the list reference and notifies, so the pager asks getCount again.
         */
        public void setItems(ArrayList<AlbumImage> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list gives zero pages.
            return items != null ? items.size() : 0;
        }

        /**
         * Returns null without adding anything when the container has no context. Otherwise the
         * new view is added to the container before it is returned.
         */
        public View createItemView(ViewGroup container, final int position) {
            View view = null;

            final Context context = container.getContext();
            if (context == null) {
                Log.i(logTag, "container.getContext() return null");
            } else {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The view is inflated without a parent and then added with MATCH_PARENT size on
                // both axes.
                view = inflater.inflate(R.layout.item_large_image_view, null);
                container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                PhotoView imageView = (PhotoView) view.findViewById(R.id.iv_image);
                // Forwarding through this wrapper means a tapListener set after the page is built
                // still applies. While it is null, taps are ignored.
                imageView.setOnPhotoTapListener(new OnPhotoTapListener() {
                    @Override
                    public void onPhotoTap(ImageView imageView, float x, float y) {
                        if (tapListener != null) {
                            tapListener.onPhotoTap(imageView, x, y);
                        }
                    }
                });

                final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pb_loading);

                String url = AlbumHelper.completeUrl(items.get(position).url);
                Log.i(logTag, String.format("position: %d / %d, hasMore: %b, url: %s", position, mItems.size(),
                        AlbumImageStore.getInstance().hasMore(), url));
                // An empty URL skips loading, so the progress bar is left as the layout defines
                // it.
                if (!TextUtils.isEmpty(url)) {
                    progressBar.setVisibility(View.VISIBLE);

                    BGImageLoader.DisplayOptions options = new BGImageLoader.DisplayOptions();
                    options.onSuccessListener = new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    };
                    // The same runnable is used on failure, so the spinner disappears whether or
                    // not the image loads.
                    options.onFailedListener = options.onSuccessListener;

                    BGImageLoader.displayImage(url, imageView, options);
                }

                // Load the next page once the last latest image is shown
                if (position == mItems.size() - 1 && mViewMode == VIEW_LATEST
                        && AlbumImageStore.getInstance().hasMore()
                        && !mLoadingMore) {
                    // nextPage runs before refreshNetwork, which reads lastId and page from the
                    // store when posting. ViewPager builds the neighbouring page ahead, so this
                    // usually fires when the user reaches the page before the last.
                    AlbumImageStore.getInstance().nextPage();
                    refreshNetwork();
                }
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that createItemView added; a null key from a page that was never
            // built is skipped.
            if (object != null) {
                container.removeView((View) object);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches because instantiateItem returns the page view itself as the key.
            return view == object;
        }

        /**
         * Kept by the adapter and read on each tap, so it can be set before or after pages exist.
         */
        public void setTapListener(OnPhotoTapListener tapListener) {
            this.tapListener = tapListener;
        }
    }
}
