/*
 * Edits an album's title and description, either creating the album on the server or changing an
 * existing one. onCreate reads the Album passed in, keeps its original title and description, and
 * fills the two edit fields; the OK button runs updateRecord. updateRecord picks CmdAlbumCreate or
 * CmdAlbumModify by the album id, and on success writes the album to AlbumDB, returns RESULT_OK
 * and finishes.
 */
package com.melribex.brickguide.ui.album;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.melribex.brickguide.R;
import com.melribex.brickguide.app.RequestCodes;
import com.melribex.brickguide.db.AlbumDB;
import com.melribex.brickguide.entity.Album;
import com.melribex.brickguide.entity.LGUser;
import com.melribex.brickguide.network.NetCmdHelper;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.command.CmdAlbumCreate;
import com.melribex.brickguide.network.command.CmdAlbumModify;
import com.melribex.brickguide.ui.base.BaseChildActivity;

public class AlbumEditActivity extends BaseChildActivity {

    public static final String FIELD_ALBUM = "ALBUM";

    private Album mAlbum;
    private String oldTitle;
    private String oldDescription;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_edit);

        // The caller must put an Album under FIELD_ALBUM, because its fields are read right away
        // below.
        mAlbum = (Album) getSerializableExtra(FIELD_ALBUM);

        // The original values let updateRecord close the screen without a request when nothing was
        // changed.
        oldTitle = mAlbum.title;
        oldDescription = mAlbum.description;

        finder.editText(R.id.edit_title).setText(mAlbum.title);
        finder.editText(R.id.edit_description).setText(mAlbum.description);

        finder.onClick(R.id.btn_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateRecord();
            }
        });
    }

    private void updateRecord() {

        String title = finder.getEditText(R.id.edit_title);
        String description = finder.getEditText(R.id.edit_description);

        // This comparison runs before the empty-title check, so if the title was already empty and
        // nothing changed, the screen just closes.
        if(TextUtils.equals(title, oldTitle) && TextUtils.equals(description, oldDescription)) {
            finish();
            return;
        }
        if(TextUtils.isEmpty(title)) {
            showToast("Title can not be empty.");
            return;
        }
        // The edits go into mAlbum before the request, so both the object sent and the one later
        // stored in AlbumDB carry them.
        mAlbum.title = title;
        mAlbum.description = description;

        // an id of -1 marks an album that does not exist on the server yet
        if(mAlbum.id == -1) {
            // For a new album the remaining fields are filled locally: the owner comes from the
            // stored user, the count is zero, the status is 1, and both timestamps are the current
            // time in seconds.
            LGUser lgUser = LGUser.loadUserInfo(this);
            mAlbum.userId = lgUser.getUserId();
            mAlbum.count = 0;
            mAlbum.status = 1;
            mAlbum.timestamp = System.currentTimeMillis() / 1000;
            mAlbum.updateTimestamp = System.currentTimeMillis() / 1000;

            CmdAlbumCreate.post(NetCmdHelper.getBasicParams(AlbumEditActivity.this), mAlbum, new CmdAlbumCreate.OnPostDoneListener() {
                @Override
                public void onDone(int id) {
                    // The server's id replaces -1 before the local record is written, and the
                    // upload screen is then opened with that id.
                    mAlbum.id = id;
                    AlbumDB.update(AlbumEditActivity.this, mAlbum);
                    setResult(RESULT_OK);
                    finish();
                    Intent intent = new Intent(AlbumEditActivity.this, AlbumImageUploadActivity.class);
                    intent.putExtra("album_id", mAlbum.id);
                    startActivityForResult(intent, RequestCodes.ALBUM_UPLOAD);
                }

                @Override
                public void onFailed(int retCode, String message) {
                    // A return code of -7 shows the dirty-words message followed by the server's
                    // message. Any other code is turned into text by
                    // NetworkManager.getErrorMessage, and the screen stays open so the user can
                    // try again.
                    if(retCode == -7) {
                        showToast(getString(R.string.error_dirty_words_detected) + message);
                    }
                    else {
                        showToast(NetworkManager.getErrorMessage(AlbumEditActivity.this, retCode) );
                    }

                }
            });
        }
        else {
            // An existing album is sent as a modification; on success it is stored locally,
            // RESULT_OK is set and the screen closes.
            CmdAlbumModify.post(NetCmdHelper.getBasicParams(AlbumEditActivity.this), mAlbum, new CmdAlbumModify.OnPostDoneListener() {
                @Override
                public void onDone() {
                    AlbumDB.update(AlbumEditActivity.this, mAlbum);
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onFailed(int retCode, String message) {
                    if(retCode == -7) {
                        showToast(getString(R.string.error_dirty_words_detected) + message);
                    }
                    else {
                        showToast(NetworkManager.getErrorMessage(AlbumEditActivity.this, retCode) );
                    }
                }
            });
        }
    }
}
