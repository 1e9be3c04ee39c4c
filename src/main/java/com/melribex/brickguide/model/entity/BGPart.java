/*
 * Describes one placement within a step, as parsed from JSON. The loader scales position by
 * PART_GAP and turns orientation into a Rajawali Quaternion. It uses filename and color to find
 * and cache a mesh, or, for a sub model, uses filename as the name of the sub model.
 */
package com.melribex.brickguide.model.entity;

import java.util.Arrays;

public class BGPart {

    /**
     * Types 1, 3 and 4 are all loaded alike as meshes from .bgp2 or .bgp files, while type 2 makes
     * the loader recurse into the sub model named by filename.
     */
    public static final int TYPE_PART = 1;
    public static final int TYPE_SUB_MODEL = 2;
    public static final int TYPE_FLEX_PART = 3;
    public static final int TYPE_INLINE_PART = 4;


    public int type;

    public int partId;

    public int designId;

    public int color;

    public String dir = "";

    public String viewAngle = "";

    public String filename = "";

    public float[] position = new float[3];

    public float[] rotateAngles = new float[3];

    public float[] orientation = new float[4];

    public float[] size = new float[3];

    public float[] center = new float[3];

    @Override
    public String toString() {
        return "BGPart{" +
                "type=" + type +
                ", partId=" + partId +
                ", designId=" + designId +
                ", color=" + color +
                ", dir='" + dir + '\'' +
                ", filename='" + filename + '\'' +
                ", position=" + Arrays.toString(position) +
                ", rotateAngles=" + Arrays.toString(rotateAngles) +
                ", orientation=" + Arrays.toString(orientation) +
                ", size=" + Arrays.toString(size) +
                ", center=" + Arrays.toString(center) +
                '}';
    }
}
