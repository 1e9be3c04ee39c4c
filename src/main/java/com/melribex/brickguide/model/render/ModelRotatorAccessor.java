/*
 * Exposes a ModelRotator's single progress value to the tween engine under the ROTATE type, so
 * tweening it from 0 to 1 rotates the model; any other type reads nothing and returns 0, and
 * writes nothing.
 */
package com.melribex.brickguide.model.render;

import aurelienribon.tweenengine.TweenAccessor;

public class ModelRotatorAccessor implements TweenAccessor<ModelRotator> {
    public static final int ROTATE = 1;

    @Override
    public int getValues(ModelRotator target, int tweenType, float[] returnValues) {
        if ( tweenType != ROTATE )
            return 0;
        returnValues[0] = target.getValue();
        return 1;
    }

    @Override
    public void setValues(ModelRotator target, int tweenType, float[] newValues) {
        if ( tweenType != ROTATE )
            return;
        target.setValue(newValues[0]);
    }
}
