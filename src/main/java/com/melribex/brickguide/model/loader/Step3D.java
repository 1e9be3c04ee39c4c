/*
 * Holds one build step's parts with the step's size, center and scale. The scale defaults to 1.
 */
package com.melribex.brickguide.model.loader;

import java.util.ArrayList;
import java.util.List;

import org.rajawali3d.math.vector.Vector3;

public class Step3D {
    public List<Part3D> parts = new ArrayList<>();

    public Vector3 size = new Vector3();
    public Vector3 center = new Vector3();
    public double scale = 1;
}
