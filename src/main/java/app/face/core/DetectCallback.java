/*
 * Declares hooks for a face detection run: a face-state query, lifecycle events, raw byte frames
 * and parameter-map results.
 */
package app.face.core;

import java.util.List;
import java.util.Map;

public interface DetectCallback {

      int getFaceState();

      void onStart();

      void onFrames(List<byte[]> frames);

      void onDetectResult(Map<String, Object> parameters);

      void onFinish(Map<String, Object> parameters);

      void onProcessing();

      void onStop();

}
