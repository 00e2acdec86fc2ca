package app.face.core;

import java.util.List;
import java.util.Map;

/**
 * Delivers progress and results as maps keyed by string.
 */
public interface DetectCallback {

      int getMaxFrames();

      void onStart();

      void onFrames(List<byte[]> frames);

      void onResult(Map<String, Object> parameters);

      void onProgress(Map<String, Object> parameters);

      void onCancel();

      void onStop();

}
