/*
 * Pairs a vertex index with a normal index as one value, with matching equals, hashCode and
 * ordering, so equal pairs collapse in hash-based or sorted collections.
 */
package com.melribex.brickguide.model.loader;

public class BgpVertexIndex implements Comparable<BgpVertexIndex> {

    public int vi;
    public int ni;

    public BgpVertexIndex(int vi, int ni) {
        this.vi = vi;
        this.ni = ni;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BgpVertexIndex that = (BgpVertexIndex) o;

        if (vi != that.vi) return false;
        return ni == that.ni;

    }

    @Override
    public int hashCode() {
        // For example vi = 2 and ni = 5 hash to 31 * 2 + 5 = 67.
        int result = vi;
        result = 31 * result + ni;
        return result;
    }

    @Override
    public String toString() {
        return "BgpVertexIndex{" +
                "vi=" + vi +
                ", ni=" + ni +
                '}';
    }

    @Override
    public int compareTo(BgpVertexIndex vertexIndex) {
        // Orders by vi first and by ni only on a tie, so (1, 9) sorts before (2, 0).
        int r = Integer.compare(vi, vertexIndex.vi);
        if (r == 0) {
            return Integer.compare(ni, vertexIndex.ni);
        }
        return r;
    }
}
