/*
 * Turns a tweened float into an orientation: setValue maps 0 to 1 onto a spherical interpolation
 * between a captured start quaternion and a fixed end quaternion, then applies the result to the
 * model. If the model's current orientation has a NaN component, the target orientation becomes
 * the start, so every value yields the end orientation.
 */
package com.melribex.brickguide.model.render;

import android.util.Log;

import org.rajawali3d.Object3D;
import org.rajawali3d.math.Quaternion;

public class ModelRotator {
    private static final String TAG = "ModelRotator";

    private Object3D model;

    private float value = 0;
    private Quaternion start;
    private Quaternion end;


    public ModelRotator(Object3D pModel, Quaternion targetOrientation) {
        model = pModel;

        start = new Quaternion(model.getOrientation());
        if ( Double.isNaN(start.w) || Double.isNaN(start.x) || Double.isNaN(start.y) || Double.isNaN(start.z) ) {
            Log.i(TAG, "ModelRotator: Invalid start Orientation DETECTED!!");
            start = new Quaternion(targetOrientation);
        }
        end = new Quaternion(targetOrientation);

        Log.i(TAG, String.format("ModelRotator:start: %s", start));
        Log.i(TAG, String.format("ModelRotator:end: %s", targetOrientation));
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
        Quaternion tmpQuaternion = new Quaternion(start);
        // slerp writes into tmpQuaternion: value 0 gives start, 1 gives end, and 0.5 the midway
        // orientation.
        tmpQuaternion.slerp(start, end, value, true);
        model.setOrientation(tmpQuaternion);
    }

    /**
     * Call before reusing the rotator so the next tween starts from the model's present
     * orientation; end is kept.
     */
    public void resetStart() {
        start = new Quaternion(model.getOrientation());
        if ( Double.isNaN(start.w) || Double.isNaN(start.x) || Double.isNaN(start.y) || Double.isNaN(start.z) ) {
            Log.i(TAG, "resetStart: Invalid start Orientation DETECTED!!");
            start = new Quaternion(end);
        }
        Log.i(TAG, String.format("start: %s", start));
    }

    /**
     * The absolute value treats q and -q as the same rotation; for example, identical start and
     * end give a dot of 1, so this returns false.
     */
    public boolean needRotate() {
        return Math.abs(start.dot(end)) < 0.85f;
    }
}
