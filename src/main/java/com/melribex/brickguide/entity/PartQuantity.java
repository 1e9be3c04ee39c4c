/*
 * Plain fastjson-mapped record of one part entry: design id, part id, color code, quantity and
 * filename, each under the key named in its annotation.
 */
package com.melribex.brickguide.entity;

import com.alibaba.fastjson.annotation.JSONField;

public class PartQuantity {
    @JSONField(name = "design_id")
    public int designId;
    @JSONField(name = "part_id")
    public int partId;
    @JSONField(name = "color")
    public int color;
    @JSONField(name = "quantity")
    public int quantity;
    @JSONField(name = "filename")
    public String filename;
}
