/*
 * One building step: the placed parts, their quantities, a size whose vector length the loader
 * turns into the step's view scale, and a center it copies into the Step3D.
 */
package com.melribex.brickguide.model.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BGStep {

    public List<BGPartQuantity> partQuantities = new ArrayList<>();

    public List<BGPart> parts = new ArrayList<>();

    public float[] size = new float[3];

    public float[] center = new float[3];

    @Override
    public String toString() {
        return "BGStep{" +
                "partQuantities=" + partQuantities +
                ", parts=" + parts +
                ", size=" + Arrays.toString(size) +
                ", center=" + Arrays.toString(center) +
                '}';
    }
}
