package app.face.core;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * A DetectCallback that keeps what it is told, and the frames and waiting that the detection
 * tests share.
 */
public class Recorder implements DetectCallback {

    public int faceState = 1;
    public boolean started;
    public boolean stopped;
    public boolean processing;
    public final List<Map<String, Object>> results = new ArrayList<>();
    public List<byte[]> frames;
    public Map<String, Object> finish;

    /** An NV21 frame of luma 0 with a sharp box of the given luma. */
    public static byte[] frame(int width, int height, int x, int y, int boxWidth, int boxHeight, int luma) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int row = y; row < y + boxHeight; row++) {
            for (int col = x; col < x + boxWidth; col++) {
                nv21[row * width + col] = (byte) luma;
            }
        }
        return nv21;
    }

    /** A face that passes every check in a 200x200 frame. */
    public static byte[] passingFrame() {
        return frame(200, 200, 45, 50, 110, 110, 150);
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Override
    public int getFaceState() {
        return faceState;
    }

    @Override
    public void onStart() {
        started = true;
    }

    @Override
    public void onFrames(List<byte[]> frames) {
        this.frames = new ArrayList<>(frames);
    }

    @Override
    public void onDetectResult(Map<String, Object> parameters) {
        results.add(parameters);
    }

    @Override
    public void onFinish(Map<String, Object> parameters) {
        finish = parameters;
    }

    @Override
    public void onProcessing() {
        processing = true;
    }

    @Override
    public void onStop() {
        stopped = true;
    }
}
