/*
 * Fills item_push_message rows with a push message's text and formatted time, and shows unread
 * messages in bold.
 */
package com.melribex.brickguide.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;

import com.melribex.brickguide.R;
import com.melribex.brickguide.entity.PushMessage;
import com.melribex.brickguide.ui.base.adapter.SingleTypeAdapter;
import com.melribex.brickguide.util.DateFormatUtils;

import java.util.HashMap;
import java.util.Map;

public class PushMessageAdapter extends SingleTypeAdapter<PushMessage> {
    public static final String TAG = "PushMessageAdapter";
    Context mContext;
    Map<String, String> urls = new HashMap<>();

    public PushMessageAdapter(Context context) {
        super(context, R.layout.item_push_message);
        mContext = context.getApplicationContext();
    }

    @Override
    protected int[] getChildViewIds() {
        return new int[] {
                R.id.tv_message,
                R.id.tv_time,
        };
    }

    @Override
    protected void update(int position, PushMessage item) {
        setText(0, item.getMessage());
        // The timestamp is treated as seconds and turned into milliseconds, for example 1700
        // becomes 1700000; the 1000L literal makes the product a long.
        long t = item.getTimestamp() * 1000L;
        String s = DateFormatUtils.format(t);
        setText(1, s);
        boolean isUnread = !item.isRead();
        // Both branches set the typeface, so a recycled row that was bold becomes normal again for
        // a message that has been read.
        textView(0).setTypeface(null, (isUnread)
                ? Typeface.BOLD
                : Typeface.NORMAL);
    }
}
