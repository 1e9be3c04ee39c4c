/*
 * Holds a loaded model: its ordered build steps, two Rajawali scene groups, its overall size, the
 * view state of the current step, and the position and scale used for the popup view.
 */
package com.melribex.brickguide.model.loader;

import java.util.ArrayList;
import java.util.List;

import org.rajawali3d.Object3D;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

public class Model3D {
    public List<Step3D> steps = new ArrayList<>();
    public String name;
    public String uniqueId;
    public Object3D group = new Object3D();
    public Object3D groupTransparent = new Object3D();

    public Vector3 size = new Vector3();

    // Current Step
    public int curStep = -1;
    public double curScale = 1d;
    public Vector3 curPosition = new Vector3();
    public Quaternion curOrientation = new Quaternion();

    // Popup Step
    public Vector3 popupPosition = new Vector3();
    public double popupScale = 1d;

    public double modelScale;
}
