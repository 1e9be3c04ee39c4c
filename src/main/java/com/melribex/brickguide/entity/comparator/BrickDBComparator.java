package com.melribex.brickguide.entity.comparator;

import android.content.Context;

import com.melribex.brickguide.data.PartCache;
import com.melribex.brickguide.entity.Brick;
import com.melribex.brickguide.entity.BrickQuantity;

import java.util.Comparator;

public class BrickDBComparator implements Comparator<BrickQuantity> {

    Context context;

    public BrickDBComparator(Context c) {
        context = c;
    }

    /**
     * Orders by brick color, then part id, using plain differences: color 5 against 3 returns 2. A
     * quantity whose brick PartCache can't find sorts first; two such quantities are equal.
     */
    @Override
    public int compare(BrickQuantity lhs, BrickQuantity rhs) {
        Brick lb = PartCache.getBrick(context, lhs.getPartId());
        Brick rb = PartCache.getBrick(context, rhs.getPartId());

        if (lb == null) {
            return rb == null ? 0 : -1;
        }
        if (rb == null) {
            return 1;
        }

        int l = lb.getColor() - rb.getColor();
        if (l == 0) {
            l = lb.getPartId() - rb.getPartId();
        }
        return l;
    }
}
