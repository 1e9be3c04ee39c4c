/*
 * A named group of steps; the loader finds it by name, the top one being "main", and copies its
 * size into Model3D to compute the model scale.
 */
package com.melribex.brickguide.model.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BGSubModel {

    public String name;

    public List<BGStep> steps = new ArrayList<>();

    public float[] size = new float[3];

    public float[] center = new float[3];

    @Override
    public String toString() {
        return "BGSubModel{" +
                "name='" + name + '\'' +
                ", size=" + Arrays.toString(size) +
                ", center=" + Arrays.toString(center) +
                '}';
    }
}
