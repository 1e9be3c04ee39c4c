/*
 * Converts between rotation forms for Rajawali vectors and quaternions. Results come back in
 * degrees as x, y and z.
 */
package com.melribex.brickguide.model.loader;

import org.rajawali3d.math.MathUtil;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

public class ModelUtils {
    public static final String TAG = "ModelUtils";

    public static final Vector3 mAxisX = Vector3.getAxisVector(Vector3.Axis.X);
    public static final Vector3 mAxisY = Vector3.getAxisVector(Vector3.Axis.Y);
    public static final Vector3 mAxisZ = Vector3.getAxisVector(Vector3.Axis.Z);

    public static Vector3 convertQuaternionToEulerAngle(Quaternion q1) {
        double head, pitch, roll;
        // For a unit quaternion, 2 * test is the sine of the pitch. The 0.499 limit matches about
        // 86.4 degrees, where the general formulas break down, so heading is taken from x and w
        // alone and roll is fixed at 0.
        double test = q1.x * q1.y + q1.z * q1.w;

        if (test > 0.499) { // singularity at north pole
            head = 2 * Math.atan2(q1.x, q1.w);
            pitch = Math.PI / 2;
            roll = 0;

        } else if (test < -0.499) { // singularity at south pole
            head = -2 * Math.atan2(q1.x, q1.w);
            pitch = -Math.PI / 2;
            roll = 0;

        } else {

            double sqx = q1.x * q1.x;
            double sqy = q1.y * q1.y;
            double sqz = q1.z * q1.z;

            head = Math.atan2(2 * q1.y * q1.w - 2 * q1.x * q1.z, 1 - 2 * sqy - 2 * sqz);
            pitch = Math.asin(2 * test);
            roll = Math.atan2(2 * q1.x * q1.w - 2 * q1.y * q1.z, 1 - 2 * sqx - 2 * sqz);

        }

        // The angles are cast to float before conversion, so they carry float precision.
        return new Vector3(MathUtil.radiansToDegrees((float) head),
                MathUtil.radiansToDegrees((float) pitch),
                MathUtil.radiansToDegrees((float) roll));
    }

    public static Vector3 convertMatrixToEulerAngles(float[] m) {
        double yaw, pitch, roll;

        // Pitch is asin(m[4]). The 0.99998 limit is about 89.64 degrees. Past it, both poles take
        // yaw from m[2] and m[10] and set roll to 0.
        if (m[4] > 0.99998) { // Check if Y is (close to) 1

            yaw = Math.atan2(m[2], m[10]);
            pitch = Math.PI / 2;
            roll = 0;
        } else if( m[4] < -0.99998) {
            yaw = Math.atan2(m[2], m[10]);
            pitch = -Math.PI / 2;
            roll = 0;
        } else {
            yaw = Math.atan2(-m[8], m[0]);
            pitch = Math.asin(m[4]);
            roll = Math.atan2(m[6], m[5]);
        }

        return new Vector3(MathUtil.radiansToDegrees((float) yaw),
                MathUtil.radiansToDegrees((float) pitch),
                MathUtil.radiansToDegrees((float) roll));
    }


    /**
     * Builds one quaternion from the X, Y and Z rotations applied in that order, then rotates v by
     * it. The angles are passed to fromAngleAxis as given.
     */
    public static Vector3 rotateVector(Vector3 v, Vector3 angles) {

        Quaternion q = new Quaternion();
        Quaternion b = new Quaternion();

        q.identity();
        // The same b is overwritten by each fromAngleAxis call and is used at once by multiply.
        q.multiply(b.fromAngleAxis(Vector3.Axis.X, angles.x));
        q.multiply(b.fromAngleAxis(Vector3.Axis.Y, angles.y));
        q.multiply(b.fromAngleAxis(Vector3.Axis.Z, angles.z));

        // The rotated result is wrapped in a new Vector3.
        return new Vector3(q.multiply(v));
    }

}
