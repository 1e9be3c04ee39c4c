/*
 * Holds one placed part: its data entity, the Rajawali container with its body and line objects,
 * its position and rotation, its bounding box, an optional sub-model and its line point lists.
 */
package com.melribex.brickguide.model.loader;

import com.melribex.brickguide.model.data.LinePoints;
import com.melribex.brickguide.model.entity.BGPart;

import java.util.List;

import org.rajawali3d.Object3D;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

public class Part3D {
    public BGPart info;
    public Object3D container3D;
    public Object3D body3D;
    public Object3D line3D;
    public Vector3 position;
    public Quaternion orientation;
    public Vector3 rotateAngles;
    public String mapId;
    public float minX;
    public float minY;
    public float minZ;
    public float maxX;
    public float maxY;
    public float maxZ;

    // Sub Model
    public Model3D subModel;

    public List<LinePoints> linePoints;
}
