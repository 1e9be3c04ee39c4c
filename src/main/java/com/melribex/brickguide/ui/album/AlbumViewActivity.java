/*
 * Shows one album: a header image, title, description, like and subscriber counts, and a staggered
 * grid of the album's images fetched from the server. onCreate reads the Album passed in the
 * intent, wires the buttons, then starts refreshInfo, refreshData and refreshUser. The network
 * callbacks post their UI work through runOnUiThread and usually end by calling refreshInfo, which
 * redraws the header and counters from mAlbum, mSubscribed and the local DynamicDataDB,
 * CommonDataDB and FavoriteManager records. The album owner also gets upload, image delete, modify
 * and delete actions, and the image list mItems is shared by the grid adapter and the image viewer
 * intent.
 */
package com.melribex.brickguide.ui.album;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemLongClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.android.material.appbar.AppBarLayout;
import com.melribex.brickguide.R;
import com.melribex.brickguide.app.RequestCodes;
import com.melribex.brickguide.db.AlbumDB;
import com.melribex.brickguide.db.CommonDataDB;
import com.melribex.brickguide.db.DynamicDataDB;
import com.melribex.brickguide.entity.Album;
import com.melribex.brickguide.entity.AlbumImage;
import com.melribex.brickguide.entity.CommonData;
import com.melribex.brickguide.entity.DynamicData;
import com.melribex.brickguide.entity.LGUser;
import com.melribex.brickguide.entity.LString;
import com.melribex.brickguide.entity.SimpleUser;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.manager.FavoriteManager;
import com.melribex.brickguide.network.NetCmdHelper;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.ResponsePageList;
import com.melribex.brickguide.network.command.CmdAlbumDelete;
import com.melribex.brickguide.network.command.CmdAlbumDeleteImage;
import com.melribex.brickguide.network.command.CmdAlbumQueryImage;
import com.melribex.brickguide.network.command.CmdCommentLike;
import com.melribex.brickguide.network.command.CmdFavSubscribe;
import com.melribex.brickguide.network.command.CmdFavSubscribeCount;
import com.melribex.brickguide.network.command.CmdUserQuery;
import com.melribex.brickguide.share.ShareHelper;
import com.melribex.brickguide.ui.base.BaseChildActivity;
import com.melribex.brickguide.ui.base.FixAspectImageView;
import com.melribex.brickguide.ui.comment.CommentListActivity;
import com.melribex.brickguide.ui.share.ShareToDialog;
import com.melribex.brickguide.ui.user.UserInfoActivity;
import com.melribex.brickguide.util.DeviceInfo;
import com.melribex.brickguide.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class AlbumViewActivity extends BaseChildActivity {
    /**
     * Intent extra key for the Serializable Album; onCreate finishes the activity when this extra
     * is absent.
     */
    public static final String FIELD_ALBUM = "album";

    /**
     * Binds each AlbumImage to item_album_image: a thumbnail sized from the image's stored width
     * and height, plus a status overlay shown only when the image belongs to the logged-in user.
     */
    public class ImageAdapter extends BaseQuickAdapter<AlbumImage, BaseViewHolder> {
        /**
         * Read once when the adapter is built, so every later bind compares against the user who
         * was logged in at that moment.
         */
        private int mUserId;

        public ImageAdapter(List<AlbumImage> data) {
            super(R.layout.item_album_image, data);
            mUserId = LGUser.loadUserInfo(AlbumViewActivity.this).getUserId();
        }

        @Override
        protected void convert(BaseViewHolder helper, AlbumImage item) {
            FixAspectImageView imgSmall = (FixAspectImageView) helper.getView(R.id.iv_small);
            // With no URL the cell shows the default album drawable and gets a fixed 40 by 30
            // initial size instead of the image's dimensions.
            if (TextUtils.isEmpty(item.url)) {
                imgSmall.setInitSize(40, 30);
                imgSmall.setImageResource(R.drawable.default_album);
            } else {
                // The stored width and height are handed to the view before the load starts; the
                // thumbnail URL is built by first completing item.url and then asking AlbumHelper
                // for its thumbnail form.
                imgSmall.setInitSize(item.width, item.height);
                String smallImageUrl = AlbumHelper.thumbnail(AlbumHelper.completeUrl(item.url));
                BGImageLoader.DisplayOptions options = new BGImageLoader.DisplayOptions();
                options.imageResOnLoading = R.drawable.default_small_image_loading;
                BGImageLoader.displayImage(smallImageUrl, imgSmall, options);
            }
            // The status overlay is only shown to the owner of the image
            if (mUserId == item.userId) {
                helper.setVisible(R.id.layout_status, true);
                ImageView imgStatus = (ImageView) helper.getView(R.id.iv_status);
                TextView tvStatus = (TextView) helper.getView(R.id.tv_status);
                // Status 0 shows the submitted hint with a clock icon, 1 hides both icon and text,
                // and 2 shows the rejected hint with a failure icon; any other value leaves both
                // views as the recycled holder last set them.
                switch (item.status) {
                    case 0:
                        imgStatus.setVisibility(View.VISIBLE);
                        tvStatus.setVisibility(View.VISIBLE);
                        tvStatus.setText(R.string.album_hint_image_submitted);
                        imgStatus.setImageResource(R.drawable.ic_clock);
                        tvStatus.setClickable(true);
                        tvStatus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.i(TAG, "onClick: submitted");
                                showToast("clicked");
                            }
                        });
                        break;
                    case 1:
                        imgStatus.setVisibility(View.INVISIBLE);
                        tvStatus.setVisibility(View.INVISIBLE);
                        break;
                    case 2:
                        imgStatus.setVisibility(View.VISIBLE);
                        tvStatus.setVisibility(View.VISIBLE);
                        tvStatus.setText(R.string.album_hint_image_rejected);
                        imgStatus.setImageResource(R.drawable.ic_failed_circle);
                        tvStatus.setClickable(true);
                        tvStatus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.i(TAG, "onClick: rejected");
                                showToast("clicked");
                            }
                        });
                        break;
                }

            } else {
                // Holders are recycled, so both branches set the overlay's visibility explicitly
                // rather than relying on the layout default.
                helper.setVisible(R.id.layout_status, false);
            }
        }
    }

    /**
     * Gives every item the same inset on all four sides; with the 2 passed from onCreate, two
     * neighbouring cells end up 4 pixels apart and cells at the grid edge keep 2.
     */
    public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {
        private int offset;

        public ItemOffsetDecoration(int offset) {
            this.offset = offset;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The base call clears the rect, and the four assignments below then overwrite every
            // side.
            super.getItemOffsets(outRect, view, parent, state);

            outRect.left = offset;
            outRect.right = offset;
            outRect.bottom = offset;
            outRect.top = offset;
        }
    }

    private ImageView imgHeader;
    private RecyclerView mRecyclerView;
    private ImageAdapter mAdapter;
    /**
     * Set to EXPANDED in the constructor.
     */
    private AlbumViewActivity.LayoutState mLayoutState;
    /**
     * Filled in place by refreshData and handed to both the adapter and the image viewer intent;
     * keeping the same list object is what lets notifyDataSetChanged show the new rows.
     */
    private ArrayList<AlbumImage> mItems;
    private AppBarLayout mAppBarLayout;
    /**
     * Assigned in onCreate from the intent extra and replaced from AlbumDB after an edit; nearly
     * every other method dereferences it, so they rely on onCreate having found a non-null album.
     */
    private Album mAlbum;

    private static final String TAG = "AlbumViewActivity";
    /**
     * Subscriber count shown in tv_subscribe; set from the server in refreshData and moved by one
     * locally after each subscribe or unsubscribe.
     */
    private int mSubscribed = 0;

    /**
     * Runs before onCreate, so the adapter built there wraps this same list.
     */
    public AlbumViewActivity() {
        this.mLayoutState = AlbumViewActivity.LayoutState.EXPANDED;
        this.mItems = new ArrayList<>();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (null != toolbar) {
            setSupportActionBar(toolbar);
        }
        setupActionBar();
        // Screen width in dp; for example 411 divided by 160 is 2.57, which the int cast truncates
        // to 2 columns.
        float px = UiUtils.getDpWidth(this);
        // One column per 160 units of screen width
        int columnCnt = (int) (px / 160);

        mRecyclerView = (RecyclerView) finder.find(R.id.rv_images);
        mAdapter = new AlbumViewActivity.ImageAdapter(mItems);
        mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(columnCnt, OrientationHelper.VERTICAL));
        // The offset is 2 pixels on each side of every cell.
        mRecyclerView.addItemDecoration(new AlbumViewActivity.ItemOffsetDecoration(2));
        mRecyclerView.setAdapter(mAdapter);
        // Tapping opens the full viewer on the whole list at the tapped position with view_mode 2;
        // its result comes back under ALBUM_IMAGE_VIEW, which onActivityResult passes straight to
        // the base class.
        mAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                AlbumImage item = (AlbumImage) adapter.getItem(position);
                Intent intent = new Intent(AlbumViewActivity.this, AlbumImageViewActivity.class);
                intent.putExtra("view_mode", 2);
                intent.putExtra("items", mItems);
                intent.putExtra("position", position);
                startActivityForResult(intent, RequestCodes.ALBUM_IMAGE_VIEW);
            }
        });
        // Only the owner of an image gets a one-entry menu whose entry deletes it; returning true
        // consumes the long press for every image, owned or not.
        mAdapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final BaseQuickAdapter<?, ?> adapter, View view, int position) {
                final AlbumImage image = (AlbumImage) adapter.getItem(position);
                final LGUser loginUser = LGUser.loadUserInfo(AlbumViewActivity.this);
                if ((image.userId == loginUser.getUserId())) {
                    CharSequence[] items = new CharSequence[1];
                    items[0] = getString(R.string.menu_delete);
                    AlertDialog.Builder builder = new AlertDialog.Builder(AlbumViewActivity.this);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Log.i(TAG, String.format("item %d clicked", i));
                            switch (i) {
                                // Index 0 is the only entry, the delete item.
                                case 0:
                                    // Rejected images are removed without confirmation
                                    if (image.status != 2) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(AlbumViewActivity.this);
                                        builder.setTitle(R.string.hint_title_confirm);
                                        builder.setMessage(R.string.album_hint_confirm_delete_image);
                                        builder.setPositiveButton(android.R.string.ok,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        removeImage(image);
                                                    }
                                                }
                                        );
                                        // Cancel only dismisses the dialog.
                                        builder.setNegativeButton(android.R.string.cancel,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                }
                                        );
                                        AlertDialog alertDialog = builder.create();
                                        alertDialog.show();
                                    } else {
                                        removeImage(image);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    builder.show();
                }
                return true;
            }
        });

        mAppBarLayout = (AppBarLayout) finder.find(R.id.app_bar);
        // The listener reads mAlbum at tap time, so it can be registered before mAlbum is assigned
        // below.
        finder.onClick(R.id.btn_upload, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AlbumViewActivity.this, AlbumImageUploadActivity.class);
                intent.putExtra("album_id", mAlbum.id);
                startActivityForResult(intent, RequestCodes.ALBUM_UPLOAD);
            }
        });
        mAlbum = (Album) getSerializableExtra(FIELD_ALBUM);
        // Nothing below may run without an album, since the owner check, the click handlers and
        // the three refresh calls all dereference it.
        if (null == mAlbum) {
            finish();
            return;
        }
        int currUserId = LGUser.loadUserInfo(AlbumViewActivity.this).getUserId();
        // Upload is shown only to the album owner; INVISIBLE keeps the button's layout space for
        // everyone else.
        if (currUserId == mAlbum.userId) {
            finder.setVisibility(R.id.btn_upload, View.VISIBLE);
        } else {
            finder.setVisibility(R.id.btn_upload, View.INVISIBLE);
        }
        finder.onClick(R.id.layout_like, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                likeAlbum();
            }
        });
        finder.onClick(R.id.layout_subscribe, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subscribeAlbum();
            }
        });
        finder.onClick(R.id.iv_avatar, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AlbumViewActivity.this, UserInfoActivity.class);
                intent.putExtra("user_id", mAlbum.userId);
                startActivity(intent);
            }
        });
        finder.onClick(R.id.btn_share, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareAlbum();
            }
        });
        finder.onClick(R.id.btn_comment, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AlbumViewActivity.this, CommentListActivity.class);
                // Opens the comment list for this album under item_type 3.
                intent.putExtra("item_type", 3);
                intent.putExtra("item_id", mAlbum.id);
                startActivity(intent);
            }
        });

        // The three requests run independently: refreshInfo draws from local data right away, and
        // each network callback redraws its own part when it arrives, in whatever order they
        // finish.
        refreshInfo();
        refreshData();
        refreshUser();
    }

    /**
     * Asks the server to delete one image and, on success, reloads the whole list from the server
     * rather than removing the row locally.
     */
    private void removeImage(AlbumImage image) {
        CmdAlbumDeleteImage.post(NetCmdHelper.getBasicParams(this), image.id,
                new CmdAlbumDeleteImage.OnPostDoneListener() {
                    @Override
                    public void onDone() {
                        showToast(R.string.album_hint_image_delete_ok);
                        refreshData();
                    }

                    @Override
                    public void onFailed(int ret) {
                        showToast(NetworkManager.getErrorMessage(AlbumViewActivity.this, ret));
                    }
                });
    }

    /**
     * Fetches the album owner's profile only to load the avatar; when avatarLink is empty the
     * avatar view keeps whatever it already shows.
     */
    private void refreshUser() {
        CmdUserQuery.post(NetCmdHelper.getBasicParams(this), mAlbum.userId, new CmdUserQuery.OnPostDoneListener() {
            @Override
            public void onDone(final SimpleUser user) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(user.avatarLink)) {
                            ImageView imgAvatar = (ImageView) finder.find(R.id.iv_avatar);
                            BGImageLoader.DisplayOptions options = new BGImageLoader.DisplayOptions();
                            options.imageResOnFail = R.drawable.avatar_default;
                            options.imageResOnLoading = R.drawable.avatar_default;
                            BGImageLoader.displayImage(user.avatarLink, imgAvatar, options);
                        }
                    }
                });
            }

            @Override
            public void onFailed(int ret) {
                showToast(NetworkManager.getErrorMessage(AlbumViewActivity.this, ret));
            }
        });
    }

    /**
     * Subscription state comes from FavoriteManager's local records under type 3 and the album id,
     * not from the server.
     */
    private boolean isSubscribed() {
        return FavoriteManager.isFavored(this, 3, mAlbum.id);
    }

    /**
     * A CommonData row with type 3 for this album marks it as liked; likeAlbum is where that row
     * gets written.
     */
    private boolean isLiked() {
        CommonData data = CommonDataDB.queryByDataId(this, 3, mAlbum.id);
        return data != null ? true : false;
    }

    /**
     * Toggles the subscription: when already favored it removes the local favorite and decrements
     * the counter, otherwise it posts a subscribe request and records the favorite with the id the
     * server returns.
     */
    private void subscribeAlbum() {
        if (isSubscribed()) {
            FavoriteManager.removeFavorite(this, 3,
                    mAlbum.id, new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showToast(R.string.album_hint_unsubscribe_ok);
                                    // Clamped at zero, so a shown count of 0 with a local favorite
                                    // stays 0 after unsubscribing instead of becoming -1.
                                    mSubscribed--;
                                    if (mSubscribed < 0) {
                                        mSubscribed = 0;
                                    }
                                    refreshInfo();
                                }
                            });
                        }
                    });

        } else {
            CmdFavSubscribe.post(NetCmdHelper.getBasicParams(this),
                    3, mAlbum.id,
                    new CmdFavSubscribe.OnPostDoneListener() {
                        @Override
                        public void onDone(final long subscribeId) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showToast(R.string.album_hint_subscribe_ok);
                                    // The local favorite stores the album's updateTimestamp
                                    // together with the server's subscribeId.
                                    FavoriteManager.addFavorite(AlbumViewActivity.this, 3,
                                            mAlbum.id, mAlbum.updateTimestamp, subscribeId);
                                    mSubscribed++;
                                    refreshInfo();
                                }
                            });
                        }

                        @Override
                        public void onFailed(final int ret) {
                            // For -41 the favorite is still recorded locally, with updateTimestamp
                            // also placed in the id slot, and the counter is left unchanged; every
                            // other code shows the error message instead.
                            if (ret == -41) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        FavoriteManager.addFavorite(AlbumViewActivity.this, 3,
                                                mAlbum.id, mAlbum.updateTimestamp, mAlbum.updateTimestamp);
                                        refreshInfo();
                                    }
                                });
                            } else {
                                showToast(NetworkManager.getErrorMessage(AlbumViewActivity.this, ret));
                            }
                        }
                    });
        }

    }

    /**
     * Sharing is offered only while an album is loaded and the current language is ZH_CN;
     * exceptions from showing the dialog are caught and dropped, so the tap then does nothing
     * visible.
     */
    private void shareAlbum() {
        if ((mAlbum != null) && LString.getCurrLang().equals(LString.ZH_CN)) {
            try {
                ShareToDialog.show(
                        this,
                        RequestCodes.SHARE_TO,
                        getString(R.string.album_hint_share_album_title)
                );
            } catch (Exception exc) {

            }
        }
    }

    @Override
    public void onDialogResult(int request, int ret, Bundle data) {
        switch (request) {
            case RequestCodes.SHARE_TO:
                if (Activity.RESULT_OK == ret) {
                    ShareHelper.shareTo(this,
                            ShareToDialog.getSelected(data),
                            getString(R.string.album_hint_share_album_title),
                            getString(R.string.album_hint_share_album_description),
                            getString(R.string.share_apk_link),
                            AlbumHelper.thumbnail(mAlbum.url));
                }
                break;
            default:
                super.onDialogResult(request, ret, data);
                break;
        }
    }

    /**
     * Posts one like for the album, tagged with this device's id and name.
     */
    private void likeAlbum() {
        String deviceName = DeviceInfo.getDeviceName();
        String deviceId = DeviceInfo.getDeviceId(this);
        CmdCommentLike.post(NetCmdHelper.getBasicParams(this),
                "show_album",
                mAlbum.id,
                1, deviceId, deviceName,
                new CmdCommentLike.OnPostDoneListener() {
                    @Override
                    public void onDone(final CmdCommentLike.Data rateData) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The count returned by the server is shown at once, before the
                                // local records are updated.
                                finder.setText(R.id.tv_like, Integer.toString(rateData.like));
                                showToast(R.string.hint_like_ok);
                                DynamicData dyData = DynamicDataDB.queryByItem(AlbumViewActivity.this,
                                        "show_album",
                                        mAlbum.id);
                                // The first like stored for this album creates a DynamicData with
                                // zero rate times, a 5.0 rating and a zero timestamp; only the
                                // like count is then copied from the server.
                                if (dyData == null) {
                                    dyData = new DynamicData();
                                    dyData.setItemType("show_album");
                                    dyData.setItemId(mAlbum.id);
                                    dyData.setRateTimes(0);
                                    dyData.setRating(5.0);
                                    dyData.setTimestamp(0);
                                }
                                dyData.setLike(rateData.like);
                                DynamicDataDB.update(AlbumViewActivity.this, dyData);
                                // This liked marker is what isLiked reads; refreshInfo below then
                                // switches to the filled heart and reads the count back from
                                // DynamicDataDB.
                                CommonData data = new CommonData();
                                data.setDataType(3);
                                data.setDataId(mAlbum.id);
                                CommonDataDB.insert(AlbumViewActivity.this, data);
                                refreshInfo();
                            }
                        });
                    }

                    @Override
                    public void onFailed(final int ret) {
                        // For -11 the liked marker is written with update rather than insert and
                        // the view is refreshed; the error toast below is shown for every failure
                        // code, -11 included.
                        if (ret == -11) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CommonData data = new CommonData();
                                    data.setDataType(3);
                                    data.setDataId(mAlbum.id);
                                    CommonDataDB.update(AlbumViewActivity.this, data);
                                    refreshInfo();
                                }
                            });
                        }
                        showToast(NetworkManager.getErrorMessage(AlbumViewActivity.this, ret));
                    }
                });
    }

    /**
     * Does nothing while mAlbum.url is empty, so the header keeps its layout default until
     * refreshData supplies a first image as cover.
     */
    private void updateHeaderImage() {
        if (!TextUtils.isEmpty(mAlbum.url)) {
            String headerUrl = AlbumHelper.thumbnail(mAlbum.url);
            ImageView imgHeader = (ImageView) finder.find(R.id.iv_header);
            BGImageLoader.DisplayOptions options = new BGImageLoader.DisplayOptions();
            options.imageResOnLoading = R.drawable.default_album;
            // Picasso crops only to a known size, so the view itself scales the header to fill.
            imgHeader.setScaleType(ImageView.ScaleType.CENTER_CROP);
            BGImageLoader.displayImage(headerUrl, imgHeader, options);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Case order matters here: ALBUM_EDIT reloads the album and then falls into default, so it
        // also reaches super, while ALBUM_UPLOAD stops after reloading the images and never calls
        // super.
        switch (requestCode) {
            case RequestCodes.ALBUM_EDIT:
                if (resultCode == Activity.RESULT_OK) {
                    // Replaces the in-memory album with the copy in AlbumDB, so the title,
                    // description and cover drawn by refreshInfo reflect the edit.
                    mAlbum = AlbumDB.queryById(this, mAlbum.id);
                    refreshInfo();
                }
                // falls through to the default handling
            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
            case RequestCodes.ALBUM_UPLOAD:
                if (resultCode == Activity.RESULT_OK) {
                    refreshData();
                }
                break;
        }
    }

    /**
     * Redraws everything that needs no network: title, description, header, the like count from
     * DynamicDataDB (0 when no row exists), the subscribe and like icons from local records, and
     * mSubscribed; each call also restarts the header image load.
     */
    private void refreshInfo() {
        setTitle(mAlbum.title);
        finder.setText(R.id.tv_description, mAlbum.description);
        updateHeaderImage();
        DynamicData dyData = DynamicDataDB.queryByItem(this,
                "show_album",
                mAlbum.id);
        if (dyData != null) {
            finder.setText(R.id.tv_like, Integer.toString(dyData.getLike()));
        } else {
            finder.setText(R.id.tv_like, "0");
        }
        boolean isSubscribed = isSubscribed();
        finder.imageView(R.id.iv_subscribe).setImageResource(isSubscribed ? R.drawable.ic_eye_cancel : R.drawable.ic_eye);
        boolean isLiked = isLiked();
        finder.imageView(R.id.iv_like).setImageResource(isLiked ? R.drawable.ic_heart_filled : R.drawable.ic_heart);

        finder.setText(R.id.tv_subscribe, Integer.toString(mSubscribed));
    }

    /**
     * Sends two independent requests, one for the album's image page and one for the subscriber
     * count; either may finish first.
     */
    private void refreshData() {
        CmdAlbumQueryImage.post(NetCmdHelper.getBasicParams(this), mAlbum.id,
                new CmdAlbumQueryImage.OnPostDoneListener() {
                    @Override
                    public void onDone(final ResponsePageList<AlbumImage> page) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null list leaves the current items and grid unchanged.
                                if (null != page.data.list) {
                                    mItems.clear();
                                    mItems.addAll(page.data.list);
                                    mAdapter.notifyDataSetChanged();
                                    // Use the first image as header when the album has no cover
                                    if (TextUtils.isEmpty(mAlbum.url) && (mItems.size() > 0)) {
                                        AlbumImage image = mItems.get(0);
                                        // Only the in-memory album gets this URL; it then also
                                        // serves as the share thumbnail.
                                        mAlbum.url = image.url;
                                        updateHeaderImage();
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailed(int ret) {
                        showToast(NetworkManager.getErrorMessage(AlbumViewActivity.this, ret));
                    }
                });

        CmdFavSubscribeCount.post(NetCmdHelper.getBasicParams(this),
                3, mAlbum.id, new CmdFavSubscribeCount.OnPostDoneListener() {
                    @Override
                    public void onDone(final int count) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The server count replaces any local increments or decrements
                                // made since the last fetch.
                                mSubscribed = count;
                                refreshInfo();

                            }
                        });
                    }

                    // Failures of the count request are ignored, so the last shown count stays.
                    @Override
                    public void onFailed(int ret) {

                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_album_view, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem modifyItem = menu.findItem(R.id.menu_album_modify);
        MenuItem deleteItem = menu.findItem(R.id.menu_album_delete);
        int currUserId = LGUser.loadUserInfo(AlbumViewActivity.this).getUserId();
        if (currUserId == mAlbum.userId) {
            modifyItem.setVisible(true);
            deleteItem.setVisible(true);
        } else {
            modifyItem.setVisible(false);
            deleteItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_album_modify:
                Intent intent = new Intent(this, AlbumEditActivity.class);
                // The edit screen returns through request 501, which reloads the album from
                // AlbumDB.
                intent.putExtra("ALBUM", mAlbum);
                startActivityForResult(intent, RequestCodes.ALBUM_EDIT);
                break;
            case R.id.menu_album_delete:
                alertDeleteAlbum();
                break;
            default:
                super.onOptionsItemSelected(item);
                break;
        }
        // Returns true for every item, including those handed to the base class.
        return true;
    }

    /**
     * Asks for confirmation before deleteAlbum; the cancel button only dismisses the dialog.
     */
    private void alertDeleteAlbum() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.album_title_delete_album);
        builder.setMessage(R.string.album_hint_sure_to_delete_album);
        builder.setPositiveButton(getString(R.string.mb_btn_sure), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteAlbum();
            }
        });
        builder.setNegativeButton(getString(R.string.mb_btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();

    }

    /**
     * On success the local AlbumDB row is removed first, then RESULT_OK is set so the caller can
     * react, and the activity closes; on failure the screen stays open with an error toast.
     */
    private void deleteAlbum() {
        CmdAlbumDelete.post(NetCmdHelper.getBasicParams(this), mAlbum, new CmdAlbumDelete.OnPostDoneListener() {
            @Override
            public void onDone() {
                AlbumDB.delete(AlbumViewActivity.this, mAlbum.id);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                });
            }

            @Override
            public void onFailed(int ret) {
                showToast(NetworkManager.getErrorMessage(AlbumViewActivity.this, ret));
            }
        });
    }

    /**
     * The constructor sets the field of this type to EXPANDED.
     */
    private enum LayoutState {
        EXPANDED,
        COLLAPSED,
        INTERNEDTATE
    }
}
