/*
 * Runs one face liveness session on an RTC engine. init tears down any earlier session, starts the
 * native side, registers orientation sensors, and builds a detector fed by frames that native code
 * pushes into a FrameBuffer. A background thread prepares the detector and reports to the handler,
 * which either arms a 20-second timeout or publishes an initialization error. The detector starts
 * only once the sensors show the phone held upright. Its callbacks become tip text and a final
 * JSON result, all published as extension properties through sendStatus.
 */
package com.elvetia.voicenet;

import app.face.core.DetectCallback;
import app.face.core.ErrorInfo;
import app.face.core.FaceChecker;
import app.buffer.FrameBuffer;
import log.Logger;
import sdk.alive.base.net.CallManager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;

import io.agora.rtc2.RtcEngine;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ElvetiaManager implements SensorEventListener {

    /**
     * Holds the latest frames from the detector's onFrames callback; onFinish packs them into the
     * success result.
     */
    public List<byte[]> frameImages;
    public static String textKey = "bef_elvetia_alive_text";
    public static String preErrorKey = "bef_elvetia_alive_preerror";
    /**
     * Time of the last accepted init in epoch milliseconds, used to ignore repeated calls.
     */
    public Long lastInitTime=0L;

    /**
     * Chooses the sensor path: pitch from accelerometer plus magnetometer when true, raw
     * accelerometer thresholds otherwise.
     */
    public boolean hasMagnetometer;

    public Sensor accelerometer;// 加速度传感器
    public Sensor magnetometer;// 磁场传感器
    public SensorManager sensorManager;
    /**
     * Once set, later upright readings do not start the detector again; destroy clears it.
     */
    public boolean started = false;// 是否开始检测
    /**
     * Set when prepare succeeds; the magnetometer path checks pitch only while this is true.
     */
    public boolean waiting;

    public float[] accelValues;
    public float[] magneticValues;

    public FrameBuffer frameBuffer;

    //主进程，返回执行后的消息
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The preparing thread in init posts these: 1 on success, and 2 with an ErrorInfo on
            // failure.
            switch (msg.what) {
                case 1://创建完毕
                    // After 20 seconds the posted task cancels the detector if it was started and
                    // has not finished. onFinish, a passing result and destroy all remove this
                    // task first.
                    waiting = true;
                    //开始计时Handler
                    handler.postDelayed(() -> {
                        Logger.info("timeout" + detector.isFinished());
                        if (started) {
                            if(!detector.isFinished())
                                detector.cancel();
                        }

                    }, 1000 * 20);
                    break;
                case 2://失败
                    ErrorInfo data = (ErrorInfo) msg.obj;
                    int errorCode = data.getCode();
                    JSONObject jsObj = new JSONObject();
                    String error = "初始化失败:" + data.getMessage();
                    int resultCode = -1;
                    // Error code 1010 maps to resultcode 0 and every other code to -1, the same
                    // mapping that onFinish uses.
                    if (errorCode == 1010) {
                        resultCode = 0;
                    }
                    try {
                        jsObj.put("errorcode", data.getCode());
                        jsObj.put("tips", error);
                        jsObj.put("resultcode", resultCode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    sendStatus(getPreErrorKey(),
                            jsObj.toString());
                    break;
            }
        }
    };

    public static String getTextKey() {
        return textKey;
    }

    public RtcEngine rtcEngine;
    public FaceChecker detector;

    public void init(Context applicationContext, RtcEngine rtcEngine,String appId,String appKey) {
        // abs keeps the gap positive even if the clock moved back. lastInitTime starts at 0, so a
        // first call passes, while a second call 300 ms later returns without doing anything.
        long sinceLastInit=Math.abs(lastInitTime - System.currentTimeMillis());
        Logger.info("ElvetiaManager init "+sinceLastInit);
        if(sinceLastInit<500){
            return;
        }
        lastInitTime=System.currentTimeMillis();
        // Clears any earlier session first: sensors, pending timeout, running detector and frame
        // buffer.
        this.destroy();

        this.rtcEngine = rtcEngine;
        initJNI(null);

        this.contextRef = new WeakReference<>(applicationContext);
        // The buffer is created once and kept across sessions; destroy only stops it.
        if (frameBuffer == null) {
            frameBuffer = new FrameBuffer();
        }

        /** 初始化传感器 */
        sensorManager = (SensorManager) contextRef.get()
                .getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);// 加速度传感器
        magnetometer = sensorManager
                .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // registerListener returns false when the sensor is missing, so these flags record which
        // sensors actually report.
        boolean hasAcc =
                sensorManager.registerListener(this, accelerometer,
                        SensorManager.SENSOR_DELAY_UI);
        hasMagnetometer = sensorManager.registerListener(this, magnetometer,
                SensorManager.SENSOR_DELAY_UI);

        if (hasAcc) {
            sendStatus(textKey, "请在检测框中露出人脸");
        } else {
            sendStatus(textKey, "缺少相关传感器");
        }

        HashMap<String, Object> config = new HashMap<>();
        config.put("ELVETIA_APPID", appId);
        config.put("ELVETIA_APPKEY", appKey);

        // The app id and key reach the detector only through this config map.
        this.detector = new FaceChecker(contextRef.get(), frameBuffer, config);

        detector.setCallback(new DetectCallback() {
            @Override
            public void onStart() {
                sendStatus(textKey, "请对准摄像头");
            }

            @Override
            public void onDetectResult(Map<String, Object> map) {
                // Results that arrive after the detector has finished are ignored, so no tip
                // overwrites the final message.
                if(!detector.isFinished())
                    handleDetectResult(map);
            }

            @Override
            public void onStop() {
            }

            @Override
            public void onFrames(List<byte[]> images) {
                frameImages = images;
            }

            @Override
            public void onFinish(Map<String, Object> result) {
                Logger.info(" onFinish  ");

                handler.removeCallbacksAndMessages(null);

                ErrorInfo errorInfo = (ErrorInfo) result.get(FOSSilentKeys.ERROR);
                Logger.info(" onFinish 1  " + errorInfo);

                JSONObject jsonObject = new JSONObject();

                String tips;
                // A non-null ErrorInfo under ERROR marks failure, giving result "1" with
                // errorcode, tips, resultcode, and score when present. Otherwise result is "0",
                // and any collected frames go under imageResult in Gson form.
                if (errorInfo != null) {
                    if (errorInfo.getCode() == 1010) {
                        tips = "检测失败:长时间未检测到人像信息,请重试";
                    } else {
                        tips = "检测失败:" + errorInfo.getMessage();
                    }

                    int resultCode = -1;

                    if (errorInfo.getCode() == 1010) {
                        resultCode = 0;
                    }

                    try {
                        jsonObject.put("result", "1");
                        jsonObject.put("errorcode", errorInfo.getCode());
                        jsonObject.put("tips", tips);
                        jsonObject.put("resultcode", resultCode);

                        if (result.containsKey(FOSSilentKeys.FACE_SCORE)) {
                            jsonObject.put("score", result.get(FOSSilentKeys.FACE_SCORE));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    tips = "检测成功:检测通过";

                    try {
                        jsonObject.put("result", "0");
                        if (frameImages!= null
                                && frameImages.size() > 0) {

                            // Gson writes each byte array as a JSON array of numbers, so
                            // imageResult is a JSON string nested inside the outer object.
                            FOSCheckResult checkResult = new FOSCheckResult(0, tips, frameImages);
                            Gson gson = new Gson();
                            String jsonResult = gson.toJson(checkResult);
                            jsonObject.put("imageResult", jsonResult);
                        }

                        if (result.containsKey(FOSSilentKeys.FACE_SCORE)) {
                            jsonObject.put("score", result.get(FOSSilentKeys.FACE_SCORE));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The tip is sent first under the text key, then the result JSON under the result
                // key.
                sendStatus(getTextKey(), tips);
                sendStatus("bef_elvetia_alive_result", jsonObject.toString());
                handler.removeCallbacksAndMessages(null);
            }

            @Override
            public void onProcessing() {
                sendStatus(textKey, "正在处理");
            }

            @Override
            public int getFaceState() {
                // Lets the detector read the orientation state the sensor callbacks last set: 1
                // when upright, 0 when not.
                return faceState;
            }
        });

        // prepare runs off the handler's thread, and its outcome is posted back to handler, whose
        // Looper is the one current when this manager was built.
        new Thread(() -> {
            Object prepareResult = detector.prepare();
            if (prepareResult instanceof ErrorInfo) {
                Message.obtain(handler, 2, prepareResult).sendToTarget();
            } else {
                Message.obtain(handler, 1).sendToTarget();
            }
        }).start();
    }

    static {
        // Runs when the class initializes, before any native method such as initJNI can be called.
        System.loadLibrary("native-alive-lib");
    }

    public WeakReference<Context> contextRef;

    public int faceState = 0;

    public static String getPreErrorKey() {
        return preErrorKey;
    }

    public final native String initJNI(Context contextRef);

    /**
     * this method will be called by jni
     */
    public void callbackFromJni(int width, int height, int rotation, byte[] data) {
        // Frames arriving before the first init are dropped, since frameBuffer is still null.
        if (null != frameBuffer) {
            frameBuffer.addFrame(width, height, rotation, data);
        }
    }

    /**
     * 用于传感器回调。
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (hasMagnetometer) {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                accelValues = sensorEvent.values;
            }
            if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magneticValues = sensorEvent.values;
            }

            // Both vectors must have arrived at least once. Until then, and until prepare
            // succeeds, readings are only stored.
            if (accelValues != null && magneticValues != null ) {
                if(waiting) {
                    float[] rotationMatrix = new float[9];
                    float[] inclinationMatrix = new float[9];
                    // getRotationMatrix returns false when the readings give no usable rotation,
                    // for example in free fall, and the reading is then skipped.
                    boolean sensorFlag = SensorManager
                            .getRotationMatrix(rotationMatrix, inclinationMatrix, accelValues,
                                    magneticValues);
                    if (sensorFlag && waiting) {
                        // 存储每个坐标轴上的旋转弧度
                        float[] orientation = new float[3];
                        // 填充fvs数组（调用该函数会覆盖原有内容）,进行提取方向
                        SensorManager.getOrientation(rotationMatrix, orientation);
                        float pitch = orientation[1];// -1.571~1.571
                        checkPitch(pitch);
                    }
                }
            }
        } else {
            // Without a magnetometer, raw accelerometer values in m/s² are tested. An absolute z
            // above 8 means lying flat, an absolute x above 7 with absolute y under 4 means on its
            // side, and y below -4 means upside down. Held upright, y is near 9.8 and x and z are
            // near 0, so the detector starts.
            float sensorX = sensorEvent.values[0];
            float sensorY = sensorEvent.values[1];
            float sensorZ = sensorEvent.values[2];
            if (sensorZ > 8 || sensorZ < -8 || (sensorX > 7 && sensorY > -4 && sensorY < 4)
                    || (sensorX < -7 && sensorY > -4 && sensorY < 4)
                    || (sensorY < -4)) {
                sendStatus(textKey, "请保持手机竖直");
                faceState = 0;
            } else {
                if (!started) {
                    if (detector != null) {
                        started = true;
                        detector.startWorking();
                    }
                }
                faceState = 1;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    public void destroy() {
        Logger.info("destroy " + waiting);
        started = false;
        waiting = false;

        // Removes the timeout and any prepare result not yet handled.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);

        //释放传感器
        if (sensorManager != null) {
            sensorManager.unregisterListener(this, accelerometer);
            sensorManager.unregisterListener(this, magnetometer);
        }
        sensorManager = null;

        if (detector != null) {
            if(!detector.isFinished()){
                detector.cancel();
            }
        }

        contextRef = null;
        rtcEngine = null;

        // Stopping the buffer drops queued frames, rejects new ones, and makes poll return
        // placeholder frames to the consumer.
        if (frameBuffer != null) {
            frameBuffer.stop();
        }
        CallManager.reset();

    }

    public final void handleDetectResult(Map<String, Object> map) {
        // A map without DET_RESULT throws NullPointerException when the value is unboxed.
        boolean detSuccess = (boolean) map.get(FOSSilentKeys.DET_RESULT);
        Logger.info("detSuccess is " + detSuccess);
        if (!detSuccess) {
            String tips = "";
            // Each failing check code becomes a tip; unknown codes, including FACE_NULL, fall back
            // to the framing tip.
            int faceCheckResult = (int) map.get(FOSSilentKeys.FACE_CHECK_RESULT);
            if (faceCheckResult == FOSSilentKeys.FACE_SIZE_LARGE) {
                tips = "请远离一点";
            } else if (faceCheckResult == FOSSilentKeys.FACE_SIZE_SMALL) {
                tips = "请靠近一点";
            } else if (faceCheckResult == FOSSilentKeys.FACE_BRIGHTNESS_LIGHT) {
                tips = "环境过亮";
            } else if (faceCheckResult == FOSSilentKeys.FACE_BRIGHTNESS_DARK) {
                tips = "环境过暗";
            } else if (faceCheckResult == FOSSilentKeys.FACE_MULTI) {
                tips = "请单人进入";
            } else if (faceCheckResult == FOSSilentKeys.FACE_DISTANCE) {
                tips = "请在检测框中露出人脸";
            } else if (faceCheckResult == FOSSilentKeys.FACE_DIM) {
                tips = "请保持稳定";
            } else if (faceCheckResult == FOSSilentKeys.FACE_ORIENTATION) {
                tips = "请保持手机竖直";
            } else {
                tips = "请在检测框中露出人脸";
            }
            sendStatus(textKey, tips);
        } else {
            // A passing result cancels the timeout and tells the detector to finish.
            handler.removeCallbacksAndMessages(null);
            detector.finishWorking();
        }
    }

    public final void sendStatus(String key, String text) {
        // After destroy rtcEngine is null, so late callbacks publish nothing.
        if (this.rtcEngine != null) {
            this.rtcEngine.setExtensionProperty("elvetia", "alive", key, text);
        }
    }

    public final void checkPitch(float pitch) {
        // Pitch is in radians and about -1.571 when the phone stands upright, so this accepts
        // roughly -97 to -63 degrees. Readings outside that range set faceState to 0 and show the
        // upright tip only while the detector has not started.
        if (pitch < -1.1F && pitch > -1.7F) {
            if (!started) {
                if (detector != null) {
                    started = true;
                    detector.startWorking();
                }
            }
            faceState = 1;
        } else {
            //角度不正，处理方式
            if (!started) {
                sendStatus(textKey, "请保持手机竖直");
            }
            faceState = 0;
        }
    }
}
