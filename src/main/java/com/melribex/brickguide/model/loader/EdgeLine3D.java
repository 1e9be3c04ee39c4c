/*
 * Extends Rajawali's Line3D so that copies keep the line colour. setColor stores the colour it is
 * given, and cloneTo passes it to the copy, making the copy double-sided and drawn as a GL line
 * strip. Blending is turned on once the geometry is set up.
 */
package com.melribex.brickguide.model.loader;

import android.opengl.GLES20;
import android.util.Log;

import java.util.Stack;

import org.rajawali3d.Object3D;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.primitives.Line3D;

public class EdgeLine3D extends Line3D {

    private final static String TAG = "EdgeLine3D";
    /**
     * Updated only through setColor here, so it stays 0 until setColor is called.
     */
    protected int iColor;

    public EdgeLine3D() {
        super();
    }

    public EdgeLine3D(Stack<Vector3> points, float lineThickness, int lineColor) {
        super(points, lineThickness, lineColor);
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);
        iColor = color;
    }


    @Override
    protected void cloneTo(Object3D copy, boolean isChildCopy) {
        super.cloneTo(copy, isChildCopy);

        Log.i(TAG, "cloneTo()");

        // The copy gets the colour last passed to setColor.
        copy.setColor(iColor);

        copy.setDoubleSided(true);
        copy.setDrawingMode(GLES20.GL_LINE_STRIP);
    }

    @Override
    protected void init(boolean createVBOs) {
        super.init(createVBOs);
        setBlendingEnabled(true);
    }

}
