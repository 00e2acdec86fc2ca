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
        return FOSSilentEngine.initEngine(config);
    }

    @Override
    public int detectImage(int w, int h, byte[] info, int rotation, FaceInfo codeBitmap) {
        return  FOSSilentEngine.imageDetect(w, h, info, rotation, codeBitmap);
    }

    @Override
    public int checkFaceBox(float w, float h) {
        return FOSSilentEngine.setFaceRange(w, h);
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
