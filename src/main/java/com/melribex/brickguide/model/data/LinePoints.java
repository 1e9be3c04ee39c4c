package com.melribex.brickguide.model.data;

import java.util.Stack;

import org.rajawali3d.math.vector.Vector3;

/**
 * Points and color of a line
 */
public class LinePoints {
    /**
     * Points of the line
     */
    public Stack<Vector3> points = new Stack<Vector3>();

	/**
	 * Color of the line
	 */
	public int color;
}
