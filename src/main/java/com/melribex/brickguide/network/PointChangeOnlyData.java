/*
 * Response payload holding just the point_change JSON object, bound by fastjson.
 */
package com.melribex.brickguide.network;

import com.alibaba.fastjson.annotation.JSONField;
import com.melribex.brickguide.entity.PointChange;

public class PointChangeOnlyData {
    @JSONField(name = "point_change")
    public PointChange pointChange;
}
