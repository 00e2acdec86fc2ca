/*
 * Abstracts the detection engine: an authorization call that may throw, per-frame detection that
 * fills a FaceInfo, the face-size range, image collection, and release.
 */
package app.engine;

import com.elvetia.voicenet.engine.FaceInfo;
import com.elvetia.voicenet.engine.Image;

import java.util.List;

public interface Engine {

    String authorize() throws Exception;

    int detectImage(int width, int height, byte[] frameData, int rotation, FaceInfo info);

    int setFaceRange(float minFacePercent, float maxFacePercent);

    List<Image> fetchImages(int max, long timestamp);

    int release();
}
