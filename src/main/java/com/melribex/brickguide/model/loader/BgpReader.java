/*
 * Decodes a mesh from a binary stream into a BgpData. DataInputStream reads big-endian values in a
 * fixed order: the counts, the bounding box minimum and maximum, then the vertices, normals, faces
 * and, when asked for, the lines. Each field is read straight after the one before, so the
 * caller's withLines flag must match the stream. The stream is not closed here.
 */
package com.melribex.brickguide.model.loader;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BgpReader {

    public static BgpData read(InputStream in, boolean withLines) {
        BgpData bgp = null;

        try {
            DataInputStream dis = new DataInputStream(in);
            int vc = dis.readInt();
            int vi = dis.readInt();
            int fc = dis.readInt();
            int lc = 0;
            // The line count exists in the header only when withLines is set. A wrong flag shifts
            // every later value by four bytes.
            if (withLines) {
                lc = dis.readInt();
            }

            // The arrays are sized from the header counts before any data is read, so the loops
            // below only fill them.
            bgp = new BgpData(vc, vi, fc, lc);

            bgp.minX = dis.readFloat();
            bgp.minY = dis.readFloat();
            bgp.minZ = dis.readFloat();

            bgp.maxX = dis.readFloat();
            bgp.maxY = dis.readFloat();
            bgp.maxZ = dis.readFloat();

            for (int i = 0; i < vc; ++i) {
                bgp.vertexes[i * 3] = dis.readFloat();
                bgp.vertexes[i * 3 + 1] = dis.readFloat();
                bgp.vertexes[i * 3 + 2] = dis.readFloat();
            }

            for (int i = 0; i < vi; ++i) {
                bgp.normals[i * 3] = dis.readFloat();
                bgp.normals[i * 3 + 1] = dis.readFloat();
                bgp.normals[i * 3 + 2] = dis.readFloat();
            }

            for (int i = 0; i < fc; ++i) {
                bgp.faces[i * 7] = dis.readInt();
                bgp.faces[i * 7 + 1] = dis.readInt();
                bgp.faces[i * 7 + 2] = dis.readInt();
                bgp.faces[i * 7 + 3] = dis.readInt();
                bgp.faces[i * 7 + 4] = dis.readInt();
                bgp.faces[i * 7 + 5] = dis.readInt();
                bgp.faces[i * 7 + 6] = dis.readInt();
            }

            if (withLines) {
                for (int i = 0; i < lc; ++i) {
                    bgp.lines[i * 3] = dis.readInt();
                    bgp.lines[i * 3 + 1] = dis.readInt();
                    bgp.lines[i * 3 + 2] = dis.readInt();
                }
            }

            return bgp;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
