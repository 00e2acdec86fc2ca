/*
 * Loads the native library elvetia_silent when the class loads and exposes its routines as static
 * methods. initEngine checks that load, calls one of two native initializers and passes back their
 * string result. The wrappers collectImages and setFaceRange add class-level locking and logging,
 * while imageDetect works on a caller-supplied FaceInfo.
 */
package com.elvetia.voicenet.engine;

import log.Logger;
import log.MapUtils;
import app.util.EngineKeys;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

public class FOSSilentEngine {

    /**
     * Set true after any initEngine call that gets past the library check, whatever the native
     * result string says.
     */
    public static boolean initialized = false;

    public static boolean libraryLoaded;

    static {
        // Catching Throwable keeps a missing or broken library from failing class loading; the
        // outcome is stored in libraryLoaded for initEngine to check.
        try {
            System.loadLibrary("elvetia_silent");
            libraryLoaded = true;
        } catch (Throwable e) {
            libraryLoaded = false;
            Logger.info("loadLibrary failed" + e.getMessage());
        }
    }

    /**
     * 引擎初始化
     */
    public synchronized static String initEngine(Map<String, Object> map) {

        Logger.info("FOSSilentEngine init" + initialized);
        // A repeat call is only logged; initialization still runs again.
        if (initialized) {
            Logger.info("FOSSilentEngine init, pass");
        }
        // Returns a fixed JSON error with code 20013 before any native method is reached.
        if (!libraryLoaded) {
            return "{\"code\":20013,\"msg\":\"动态库加载失败\"}";
        }
        String license = MapUtils.getString(map, "LicenseSecret", "");
        Context context = (Context) map.get("context");
        String ret = "";
        // When EngineKeys.ready is set, an empty license or null context yields code 10013 and
        // initDetector is skipped; otherwise init receives both with no check.
        if (EngineKeys.ready) {
            if (TextUtils.isEmpty(license) || context == null) {
                return "{\"code\":10013,\"msg\":\"校验Key未设置\"}";
            } else {
                ret = initDetector(context, license);
            }
        } else {
            ret = init(context, license);
        }

        Logger.info("initNativeEngine result:" + ret);
        Logger.info(" detVersion:" + getVersionNum());
        initialized = true;
        return ret;
    }


    /**
     * 采集图片
     */
    public synchronized static List<Image> collectImages(int num, long lastTimestamp) {
        return getCollectedImages(num, lastTimestamp);
    }


    /**
     * 设置人脸百分大小
     */
    public synchronized static int setFaceRange(float minFacePercent, float maxFacePercent) {
        Logger.info("setFacePercent minFacePercent:" + minFacePercent + ",maxFacePercent:" + maxFacePercent);
        return setFacePercent(minFacePercent, maxFacePercent);
    }


    /**
     * nv21-图像检测
     */
    public native static int imageDetect(int width, int height, byte[] nv21, int cols, FaceInfo faceInfo);

    public static native int releaseDetector();

    /**
     * 获取已采集的图片
     */
    public static native List<Image> getCollectedImages(int num, long lastTimestamp);


    /**
     * 初始化引擎
     */
    public static synchronized native String init(Context context, String license);

    /**
     * 初始化引擎
     */
    public static synchronized native String initDetector(Context context, String license);


    /**
     * 设置人脸百分大小
     */
    public static synchronized native int setFacePercent(float minFacePercent, float maxFacePercent);


    /**
     * 获取引擎版本
     */
    public static synchronized native String getVersionNum();

}
