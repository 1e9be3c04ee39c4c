/*
 * Binds feedback messages to one of two row layouts picked by item type, which FeedbackItem takes
 * from the message role.
 */
package com.melribex.brickguide.ui.feedback;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.melribex.brickguide.R;
import com.melribex.brickguide.util.DateFormatUtils;

import java.util.List;

public class FeedbackAdapter extends BaseMultiItemQuickAdapter<FeedbackItem, BaseViewHolder> {

    public FeedbackAdapter(List<FeedbackItem> list) {
        super(list);
        // item types follow the feedback role: 1 = user, 2 = developer
        addItemType(1, R.layout.item_feedback_user);
        addItemType(2, R.layout.item_feedback_dev);
    }

    @Override
    protected void convert(BaseViewHolder helper, FeedbackItem item) {
        // Both types fill the same content and timestamp views; only the inflated layout differs.
        // Timestamps are stored in seconds, so a stored 60 is passed to the formatter as 60000 ms.
        switch (helper.getItemViewType()) {
            case 1:
                helper.setText(R.id.tv_content, item.feedback.content);
                helper.setText(R.id.tv_timestamp, DateFormatUtils.format(item.feedback.timestamp * 1000));
                break;
            case 2:
                helper.setText(R.id.tv_content, item.feedback.content);
                helper.setText(R.id.tv_timestamp, DateFormatUtils.format(item.feedback.timestamp * 1000));
                break;
        }
    }

}
