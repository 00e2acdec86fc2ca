/*
 * Runs face detection on a background thread, pulling frames from a FrameSource and passing each
 * to an Engine and then FaceChecker. Per-frame progress and a final result go out through abstract
 * hooks that a subclass supplies. startDetection resets per-run state and launches
 * DetectionThread; finishDetection and cancelDetection set volatile flags that the thread's loop
 * polls. The static busy flag is shared by all instances and refuses another start until a run
 * ends. Each run releases the engine and resources in a finally block, then calls notifyResult
 * with either an "error" entry or an empty map, and ends with onStopped.
 */
package app.face.core.detect;

import log.Logger;
import log.MapUtils;
import app.face.core.ErrorInfo;
import app.buffer.FrameSource;
import app.engine.Engine;
import app.util.FaceChecker;

import com.elvetia.voicenet.engine.FaceInfo;
import com.elvetia.voicenet.engine.Image;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class FaceDetector {
      
      public Engine processor;
      public FrameSource videoSource;
      public Map<String, Object> params;
      public List<Image> collectedImages = new ArrayList<>();
      /**
       * Both flags are volatile because the caller's thread sets them while DetectionThread's loop
       * reads them; a passing face check also sets finished from inside the loop.
       */
      public volatile boolean cancelled = false;
      public volatile boolean finished = false;
      /**
       * Not reset by startDetection, so it keeps counting across runs of the same instance.
       */
      public int processedFrames = 0;
      public boolean faceCollected;
      /**
       * After a run, null here means success: a run without a passing face or one that threw
       * always leaves a code set.
       */
      public ErrorInfo error = null;
      // set while a detection thread is running
      public static volatile boolean busy = false;
      /**
       * Width passed to fetchImages when the collected face is taken out of the engine; 320 by
       * default.
       */
      public static int frameWidth = 320;

      /**
       * The abstract factories are called from the constructor, so a subclass's own field
       * initializers have not run yet when createVideoSource and createProcessor execute.
       */
      public FaceDetector(Map<String, Object> parameters) {
            this.params = parameters;
            this.videoSource = createVideoSource();
            this.processor = createProcessor();
      }

      public abstract FrameSource createVideoSource();

      public abstract Engine createProcessor();

      public abstract void prepareDetection();

      public abstract void releaseResources();

      public abstract int getFaceState();

      public abstract void onFramesCollected(List<Image> frames);

      public abstract void notifyProgress(Map<String, Object> parameters);

      public abstract void notifyResult(Map<String, Object> parameters);

      public abstract void onStopped();

      // 开始探测
      public void startDetection() {
            Logger.info(" startWorking()   ");

            // A start while any run is active only records error 1009 here; no notifyResult or
            // onStopped is sent for it.
            if (busy) {
                  Logger.debug(" is busy ");
                  error = new ErrorInfo(1009);
                  return;
            }
            busy = true;

            // Flags left over from a previous run, such as finished or cancelled, would otherwise
            // end the new loop before it reads a frame.
            this.cancelled = false;
            this.finished = false;
            this.faceCollected = false;
            this.error = null;
            this.collectedImages.clear();
            // A missing source or engine is reported through notifyResult with error 1009, and
            // busy is cleared here because no thread will be started to clear it.
            if (this.videoSource == null || this.processor == null) {
                  Logger.debug(String.format(Locale.getDefault(), " mVideoSource: %s, mFOSSilentIProcessor: %s ", this.videoSource, this.processor));
                  error = new ErrorInfo(1009);
                  Map map = new HashMap();
                  map.put("error", error);
                  notifyResult(map);
                  busy = false;
                  return;
            }
            new DetectionThread().start();
      }

      public void finishDetection() {
            Logger.info(" finishWorking() ");
            // The loop exits at its next check; if no face has passed by then, the run reports
            // error 1015 rather than success.
            this.finished = true;
            if (this.videoSource != null) {
                  this.videoSource.stop();
            }
      }

      public void cancelDetection() {
            Logger.info(" cancel() ");
            this.cancelled = true;
            // With no run active, cancellation is reported here at once. During a run,
            // DetectionThread sees the flag, leaves its loop and reports 1010 itself. Because busy
            // is static, this branch is skipped while any instance is running.
            if (!busy) {
                  this.processor.release();
                  error = new ErrorInfo(1010);
                  Map map = new HashMap();
                  map.put("error", error);
                  notifyResult(map);
                  this.onStopped();
            }
      }

      public class DetectionThread extends Thread {

            /**
             * Overwritten from each frame's collected image count and reported as face_count.
             */
            public int faceCount;

            @Override
            public void run() {
                  Logger.info(" run() start ");
                  try {
                        // 初始化活体探测器
                        prepareDetection();

                        // The face size range falls back to 0.55 and 0.7 when params lack the
                        // keys; the engine's return code is only logged.
                        float facePercentMin = MapUtils.getFloat(params, "facePercentMin", 0.55f);
                        float facePercentMax = MapUtils.getFloat(params, "facePercentMax", 0.7f);
                        Logger.info("facePercentMin:" + facePercentMin + ",facePercentMax:" + facePercentMax);

                        // 查看期待人脸占比
                        int setFacePercentResult = processor.setFaceRange(facePercentMin, facePercentMax);
                        Logger.info("setFacePercentResult:" + setFacePercentResult);
                        FrameSource.Frame frame;
                        // The loop ends on cancel, on finish (external or from a passing check),
                        // or on a placeholder frame. A null frame or one without data is skipped,
                        // and polling repeats.
                        while (!cancelled && !finished) {
                              frame = videoSource.poll();
                              if (frame != null && frame.isPlaceholder()) {
                                    break;
                              }
                              if (frame != null && frame.getData() != null) {
                                    processedFrames++;

                                    Map<String, Object> notifyInfo = new HashMap<>();

                                    // detectImage fills faceInfo. Its first argument is the height
                                    // times 1.5, truncated, e.g. a 240-high frame passes 360, and
                                    // the width comes second.
                                    FaceInfo faceInfo = new FaceInfo();
                                    // 设置图像旋转角度，
                                    int detectResult = processor.detectImage((int) (frame.getHeight() * 1.5), frame.getWidth(), frame.getData(), frame.getRotation(), faceInfo);

                                    faceCount = faceInfo.getCollected_image_count();

                                    Logger.info(" detectResult:" + detectResult + ",mFaceCollected:" + faceCount +
                                            "faceInfo:land_mark_count:" + faceInfo.land_mark_count +
                                            ",face_rect:" + Arrays.toString(faceInfo.face_rect) +
                                            ",face_status:" + faceInfo.getFace_status() +
                                            ",face_brightness:" + faceInfo.getBrightness() +
                                            ",face_blur:" + faceInfo.getBlur() +
                                            ",frame width:" + frame.getWidth() +
                                            ",frame height:" + frame.getHeight() +
                                            ",frame rotation:" + frame.getRotation());
                                    short faceStatus = faceInfo.getFace_status();
                                    // A result of 0 is the only pass; any other value is forwarded
                                    // as face_check_result and the loop goes on. getFaceState is
                                    // asked again on every frame.
                                    int faceCheckResult = FaceChecker.getInstance().checkFace(detectResult, faceInfo.face_rect, frame,
                                            frame.getRotation(), faceInfo.getBrightness(), faceInfo.getBlur(), getFaceState());

                                    Logger.info("faceCheck is " + faceCheckResult);
                                    // 人脸检测通过
                                    if (faceCheckResult == 0) {
                                          faceCollected = true;
                                          finished = true;
                                    }
                                    // The passing frame is still reported as progress, because the
                                    // loop only sees finished after notifyProgress returns.
                                    notifyInfo.put("det_result", faceCheckResult == 0);
                                    notifyInfo.put("face_count", faceCount);
                                    notifyInfo.put("face_status", faceStatus);
                                    notifyInfo.put("face_check_result", faceCheckResult);

                                    // The face rectangle goes back to the source on every frame,
                                    // pass or not.
                                    videoSource.setOrientation(faceInfo.face_rect);

                                    notifyProgress(notifyInfo);
                              }
                        }

                        // Only the first fetched image is kept. If the list is null or empty, the
                        // run still ends as success and onFramesCollected gets an empty list.
                        if (faceCollected) {
                              //如果找到一个有效的人脸，就将这个人脸传出

                              List<Image> faceList = processor.fetchImages(getFrameWidth(), 1L);
                              if (faceList != null && !faceList.isEmpty()) {
                                    collectedImages.add(faceList.get(0));
                              }
                        } else if (error == null) {// failed
                              // An error already set is kept; otherwise a run that ended without a
                              // passing face, by finish, cancel or placeholder, gets 1015.
                              error = new ErrorInfo(1015);//检测失败
                        }
                        videoSource.clear();
                        Logger.info(" total processed frames: " + processedFrames);
                  } catch (Exception e) {
                        e.printStackTrace();
                        Logger.debug(" Exception: " + e.getMessage());
                        // Code 1001 has no case in ErrorInfo, so its message is the unknown-error
                        // text.
                        error = new ErrorInfo(1001);
                  } finally {
                        // This cleanup runs on success, failure and exception alike, before any
                        // result is sent.
                        if (videoSource != null) {
                              videoSource.flush();
                        }
                        processor.release();
                        // 释放资源
                        releaseResources();
                  }
                  // Cleared before the result callbacks, so a start issued from notifyResult or
                  // onStopped is not refused with 1009.
                  busy = false;
                  if (error != null || !finished) {
                        // Cancellation replaces whatever error the run produced, e.g. the 1015
                        // from a loop that found no face, with 1010. A cancel that arrives after a
                        // face has passed still ends as success, since error is null and finished
                        // is true.
                        if (cancelled) {
                              error = new ErrorInfo(1010);
                        }

                        Map map = new HashMap();
                        map.put("error", error);
                        notifyResult(map);
                  } else {
                        // 成功
                        onFramesCollected(collectedImages);
                        // Success is signalled by a map without an "error" key.
                        Map emptyMap = new HashMap();
                        notifyResult(emptyMap);
                  }
                  Logger.info(" didStopWorking ");
                  onStopped();
            }
      }


      /**
       * These static accessors take the detector as an argument; each setter returns the value it
       * stored.
       */
      public static boolean setFaceCollected(FaceDetector detector, boolean faceCollected) {
            detector.faceCollected = faceCollected;
            return faceCollected;
      }

      public static boolean setFinished(FaceDetector detector, boolean finished) {
            detector.finished = finished;
            return finished;
      }

      public static boolean isFaceCollected(FaceDetector faceDetector) {
            return faceDetector.faceCollected;
      }

      public static int getFrameWidth() {
            return frameWidth;
      }

      public static List getCollectedImages(FaceDetector faceDetector) {
            return faceDetector.collectedImages;
      }

      public static ErrorInfo getError(FaceDetector faceDetector) {
            return faceDetector.error;
      }

      public static ErrorInfo setError(FaceDetector detector, ErrorInfo errorInfo) {
            detector.error = errorInfo;
            return errorInfo;
      }

      public static int getProcessedFrames(FaceDetector faceDetector) {
            return faceDetector.processedFrames;
      }

      /**
       * Post-increment: returns the count before adding one, e.g. a count of 4 returns 4 and
       * leaves 5.
       */
      public static int incrementProcessedFrames(FaceDetector detector) {
            return detector.processedFrames++;
      }

      public static FrameSource getVideoSource(FaceDetector detector) {
            return detector.videoSource;
      }

      public static boolean isFinished(FaceDetector detector) {
            return detector.finished;
      }

      public static boolean isCancelled(FaceDetector detector) {
            return detector.cancelled;
      }

      public static Engine getProcessor(FaceDetector detector) {
            return detector.processor;
      }

      public static Map getParams(FaceDetector detector) {
            return detector.params;
      }

      /**
       * Changes the flag shared by all instances; setting it to false during a run lets another
       * start proceed.
       */
      public static boolean setBusy(boolean busy) {
            FaceDetector.busy = busy;
            return busy;
      }
}
