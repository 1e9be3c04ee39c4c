/*
 * Lets the tween engine read and write an Object3D's position and uniform scale as float arrays.
 * The engine calls getValues to learn a tween's start values and how many there are. It then calls
 * setValues with interpolated values at each step, and both calls are keyed by the same tween type
 * constant.
 */
package com.melribex.brickguide.model.render;

import aurelienribon.tweenengine.TweenAccessor;

import org.rajawali3d.Object3D;

public class BaseObject3DAccessor implements TweenAccessor<Object3D> {
    public static final String TAG = "BaseObject3DAccessor";

    // the three values type that can be tweened
    public static final int POSITION_XYZ = 1;
    /**
     * Four values: x, y, z, then a scale read from the X axis only and written back uniformly to
     * all axes.
     */
    public static final int POSITION_XYZS = 2;
    public static final int SCALE = 3;

    /**
     * Returns how many slots were filled, so for POSITION_XYZS the array needs at least four; an
     * unknown type fills nothing and returns -1.
     */
    @Override
    public int getValues(Object3D target, int tweenType, float[] returnValues) {
        switch (tweenType) {
            case POSITION_XYZ:
                returnValues[0] = (float)target.getX();
                returnValues[1] = (float)target.getY();
                returnValues[2] = (float)target.getZ();
                return 3;
            case POSITION_XYZS:
                returnValues[0] = (float)target.getX();
                returnValues[1] = (float)target.getY();
                returnValues[2] = (float)target.getZ();
                returnValues[3] = (float)target.getScaleX();
                return 4;
            case SCALE:
                returnValues[0] = (float)target.getScaleX();
                return 1;
            default:
                return -1;
        }
    }

    /**
     * Values are applied in the same order getValues reads them, and an unknown type leaves the
     * target unchanged.
     */
    @Override
    public void setValues(Object3D target, int tweenType, float[] newValues) {
        switch (tweenType) {
            case POSITION_XYZ:
                target.setX(newValues[0]);
                target.setY(newValues[1]);
                target.setZ(newValues[2]);
                break;
            case POSITION_XYZS:
                target.setX(newValues[0]);
                target.setY(newValues[1]);
                target.setZ(newValues[2]);
                target.setScale(newValues[3]);
                break;
            case SCALE:
                target.setScale(newValues[0]);
                break;
            default:
                break;
        }
    }
}
