/*
 * Runs FaceChecker end to end under Robolectric. Frames are pushed into a FrameBuffer,
 * startWorking starts detection, and a Recorder callback collects the start, the per-frame
 * results, the kept frames and the finishing parameters; Recorder.await waits for these while
 * idling the main looper. Offline runs set checkOffline, and online runs talk to a VerifyServer
 * started for the test. Error codes are read from the ErrorInfo that prepare returns or that
 * onFinish carries under the error key.
 */
package app.face.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.buffer.FrameBuffer;
import app.face.core.detect.FaceDetector;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import vendor.VerifyServer;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceCheckerTest {

    static final String APP_KEY = "a2W7MRusaW0qUColc9P5IF==";

    private final FrameBuffer buffer = new FrameBuffer();
    private final Recorder recorder = new Recorder();
    /**
     * The same map object is handed to every checker, so entries added after construction, such as
     * checkOffline, are in the map that checker was given.
     */
    private final Map<String, Object> options = new HashMap<>();

    private FaceChecker checker(String appKey) {
        options.put("ELVETIA_APPID", "app-1");
        options.put("ELVETIA_APPKEY", appKey);
        FaceChecker checker = new FaceChecker(RuntimeEnvironment.getApplication(), buffer, options);
        checker.setCallback(recorder);
        return checker;
    }

    @Test
    public void offlineRunPassesAWellPlacedFace() throws Exception {
        passOffline();
    }

    /** An offline run of a passing face, checked; its checker is returned for further runs. */
    private FaceChecker passOffline() throws Exception {
        FaceChecker checker = checker(APP_KEY);
        options.put("checkOffline", true);
        // The engine's licence is refused; detection is built before that check, and the run
        // goes on behind it.
        assertEquals(1014, ((ErrorInfo) checker.prepare()).getCode());

        // The frame holds a 110 by 110 box at (45, 50) in a 200 by 200 picture, the placement that
        // the detection tests treat as passing.
        byte[] frame = Recorder.passingFrame();
        buffer.addFrame(200, 200, 0, frame);
        checker.startWorking();
        Recorder.await(() -> recorder.finish != null);

        assertTrue(recorder.started);
        Map<String, Object> result = recorder.results.get(0);
        assertEquals(true, result.get("det_result"));
        assertEquals(0, result.get("face_check_result"));
        // The frame handed back through onFrames matches, byte for byte, the one put into the
        // buffer.
        assertArrayEquals(frame, recorder.frames.get(0));
        assertNull(recorder.finish.get("error"));
        return checker;
    }

    @Test
    public void anOfflineRunFinishedWhileItsFaceIsCheckedStaysOffline() throws Exception {
        FaceChecker checker = checker(APP_KEY);
        options.put("checkOffline", true);
        checker.prepare();
        Recorder finishing = new Recorder() {
            @Override
            public int getFaceState() {
                checker.finishWorking(); // the app finishes while the passing frame is checked
                return 1;
            }
        };
        checker.setCallback(finishing);
        buffer.addFrame(200, 200, 0, Recorder.passingFrame());
        checker.startWorking();
        Recorder.await(() -> finishing.finish != null);
        // Finishing during the face check keeps the run offline: onProcessing is never called, and
        // the run still ends without an error.
        assertFalse(finishing.processing);
        assertNull(finishing.finish.get("error"));
    }

    @Test
    public void eachRunStartsAfreshAndStartsDuringARunAreRejected() throws Exception {
        FaceChecker checker = passOffline();

        // Clearing finish makes the next await wait for this run's end instead of seeing the
        // previous run's.
        recorder.finish = null;
        checker.startWorking();
        checker.startWorking();
        checker.startWorking();
        // Threads are counted before cancel, while the three starts are still live, so every
        // detection thread they created is present in the count.
        long running = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof FaceDetector.DetectionThread).count();
        checker.cancel();
        Recorder.await(() -> recorder.finish != null);
        // The count is asserted only after cancel has ended the run, so the run is over even if
        // the assertion fails.
        assertEquals(1, running);

        recorder.finish = null;
        buffer.addFrame(200, 200, 0, Recorder.passingFrame());
        checker.startWorking();
        Recorder.await(() -> recorder.finish != null);
        assertNull(recorder.finish.get("error"));
        // Recorder replaces its frame list on each onFrames call, so a single entry means the
        // latest hand-over of this fresh run held one frame.
        assertEquals(1, recorder.frames.size());
    }

    @Test
    public void aSmallFaceIsTooFarAndCancelEndsTheRun() throws Exception {
        FaceChecker checker = checker(APP_KEY);
        checker.prepare();
        // A 40 by 40 box, far smaller than the passing 110 by 110 box, which the first result
        // reports as face_check_result 3.
        buffer.addFrame(200, 200, 0, Recorder.frame(200, 200, 80, 90, 40, 40, 150));
        checker.startWorking();
        Recorder.await(() -> !recorder.results.isEmpty());
        assertEquals(3, recorder.results.get(0).get("face_check_result"));

        checker.cancel();
        Recorder.await(() -> recorder.finish != null);
        // Cancelling a run that has no passing face ends it with error 1010.
        assertEquals(1010, ((ErrorInfo) recorder.finish.get("error")).getCode());
    }

    @Test
    public void aMissingKeyOrNoPrepareIsAnError() throws Exception {
        // An empty key makes prepare fail with 1002; startWorking after that failed prepare then
        // finishes the run with 1102 instead of detecting.
        FaceChecker checker = checker("");
        assertEquals(1002, ((ErrorInfo) checker.prepare()).getCode());
        checker.startWorking();
        Recorder.await(() -> recorder.finish != null);
        assertEquals(1102, ((ErrorInfo) recorder.finish.get("error")).getCode());
    }

    /** Runs a passing face through the online check against the verify server. */
    private Map<String, Object> verify(String serverKey) throws Exception {
        try (VerifyServer server = VerifyServer.start("app-1", serverKey)) {
            FaceChecker checker = checker(APP_KEY);
            checker.prepare(); // refused licence (1014): the run goes on behind it
            buffer.addFrame(200, 200, 0, Recorder.passingFrame());
            checker.startWorking();
            Recorder.await(() -> recorder.finish != null);
        }
        // onProcessing was called, so the run reached its online step before it finished.
        assertTrue(recorder.processing);
        return recorder.finish;
    }

    @Test
    public void onlineRunIsScoredByTheVerifyServer() throws Exception {
        Map<String, Object> result = verify(APP_KEY);
        assertNull(result.get("error"));
        // With the same key on both sides, the run finishes without error and reports its score as
        // a string.
        assertEquals("58.82", result.get("face_score"));
    }

    @Test
    public void aKeyTheServerDoesNotShareIsRefused() throws Exception {
        // A server holding a different key cannot decrypt what the checker sends, and the run
        // finishes with error 1003 and that message.
        ErrorInfo error = (ErrorInfo) verify("b3RoZXIta2V5LW90aGVyLQ==").get("error");
        assertEquals(1003, error.getCode());
        assertEquals("data_content does not decrypt", error.getMessage());
    }
}
