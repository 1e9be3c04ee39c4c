/*
 * Wraps a Feedback so its role (1 user, 2 developer) selects the adapter's row layout.
 */
package com.melribex.brickguide.ui.feedback;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.melribex.brickguide.entity.Feedback;

public class FeedbackItem implements MultiItemEntity {

    public Feedback feedback;

    @Override
    public int getItemType() {
        return feedback.role;
    }
}
