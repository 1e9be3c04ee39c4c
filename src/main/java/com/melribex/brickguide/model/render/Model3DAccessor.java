/*
 * Tween accessor that moves a Model3D by driving two scene groups, group and groupTransparent.
 * Values are read from group alone but written to both with the same numbers. Any tween run
 * through here therefore leaves the two groups at the same position and scale.
 */
package com.melribex.brickguide.model.render;

import aurelienribon.tweenengine.TweenAccessor;

import com.melribex.brickguide.model.loader.Model3D;

public class Model3DAccessor implements TweenAccessor<Model3D> {
    public static final String TAG = "Model3DAccessor";

    // the two values type that can be tweened
    public static final int POSITION_XYZ = 1;
    /**
     * Four values: x, y, z and a uniform scale taken from group's X scale.
     */
    public static final int POSITION_XYZS = 2;

    /**
     * Returns the slot count the engine should use: 3, 4, or -1 for an unknown type, which fills
     * nothing.
     */
    @Override
    public int getValues(Model3D target, int tweenType, float[] returnValues) {
        switch (tweenType) {
            case POSITION_XYZ:
                returnValues[0] = (float)target.group.getX();
                returnValues[1] = (float)target.group.getY();
                returnValues[2] = (float)target.group.getZ();
                return 3;
            case POSITION_XYZS:
                returnValues[0] = (float)target.group.getX();
                returnValues[1] = (float)target.group.getY();
                returnValues[2] = (float)target.group.getZ();
                returnValues[3] = (float)target.group.getScaleX();
                return 4;
            default:
                return -1;
        }
    }

    /**
     * Example: newValues {1, 2, 3, 0.5} under POSITION_XYZS puts both groups at (1, 2, 3) with
     * scale 0.5; an unknown type changes nothing.
     */
    @Override
    public void setValues(Model3D target, int tweenType, float[] newValues) {
        switch (tweenType) {
            case POSITION_XYZ:
                target.group.setX(newValues[0]);
                target.group.setY(newValues[1]);
                target.group.setZ(newValues[2]);
                target.groupTransparent.setX(newValues[0]);
                target.groupTransparent.setY(newValues[1]);
                target.groupTransparent.setZ(newValues[2]);
                break;
            case POSITION_XYZS:
                target.group.setX(newValues[0]);
                target.group.setY(newValues[1]);
                target.group.setZ(newValues[2]);
                target.group.setScale(newValues[3]);
                target.groupTransparent.setX(newValues[0]);
                target.groupTransparent.setY(newValues[1]);
                target.groupTransparent.setZ(newValues[2]);
                target.groupTransparent.setScale(newValues[3]);
                break;
            default:
                break;
        }
    }
}
