/*
 * Drives ElvetiaManager through Host: init with an app id and key, sensor events that hold the
 * phone upright or flat, and camera frames. Every status the manager sends is recorded by key and
 * read back with host.sent, and the recorded texts and JSON results are what each test checks.
 * Each test ends in endDetection, which destroys the manager and waits until FaceDetector.busy is
 * false, so detection from one test does not run into the next.
 */
package com.elvetia.voicenet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import app.face.core.Recorder;
import app.face.core.detect.FaceDetector;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vendor.VerifyServer;

@RunWith(RobolectricTestRunner.class)
public class ElvetiaManagerTest {

    private static final String APP_KEY = "a2W7MRusaW0qUColc9P5IF==";
    private static final String TEXT = "bef_elvetia_alive_text";
    private static final String RESULT = "bef_elvetia_alive_result";

    private final Host host = new Host();

    @After
    public void endDetection() throws Exception {
        host.manager.destroy();
        Recorder.await(() -> !FaceDetector.busy);
    }

    private void initAndAwaitPrepare(String appKey) throws Exception {
        host.init("app-1", appKey);
        // The pre-error status marks that prepare has finished; with the test key it carries the
        // refused licence, 1014.
        Recorder.await(() -> !host.sent("bef_elvetia_alive_preerror").isEmpty());
    }

    /** Init, then, behind the refused licence, the message that a successful prepare sends. */
    private void startBehindTheLicence() throws Exception {
        initAndAwaitPrepare(APP_KEY);
        Message.obtain(host.manager.handler, 1).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        host.hold(true);
        // The run counts as started once this tip text has been sent.
        Recorder.await(() -> host.sent(TEXT).contains("请对准摄像头"));
    }

    private String lastText() {
        List<String> texts = host.sent(TEXT);
        return texts.get(texts.size() - 1);
    }

    @Test
    public void initTipsThenReportsTheRefusedLicenceOnce() throws Exception {
        host.init("app-1", APP_KEY);
        initAndAwaitPrepare(APP_KEY); // a second init within 500 ms, ignored
        // The pause and the idle give a second prepare time to report, so a single pre-error shows
        // that the repeat init was ignored, not still pending.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("请在检测框中露出人脸"), host.sent(TEXT));
        List<String> errors = host.sent("bef_elvetia_alive_preerror");
        assertEquals(1, errors.size());
        JSONObject error = new JSONObject(errors.get(0));
        assertEquals(1014, error.getInt("errorcode"));
        assertEquals(-1, error.getInt("resultcode"));
    }

    @Test
    public void anEmptyKeyIsAMissingParameter() throws Exception {
        initAndAwaitPrepare("");
        assertEquals(1002, new JSONObject(host.sent("bef_elvetia_alive_preerror").get(0)).getInt("errorcode"));
    }

    @Test
    public void onlyAnUprightPhoneStartsDetection() throws Exception {
        initAndAwaitPrepare(APP_KEY);
        Message.obtain(host.manager.handler, 1).sendToTarget(); // behind the refused licence
        shadowOf(Looper.getMainLooper()).idle();
        host.hold(false);
        // Flat gravity keeps detection from starting and sends the hold-upright tip instead.
        assertEquals("请保持手机竖直", lastText());
        assertFalse(host.manager.started);

        host.hold(true);
        Recorder.await(() -> host.sent(TEXT).contains("请对准摄像头"));
        assertTrue(host.manager.started);
    }

    @Test
    public void aNewInitWaitsForItsOwnPrepare() throws Exception {
        startBehindTheLicence();
        // Waiting 500 ms puts the next init outside the window in which a repeat init is ignored,
        // so it does restart; it must then await its own prepare, and holding the phone upright
        // alone does not start detection.
        Thread.sleep(500);
        host.init("app-1", APP_KEY);
        host.hold(true);
        assertFalse(host.manager.started);
    }

    @Test
    public void withoutAMagneticSensorGravityAloneStartsDetection() throws Exception {
        initAndAwaitPrepare(APP_KEY);
        host.manager.hasMagnetometer = false; // as on a phone whose magnetic sensor could not be registered
        host.accelerate(false);
        assertEquals("请保持手机竖直", lastText());
        // With the magnetometer flag off, the accelerometer alone decides: flat sends the
        // hold-upright tip, and upright starts detection.
        host.accelerate(true);
        Recorder.await(() -> host.sent(TEXT).contains("请对准摄像头"));
    }

    @Test
    public void framesAreGuided() throws Exception {
        startBehindTheLicence();
        // A small box, then a well-placed but dark one at luma 60, each produce their own guidance
        // text.
        host.frame(Recorder.frame(200, 200, 80, 90, 40, 40, 150));
        Recorder.await(() -> host.sent(TEXT).contains("请靠近一点"));
        host.frame(Recorder.frame(200, 200, 45, 50, 110, 110, 60));
        Recorder.await(() -> host.sent(TEXT).contains("环境过暗"));
    }

    @Test
    public void aPassingFaceIsVerifiedAndScored() throws Exception {
        try (VerifyServer server = VerifyServer.start("app-1", APP_KEY)) {
            startBehindTheLicence();
            host.frame(Recorder.passingFrame());
            Recorder.await(() -> !host.sent(RESULT).isEmpty());
        }
        // The processing text shows that the online step ran before the result arrived.
        assertTrue(host.sent(TEXT).contains("正在处理"));
        JSONObject result = new JSONObject(host.sent(RESULT).get(0));
        assertEquals("0", result.getString("result"));
        assertEquals("58.82", result.getString("score"));
        assertEquals(0, new JSONObject(result.getString("imageResult")).getInt("code"));
    }

    @Test
    public void twentySecondsWithoutAPassingFaceCancel() throws Exception {
        startBehindTheLicence();
        // Advancing the main looper's clock by 20 seconds with no frame sent triggers the timeout,
        // reported as error 1010 with result code 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Recorder.await(() -> !host.sent(RESULT).isEmpty());
        JSONObject result = new JSONObject(host.sent(RESULT).get(0));
        assertEquals(1010, result.getInt("errorcode"));
        assertEquals(0, result.getInt("resultcode"));
    }

    @Test
    public void destroyCancelsDetectionAndLetsGoOfTheSensors() throws Exception {
        startBehindTheLicence();
        host.manager.destroy();
        Recorder.await(() -> !FaceDetector.busy);
        // After destroy, the detector is finished, the manager no longer listens to the sensors
        // and the frame buffer is stopped.
        assertTrue(host.manager.detector.isFinished());
        assertFalse(host.sensors.hasListener(host.manager));
        assertTrue(host.manager.frameBuffer.stopped);
    }
}
