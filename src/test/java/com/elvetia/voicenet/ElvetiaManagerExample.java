package com.elvetia.voicenet;

import app.face.core.Recorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs ElvetiaManager with the host's part done for it (see Host): the RtcEngine stand-in prints
 * every status. Not part of the test run; start it by name, as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class ElvetiaManagerExample {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        host.init(System.getProperty("elvetia.appId", ""), System.getProperty("elvetia.appKey", ""));
        // The phone is held upright and the camera hands on frames until the run settles.
        Recorder.await(() -> {
            host.hold(true);
            host.frame(Recorder.passingFrame());
            return !host.sent("bef_elvetia_alive_preerror").isEmpty() || !host.sent("bef_elvetia_alive_result").isEmpty();
        });
        host.manager.destroy();
    }
}
