/*
 * Turns packed ARGB ints, via android.graphics.Color, into RGBA floats in 0..1 for the face and
 * edge colors, keeps the raw edge int for EdgeLine3D, and flags translucency.
 */
package com.melribex.brickguide.model.entity;

public class PartColor {
    public int index;
    public int edgeColor;
    public float[] color = new float[4];
    public float[] edge = new float[4];
    public boolean transparent;

    public PartColor(int index, int color, int edgeColor) {
        this.index = index;
        this.color[0] = (float) android.graphics.Color.red(color) / 255f;
        this.color[1] = (float) android.graphics.Color.green(color) / 255f;
        this.color[2] = (float) android.graphics.Color.blue(color) / 255f;
        this.color[3] = (float) android.graphics.Color.alpha(color) / 255f;

        // Any alpha below 255 counts as transparent; for example alpha 128 gives color[3] of about
        // 0.502 and transparent true, so parseBgpData and createBgpLines mark that color's meshes
        // and lines transparent.
        transparent = android.graphics.Color.alpha(color) < 255;

        this.edge[0] = (float) android.graphics.Color.red(edgeColor) / 255f;
        this.edge[1] = (float) android.graphics.Color.green(edgeColor) / 255f;
        this.edge[2] = (float) android.graphics.Color.blue(edgeColor) / 255f;
        this.edge[3] = (float) android.graphics.Color.alpha(edgeColor) / 255f;

        this.edgeColor = edgeColor;
    }
}
