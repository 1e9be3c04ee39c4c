/*
 * Binds each ModelComment to one comment row. The base SingleTypeAdapter supplies the views listed
 * by getChildViewIds, and update fills them by index in that same order. The avatar is loaded
 * through BGImageLoader with a default drawable, and tapping it opens UserInfoActivity for the
 * commenter.
 */
package com.melribex.brickguide.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.melribex.brickguide.R;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.entity.ModelComment;
import com.melribex.brickguide.util.DateFormatUtils;
import com.melribex.brickguide.util.StringUtils;
import com.melribex.brickguide.ui.base.adapter.SingleTypeAdapter;
import com.melribex.brickguide.ui.user.UserInfoActivity;

public class ModelCommentAdapter extends SingleTypeAdapter<ModelComment> {
    private static final String TAG = "ModelCommentAdapter";

    public ModelCommentAdapter(Context context) {
        super(context, R.layout.item_model_comment);
        this.mContext = context;
    }

    Context mContext;

    @Override
    protected int[] getChildViewIds() {
        // The order of this array fixes the indexes used in update: 0 avatar, 1 name, 2 time, 3
        // comment text, 4 rating bar.
        return new int[] {R.id.iv_avatar, R.id.tv_name, R.id.tv_time, R.id.tv_comment, R.id.rating_bar};
    }

    @Override
    protected void update(int position, final ModelComment comment) {

        // When the nickname is null or empty, the row shows the email as passed through
        // StringUtils.formatEmail.
        String name = !TextUtils.isEmpty(comment.getNickname()) ? comment.getNickname() : StringUtils.formatEmail(comment.getEmail());
        setText(1, name);
        // getTime is multiplied by 1000, treating it as seconds and giving the formatter
        // milliseconds; the 1000L makes the multiplication long, so a value such as 1700000000
        // does not overflow int.
        setText(2, DateFormatUtils.format(comment.getTime() * 1000L));
        setText(3, comment.getComment());
        ((RatingBar)view(4)).setRating((float) comment.getRating());

        ImageView iv = (ImageView) view(0);
        String avatarLink = comment.getAvatarLink();

        if (iv != null) {
            // An empty link sets the default avatar directly without a request, so a recycled row
            // does not keep the previous comment's picture.
            if (!TextUtils.isEmpty(avatarLink)) {
                BGImageLoader.DisplayOptions imageOptions = new BGImageLoader.DisplayOptions();
                imageOptions.imageResOnFail = R.drawable.avatar_default;
                imageOptions.imageResOnLoading = R.drawable.avatar_default;
                BGImageLoader.displayImage(avatarLink, iv, imageOptions);
            } else {
                iv.setImageResource(R.drawable.avatar_default);
            }
        }
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is created on each bind and captures this row's comment, so a tap
                // opens the profile for this commenter's user id under the "user_id" extra.
                Intent intent= new Intent(mContext, UserInfoActivity.class);
                intent.putExtra("user_id", comment.getUserId());
                mContext.startActivity(intent);
            }
        });
        Log.i(TAG, "Set Avatar Image: " + comment.getAvatarLink());
    }
}
