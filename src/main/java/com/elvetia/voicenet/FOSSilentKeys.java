/*
 * Shared constants: string keys for detector result maps, the integer codes FaceChecker returns
 * and ElvetiaManager turns into tips, and the limits those checks compare against.
 */
package com.elvetia.voicenet;

public class FOSSilentKeys {

    public final static String AREA_SMALL = "area_small";
    public final static String AREA_LARGE = "area_large";
    public final static String DARK = "dark";
    public final static String BRIGHT = "bright";
    public final static String IS_MULTI_FACE = "is_multi_face";
    public final static String FACE_COUNT = "face_count";
    public final static String FACE_STATUS = "face_status";
    public final static String ERROR = "error";
    public final static String DET_RESULT = "det_result";

    public final static String SECRET_KEY = "LicenseSecret";
    public final static String FACE_SCORE = "face_score";

    public final static String FACE_CHECK_RESULT = "face_check_result";

    /**
     * Returned when no usable face is found; it differs from 0, which FaceChecker returns when
     * every check passes.
     */
    public final static int FACE_NULL = -1;

    public final static int FACE_DISTANCE = 1;
    public final static int FACE_SIZE_LARGE = 2;
    public final static int FACE_SIZE_SMALL = 3;
    public final static int FACE_BRIGHTNESS_DARK = 4;
    public final static int FACE_BRIGHTNESS_LIGHT = 5;
    public final static int FACE_DIM = 6;
    public final static int FACE_MULTI = 7;
    public final static int FACE_ORIENTATION = 8;

    /**
     * Bounds on face-box area divided by frame area, so a face must cover 25 to 40 percent of the
     * frame.
     */
    public final static float FACE_LIMIT_MIN=0.25f;
    public final static float FACE_LIMIT_MAX=0.4f;

    /**
     * Bounds for the brightness value given to FaceChecker; values outside 100 to 210 are reported
     * as dark or light.
     */
    public final static float FACE_LIMIT_DARK = 100.f;
    public final static float FACE_LIMIT_LIGHT = 210.f;
}
