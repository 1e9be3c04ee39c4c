/*
 * Holds one decoded mesh as flat arrays sized from the counts given to the constructor, together
 * with the mesh's axis-aligned bounding box.
 */
package com.melribex.brickguide.model.loader;

public class BgpData {

    public int vertexCount;
    public int normalCount;
    public int faceCount;
    public int lineCount;

    public float[] vertexes;
    public float[] normals;
    public int[] faces;
    public int[] lines;

    //bounding box
    public float minX;
    public float minY;
    public float minZ;
    public float maxX;
    public float maxY;
    public float maxZ;

    public BgpData(int vertexCount, int normalCount, int faceCount, int lineCount) {
        this.vertexCount = vertexCount;
        this.normalCount = normalCount;
        this.faceCount = faceCount;
        this.lineCount = lineCount;

        // Each vertex and normal takes three floats, each face seven ints and each line three
        // ints, so element i of faces starts at i * 7; a count of zero gives an empty array.
        this.vertexes = new float[vertexCount * 3];
        this.normals = new float[normalCount * 3];
        this.faces = new int[faceCount * 7];
        this.lines = new int[lineCount * 3];
    }
}
