package com.melribex.brickguide.model.data;

/**
 * Plain constant holder; values are compiled into callers as constants, so changing one takes
 * effect only in code that is recompiled with it.
 */
public class BGConsts {
    /**
     * Camera positions.
     */
    public static final float CAMERA_X = 0;
    public static final float CAMERA_Y = 0;
    public static final float CAMERA_Z = 10;

    /**
     * Initial view angle
     */
    public static final float INITIAL_VIEW_ANGLE = 30;

    /**
     * Max and min scale
     */
    public static final float MIN_SCALE = 0.003F;
    public static final float MAX_SCALE = 0.1F;

    /**
     * Normal scale
     */
    public static final float SCALE_NORMAL = 1.0F;
    /**
     * Small model Z and small scale
     */
    public static final float POS_SMALL_Z = 0;
    public static final float SCALE_SMALL = 0.2F;
    /**
     * Small model positions
     */
    public static final float POS_SMALL_X = -1.8f;
    public static final float POS_SMALL_Y = -3f;
    /**
     * Distance on X between small models
     */
    public static final float SMALL_MODEL_DISTANCE_X = 1;

    /**
     * Center change rate, part animation offset and intervals
     */
    public static final float CENTER_CHANGE_RATE = 0.1f;
    public static final float ANIMATE_PART_OFFSET = 200f;
    public static final float INTERVAL_WHOOSH = 0.5f;
    public static final float INTERVAL_ADJUST_CENTER = 0.2f;


    /**
     * For step animation
     */
    public static final float INTERVAL_SLOW = 0.5f;
    /**
     * INTERVAL_FAST is a tenth of INTERVAL_SLOW: 0.05 against 0.5.
     */
    public static final float INTERVAL_FAST = 0.05f;

    /**
     * Step types
     */
    public static final int STEP_FORWARD = 1;
    public static final int STEP_BACKWARD = 2;
    public static final int STEP_REPLAY = 3;
    public static final int STEP_ZOOM_IN = 4;

    /**
     * Setting keys
     */

    public static final String SETTING_FIRST_VIEW_MODEL = "first_view_model";
    /**
     * The string itself is the key, so renaming one stops values saved under the old string from
     * being found.
     */
    public static final String SETTING_IS_FIRST_RUN = "is_first_run";

    /**
     * Message types
     */
    public static final int MSG_LOADING_PROGRESS = 1;


}
