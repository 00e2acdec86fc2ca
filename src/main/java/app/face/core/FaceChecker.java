/*
 * Runs one face liveness session and reports its progress to a DetectCallback. The constructor
 * stores the context, frame source and option map. prepare() reads the app id and key, builds the
 * engine, starts the source, creates the detector and authorizes the engine, so it must run before
 * startWorking(); without it, startWorking() reports error 1102. Detector hooks are forwarded as
 * numbered messages through a main-looper handler. When detection stops, resultMap is either
 * delivered as is, or the first frame in imageBuffer is encrypted and posted for online
 * verification before onFinish gets the map.
 */
package app.face.core;

import app.buffer.FrameSource;
import app.engine.Engine;
import app.engine.SilentEngine;
import app.face.core.detect.FaceDetector;
import app.request.NetworkRequester;
import app.util.AesCipher;
import app.util.DeviceId;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.elvetia.voicenet.engine.Image;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import log.Logger;
import log.MapUtils;

import org.json.JSONObject;

public final class FaceChecker {

    /**
     * Held weakly, so get() returns null once the Context is collected; prepare and postData pass
     * on whatever get() returns.
     */
    private final WeakReference<Context> context;

    private String appKey;
    private String appId;

    /**
     * initSource comes from the constructor; initializeFaceDetection starts it and copies it to
     * workSource, which the detector obtains through createVideoSource.
     */
    private FrameSource initSource;
    private FrameSource workSource;

    private Engine engine;
    private Map<String, Object> options;
    private FaceDetector detector;

    private CallbackHandler handler;

    /**
     * Set false by the constructor and startWorking, and true by finishWorking and cancel; only
     * isFinished reads it.
     */
    private boolean finished;

    /**
     * Read from the options in prepare(), since finishWorking and cancel empty them before
     * onStopped.
     */
    private boolean checkOffline;

    /**
     * Raw bytes of the most recently collected frames; postData sends only element 0. If no frames
     * were collected, get(0) throws and the session ends with error 1015.
     */
    private final List<byte[]> imageBuffer = new ArrayList<>();

    /**
     * Starts empty. notifyResult replaces it with the detector's own map object, startWorking may
     * clear it to hold an error, and postData adds face_score or error to whichever map is
     * current.
     */
    private Map<String, Object> resultMap = new HashMap<>();

    /**
     * Delivers callbacks on the main thread whatever thread sends them, using codes 1 start, 2
     * detect result, 3 stop, 4 finish, 5 frames and 6 processing. The owner is held weakly, so a
     * pending message does not keep the checker alive; after collection, messages are dropped and
     * reported as error 1015.
     */
    private static class CallbackHandler extends Handler {
        private boolean cancelled = false;

        private DetectCallback callback;

        private final WeakReference<FaceChecker> owner;

        CallbackHandler(FaceChecker parent) {
            super(Looper.getMainLooper());
            owner = new WeakReference<>(parent);
        }

        void setCallback(DetectCallback param) {
            callback = param;
        }

        @Override
        public void handleMessage(Message msg) {
            FaceChecker checker = owner.get();
            // Once cancelled, only stop (3) and finish (4) messages still get through.
            boolean allowMessage = !cancelled || (msg.what == 3 || msg.what == 4);
            // When a message is dropped, error 1015 is reported through onFinish, provided a
            // callback is set.
            if (checker == null || !allowMessage || callback == null) {
                Logger.debug("silentChecker:" + checker + ",mSilentListener:" + this.callback);
                if (callback != null) {
                    // A fresh map carries the 1015 report, so the checker's resultMap is left
                    // unchanged.
                    Map<String, Object> resultMap = new HashMap<String, Object>();
                    resultMap.put("error", new ErrorInfo(1015));
                    callback.onFinish(resultMap);
                }
                return;
            }
            // Codes other than 1 to 6 are ignored silently.
            switch (msg.what) {
                case 1:
                    callback.onStart();
                    break;
                case 2:
                    callback.onDetectResult((Map) msg.obj);
                    break;
                case 3:
                    callback.onStop();
                    break;
                case 4:
                    callback.onFinish((Map) msg.obj);
                    break;
                case 5:
                    callback.onFrames((List) msg.obj);
                    break;
                case 6:
                    callback.onProcessing();
                    break;
            }
        }

        void sendDidStart() {
            Message.obtain(this, 1).sendToTarget();
        }

        void sendDetectResult(Map resultMap) {
            Message.obtain(this, 2, resultMap).sendToTarget();
        }

        void sendDidStop() {
            Message.obtain(this, 3).sendToTarget();
        }

        void sendImages(List images) {
            Message.obtain(this, 5, images).sendToTarget();
        }

        void sendFinish(Map resultMap) {
            Message.obtain(this, 4, resultMap).sendToTarget();
        }

        void sendWillStop() {
            Message.obtain(this, 6).sendToTarget();
        }

        /**
         * Calls the callback directly on the caller's thread rather than through a message, so a
         * callback must already be set.
         */
        int getFaceState() {
            return callback.getFaceState();
        }
    }

    /**
     * The parameters map is kept by reference. prepare() writes into it, and
     * finishWorking()/cancel() clear it, so the caller's map changes too.
     */
    public FaceChecker(Context appContext, FrameSource source, Map<String, Object> parameters) {
        Logger.info("SilentChecker");
        getVersion();
        context = new WeakReference<>(appContext);
        finished = false;
        options = parameters;

        this.initSource = source;

        handler = new CallbackHandler(this);
    }

    /**
     * Returns a fixed string and logs it; the constructor calls it only for that log line.
     */
    public String getVersion() {
        String version = "1.0.0";
        Logger.info("getVersion | libVersion:" + version);
        return version;
    }

    public void setCallback(DetectCallback callback) {
        if (handler != null) {
            handler.setCallback(callback);
        } else {
            Logger.debug("mCallbackHandler is null");
        }
    }

    /**
     * Returns null on success or an ErrorInfo. The app id is checked before the key, so when both
     * are missing the id error (1002) is returned. The id, key and context are written back into
     * options for SilentEngine. The source is started and the detector is built before
     * authorization, even when checkInit then fails.
     */
    public Object prepare() {
        Logger.info(" prepare()");
        appId = MapUtils.getString(options, "ELVETIA_APPID", "");
        if (context == null) {
            return new ErrorInfo(1002, "context");
        }
        if (TextUtils.isEmpty(appId)) {
            return new ErrorInfo(1002, "校验Key未设置");
        }

        appKey = MapUtils.getString(options, "ELVETIA_APPKEY", "");
        if (context == null) {
            return new ErrorInfo(1002, "context");
        }
        if (TextUtils.isEmpty(appKey)) {
            return new ErrorInfo(1002, "校验Key未设置");
        }

        checkOffline = MapUtils.getBoolean(options, "checkOffline", false);
        options.put("context", context.get());
        options.put("ELVETIA_APPID", appId);
        options.put("ELVETIA_APPKEY", appKey);

        // The engine gets the same map object that finishWorking and cancel later clear.
        engine = new SilentEngine(options);

        initializeFaceDetection();
        return checkInit();
    }

    /**
     * Clears the finished flag before starting. Without a detector, error 1102 goes to onFinish
     * through message 4, replacing whatever resultMap held.
     */
    public void startWorking() {
        Logger.info(" startWorking() ");
        finished = false;
        if (detector != null) {
            detector.startDetection();
        } else {
            ErrorInfo errorInfo = new ErrorInfo(1102);
            resultMap.clear();
            resultMap.put("error", errorInfo);
            handler.sendFinish(resultMap);
        }
    }

    public void finishWorking() {
        finished = true;
        Logger.info(" finishWorking() ");
        if (options != null) {
            // The options map is emptied before detection ends; onStopped uses the checkOffline
            // that prepare() read.
            options.clear();
        }
        if (detector != null) {
            detector.finishDetection();
        }
    }

    /**
     * Differs from finishWorking only in calling cancelDetection instead of finishDetection.
     */
    public void cancel() {
        Logger.info(" cancel() ");
        finished = true;
        if (options != null) {
            options.clear();
        }
        if (detector != null) {
            detector.cancelDetection();
        }
    }

    public boolean isFinished() {
        return finished;
    }


    /**
     * Expects engine.authorize() to return JSON. A "code" of 0 gives null. Any other code, or a
     * missing one (read as -1), gives 1014 with "msg"; for example {"code":3,"msg":"x"} gives
     * ErrorInfo(1014,"x"). A parse failure or exception gives 1014 with no message.
     */
    private Object checkInit() {
        try {
            String result = engine.authorize();
            Logger.info("initResult:" + result);
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optInt("code", -1);
            if (code == 0) {
                return null;
            } else {
                String msg = jsonObject.optString("msg");
                return new ErrorInfo(1014, msg);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.debug(ex.getMessage());
            return new ErrorInfo(1014);
        }
    }


    /**
     * The anonymous detector gets the shared source and engine and maps its hooks onto handler
     * messages: prepareDetection to 1, notifyProgress to 2, releaseResources to 3 and
     * onFramesCollected to 5. onStopped sends 4, or sends 6 and then calls postData.
     */
    private void initializeFaceDetection() {
        Logger.info(" initializeFaceDetection() ");

        initSource.start();

        workSource = initSource;

        detector = new FaceDetector(options) {
            @Override
            public FrameSource createVideoSource() {
                return workSource;
            }

            @Override
            public Engine createProcessor() {
                return engine;
            }

            @Override
            public void prepareDetection() {
                Logger.info(" didStartWorking ");
                handler.sendDidStart();
            }

            @Override
            public void releaseResources() {
                Logger.info(" willStopWorking ");
                handler.sendDidStop();
            }

            // Detector progress reaches the callback's onDetectResult.
            @Override
            public void notifyProgress(Map<String, Object> progress) {
                Logger.info(" onNewFaceStatus ");
                handler.sendDetectResult(progress);
            }

            @Override
            public void notifyResult(Map<String, Object> resultMap) {
                Logger.info(" onResult ");
                // Replaces rather than merges, so any earlier entries in the old map are dropped.
                FaceChecker.this.resultMap = resultMap;
            }

            @Override
            public void onFramesCollected(List<Image> images) {
                Logger.info(" onCollectImages ");
                // The buffer is reused, so the callback gets a copy that the next collection
                // leaves alone.
                imageBuffer.clear();
                for (Image image : images) {
                    imageBuffer.add(image.getData());
                }
                handler.sendImages(new ArrayList<>(imageBuffer));
            }

            @Override
            public void onStopped() {
                Logger.info(" didStopWorking ");
                // A prior error or offline mode ends the session with the local result. Otherwise
                // the callback gets onProcessing, and the first frame is verified online.
                if (resultMap.get("error") != null || checkOffline) {
                    handler.sendFinish(resultMap);
                } else {
                    handler.sendWillStop();
                    // postData runs on the thread that called onStopped, network request included,
                    // and onFinish is sent only after it returns.
                    postData();
                }
            }

            @Override
            public int getFaceState() {
                return handler.getFaceState();
            }

        };
    }


    /**
     * Builds JSON with the Base64 photo of the first frame, a trans_id (installation id, "_",
     * random UUID) and a local-time trade_date of 14 digits, e.g. 20240102030405. The JSON is
     * AES-encrypted with the Base64-decoded app key, Base64-encoded again and posted with app_key
     * set to appId. On success=true with data.code "0", face_score is set from data.score. Another
     * numeric code becomes that error, an empty code becomes 1015, and success=false becomes 1003
     * with errorMsg. Any exception also becomes 1015. onFinish is sent in every case.
     */
    private void postData() {
        // Logs only whether a key is present, masked, never its value.
        Logger.info("postData appkey " + (this.appKey == null ? null : "***"));
        String postUrl = "https://api.vendor.example/antispoofingApi/face/v8/faceVerify";
        try {
            //获取数据
            UUID uuid = UUID.randomUUID();
            // Logs the UUID's length rather than its value.
            Logger.info("uuid is " + uuid.toString().length());
            long timeInMillis = System.currentTimeMillis();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String formatDate = simpleDateFormat.format(new Date(timeInMillis));
            // Base64.DEFAULT inserts line breaks into the encoded photo.
            String base64Image = Base64.encodeToString(imageBuffer.get(0), Base64.DEFAULT);
            JsonObject dataObj = new JsonObject();
            dataObj.addProperty("photo", base64Image);
            dataObj.addProperty("trans_id", DeviceId.getInstallationId(context.get()) + "_" + uuid.toString());
            dataObj.addProperty("trade_date", formatDate);
            String dataStr = dataObj.toString();

            // A key that is not valid Base64 throws here, which the catch turns into error 1015.
            byte[] aesKey = Base64.decode(this.appKey, Base64.DEFAULT);

            byte[] encryptByte = AesCipher.encrypt(dataStr, aesKey);
            byte[] base64Array = Base64.encode(encryptByte, Base64.DEFAULT);
            JsonObject postObj = new JsonObject();
            postObj.addProperty("app_key", appId);
            // Base64 output is ASCII, so the platform default charset used by new String does not
            // alter it.
            postObj.addProperty("data_content", new String(base64Array));
            NetworkRequester requester = new NetworkRequester();
            String result = requester.request(postUrl, postObj.toString());
            Logger.info("result is " + result);
            JSONObject json = new JSONObject(result);
            boolean success = json.optBoolean("success", false);
            if (success) {
                // When success is true but "data" is absent, the next line throws and the result
                // becomes error 1015.
                JSONObject dataResultObj = json.optJSONObject("data");
                String errorCode = dataResultObj.optString("code");
                if (!TextUtils.isEmpty(errorCode)) {
                    // A non-numeric code throws NumberFormatException, which ends as 1015; for
                    // example "2001" becomes ErrorInfo(2001).
                    int error = Integer.parseInt(errorCode);
                    if (error == 0) {
                        resultMap.put("face_score", dataResultObj.optString("score"));
                    } else {
                        ErrorInfo errorInfo = new ErrorInfo(error);
                        resultMap.put("error", errorInfo);
                    }
                } else {
                    resultMap.put("error", new ErrorInfo(1015));
                }
            } else {
                String errorMessage = json.optString("errorMsg");
                ErrorInfo errorInfo = new ErrorInfo(1003, errorMessage);
                resultMap.put("error", errorInfo);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            resultMap.put("error", new ErrorInfo(1015));
        }
        handler.sendFinish(resultMap);
    }


}
