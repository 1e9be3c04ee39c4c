/*
 * Holds one queued animation step as plain public fields: a target object, an action code, a
 * target position, a duration, a scale, a sound code and a start delay. Each constructor sets
 * every field. The shorter ones fill in defaults where a value is not given: SOUND_NONE for sound,
 * 0 for delay, the origin for position and 1 for scale.
 */
package com.melribex.brickguide.model.render;

import org.rajawali3d.math.vector.Vector3;

public class AnimateItem {
    /**
     * Codes for the action field; constructors without an action argument store ACTION_INSERT.
     */
    public static final int ACTION_INSERT = 1;
    public static final int ACTION_MOVE_SMALL = 2;
    public static final int ACTION_MOVE_NORMAL = 3;
    public static final int ACTION_INSERT_FAST = 4;
    public static final int ACTION_ROTATE_MODEL = 5;

    public static final int SOUND_NONE = 0;
    public static final int SOUND_NORMAL = 1;
    public static final int SOUND_FAST = 2;
    public static final int SOUND_ZOOM = 3;
    public static final int SOUND_WHOOSH = 4;

    public Object pm;
    public int action;
    public double targetX;
    public double targetY;
    public double targetZ;
    public double interval;
    public float scale;
    public int sound;
    /**
     * Package-private, and only the nine-argument constructor can give it a non-zero value.
     */
    float delay;

    public AnimateItem(Object pm, int action, float targetX, float targetY, float targetZ, float interval, float scale, int sound, float delay) {
        this.pm = pm;
        this.action = action;
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
        this.interval = interval;
        this.scale = scale;
        this.sound = sound;
        this.delay = delay;
    }

    /**
     * Takes double coordinates, so the Vector3 constructor's values reach the double target fields
     * without passing through float.
     */
    public AnimateItem(Object pm, int action, double targetX, double targetY, double targetZ, float interval, float scale, int sound) {
        this.pm = pm;
        this.action = action;
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
        this.interval = interval;
        this.scale = scale;
        this.sound = sound;
        this.delay = 0;
    }

    public AnimateItem(Object pm, int action, float targetX, float targetY, float targetZ, float interval, float scale) {
        this.pm = pm;
        this.action = action;
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
        this.interval = interval;
        this.scale = scale;
        this.sound = SOUND_NONE;
        this.delay = 0;
    }

    /**
     * The int literals 0 bind to the seven-argument float constructor, so the target is the
     * origin, scale 1 and sound SOUND_NONE.
     */
    public AnimateItem(Object pm, int action, float interval) {
        this(pm, action, 0, 0, 0, interval, 1);
    }

    public AnimateItem(Object pm, float interval, float scale) {
        this(pm, ACTION_INSERT, 0, 0, 0, interval, scale);
    }

    /**
     * Copies x, y and z at construction, so later changes to targetPosition do not move this
     * item's target.
     */
    public AnimateItem(Object pm, Vector3 targetPosition, float interval, float scale, int sound) {
        this(pm, ACTION_INSERT, targetPosition.x, targetPosition.y, targetPosition.z, interval, scale, sound);
    }
}
