/*
 * Implements Engine by passing each call straight to the matching static method of
 * FOSSilentEngine. It adds no checks and holds no state except the config map, which authorize
 * hands to initEngine.
 */
package app.engine;

import com.elvetia.voicenet.engine.FOSSilentEngine;
import com.elvetia.voicenet.engine.FaceInfo;
import com.elvetia.voicenet.engine.Image;

import java.util.List;
import java.util.Map;

public class SilentEngine implements Engine{
    public Map<String, Object> config;

    public SilentEngine(Map<String, Object> config) {
        this.config = config;
    }

    @Override
    public String authorize() {
        // Unlike the interface method, this override declares no checked exception, so callers
        // holding a SilentEngine need not catch one.
        return FOSSilentEngine.initEngine(config);
    }

    @Override
    public int detectImage(int width, int height, byte[] frameData, int rotation, FaceInfo info) {
        return FOSSilentEngine.imageDetect(width, height, frameData, rotation, info);
    }

    @Override
    public int setFaceRange(float minFacePercent, float maxFacePercent) {
        return FOSSilentEngine.setFaceRange(minFacePercent, maxFacePercent);
    }

    @Override
    public List<Image> fetchImages(int max, long timestamp) {
        return FOSSilentEngine.collectImages(max, timestamp);
    }

    @Override
    public int release() {
        return FOSSilentEngine.releaseDetector();
    }
}
