/*
 * Grades one detected face against the frame it came from, checking in a fixed order: the detector
 * code, the box's distance from each frame edge, face area relative to frame area, brightness,
 * blur count, and orientation state. The first failing check decides which FOSSilentKeys code is
 * returned, and 0 means every check passed. The class keeps no state and is shared through a
 * holder-class singleton.
 */
package app.util;

import com.elvetia.voicenet.FOSSilentKeys;

import app.buffer.FrameSource;
import log.Logger;

/**
 * 人脸位置、大小与亮度检查
 */
public class FaceChecker {
    public FaceChecker() {

    }

    public static FaceChecker getInstance() {
        return Holder.getInstance();
    }

    /*
     * 单例模式——静态内部类
     */
    public static class Holder{
        /**
         * Created once, on first access to Holder, under the JVM's class-initialization lock.
         */
        public static final FaceChecker INSTANCE = new FaceChecker();
        public static FaceChecker getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Any nonzero code yields FACE_NULL. rotation only affects how positionLevel maps the box onto
     * the frame.
     */
    public int checkFace(int code, float[] bounds, FrameSource.Frame frame, int rotation, float brightness,int blur,int faceState) {
        if (code != 0) {
            return FOSSilentKeys.FACE_NULL;
        }
        int result = positionLevel(bounds, frame, rotation);
        if (result == 0) {
            return FOSSilentKeys.FACE_NULL;
        }
        if (result == 1) {
            return FOSSilentKeys.FACE_DISTANCE;
        }
        result = sizeLevel(bounds, frame);
        if (result == 0) {
            return FOSSilentKeys.FACE_NULL;
        }
        if (result == 1) {
            return FOSSilentKeys.FACE_SIZE_SMALL;
        }
        if (result == 2) {
            return FOSSilentKeys.FACE_SIZE_LARGE;
        }
        result = brightnessLevel(brightness);
        if (result == 0) {
            return FOSSilentKeys.FACE_BRIGHTNESS_DARK;
        }
        if (result == 1) {
            return FOSSilentKeys.FACE_BRIGHTNESS_LIGHT;
        }
        if(!isValidCount(blur)){
            return FOSSilentKeys.FACE_DIM;
        }

        if(faceState==0){
            return FOSSilentKeys.FACE_ORIENTATION;
        }

        if (code == 0) {
            return 0;
        }

        return FOSSilentKeys.FACE_NULL;
    }

    public final boolean isValidCount(int count) {
        boolean result = false;
        if (count >= 1) {
            result = true;
        }
        return result;
    }

    public final int brightnessLevel(float brightness) {
        int error = 2;

        // With limits 100 and 210, a brightness of 95 gives 0 (dark), 230 gives 1 (light), and any
        // value from 100 to 210 inclusive gives 2.
        if (brightness < FOSSilentKeys.FACE_LIMIT_DARK) {
            error = 0;
        } else if (brightness > FOSSilentKeys.FACE_LIMIT_LIGHT) {
            error = 1;
        }
        return error;
    }

    public final int sizeLevel(float[] bounds, FrameSource.Frame frame) {
        // Null or short bounds, a null frame, or a zero-sized frame all give 0, which checkFace
        // reports as FACE_NULL.
        if (bounds == null || bounds.length <= 3||frame==null) {
            return 0;
        }
        int height = frame.getHeight();
        int width = frame.getWidth();

        if (height == 0 || width == 0) {
            return 0;
        }
        int errorType = -1;

        // This is face area over frame area. A 300 by 300 box in a 640 by 480 frame gives 90000 /
        // 307200 ≈ 0.29, which is between 0.25 and 0.4, so the result is 3.
        float rate = (bounds[2] * bounds[3]) / (height * width);

        if (rate < FOSSilentKeys.FACE_LIMIT_MIN) {
            errorType = 1;
        } else if (rate > FOSSilentKeys.FACE_LIMIT_MAX) {
            errorType = 2;
        } else {
            errorType = 3;
        }

        return errorType;
    }

    /**
     * 计算脸部位置的接口
     *
     * @param bounds 人脸框坐标，分为 x,y,width,height
     * @param frame  人脸
     * @param angle  拍摄角度
     * @return 结果 0 异常， 1 检测不到人脸 2 人脸位置准确
     */
    public final int positionLevel(float[] bounds, FrameSource.Frame frame, int angle) {
        if (bounds == null || bounds.length <= 3 || frame == null) {
            return 0;
        }

        int height = frame.getHeight();
        int width = frame.getWidth();

        if (height == 0 || width == 0) {
            return 0;
        }

        float left, right, top, bottom;
        float x = bounds[0];
        float y = bounds[1];
        float faceWidth = bounds[2];
        float faceHeight = bounds[3];

        // For rotation 90 or 270, x is measured against frame width and y against height.
        // Otherwise the two sides are swapped.
        if (rotationLevel(angle) == 1) {
            left = x / width;
            right = (width - x - faceWidth) / width;
            top = y / height;
            bottom = (height - y - faceHeight) / height;
        } else {
            left = x / height;
            right = (height - x - faceWidth) / height;
            top = y / width;
            bottom = (width - y - faceHeight) / width;
        }
        Logger.info("left is " + left + ", right is " + right + ", top is " + top
                +",bottom is "+bottom);

        // Each margin is a fraction of a frame side. With width 480, height 640, rotation 90 and
        // box (100, 150, 280, 300), left and right are about 0.21, top 0.23 and bottom 0.30, so 2
        // is returned. A top margin under 0.2 would give 1.
        if (left < 0.02 || right < 0.02 || top < 0.2 || bottom < 0.08) {
            return 1;
        }

        return 2;
    }

    /**
     * 判断拍摄方式 0 为竖直拍摄，1为水平拍摄
     */
    public final int rotationLevel(int rotation) {
        Logger.info("rotationImage angle IS " + rotation);

        int level = 0;
        if (rotation == 90 || rotation == 270) {
            level = 1;
        }
        return level;
    }
}
