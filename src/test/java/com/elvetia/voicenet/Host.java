package com.elvetia.voicenet;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import io.agora.rtc2.RtcEngine;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Does the host's part for ElvetiaManager under Robolectric: the video engine that keeps each
 * status it is sent, the phone's sensors, and the camera frames that the native side hands on.
 */
class Host extends RtcEngine {

    final List<String[]> statuses = new ArrayList<>();
    final ElvetiaManager manager = new ElvetiaManager();
    final ShadowSensorManager sensors;
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

    Host() {
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetic);
    }

    @Override
    public int setExtensionProperty(String provider, String extension, String key, String value) {
        statuses.add(new String[]{key, value});
        return super.setExtensionProperty(provider, extension, key, value);
    }

    void init(String appId, String appKey) {
        manager.init(RuntimeEnvironment.getApplication(), this, appId, appKey);
    }

    /** Gravity for the phone held upright, or lying flat. */
    void accelerate(boolean upright) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(upright ? new float[]{0, 9.81f, 0} : new float[]{0, 0, 9.81f}).setTimestamp(1).build());
    }

    /** Gravity and a magnetic field for the phone held upright, or lying flat. */
    void hold(boolean upright) {
        accelerate(upright);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic)
                .setValues(new float[]{0, 30, -40}).setTimestamp(1).build());
    }

    /** A 200x200 NV21 camera frame, as the extension's native side hands it on. */
    void frame(byte[] nv21) {
        manager.callbackFromJni(200, 200, 0, nv21);
    }

    /** The values sent under key, oldest first. */
    List<String> sent(String key) {
        List<String> values = new ArrayList<>();
        for (String[] status : statuses) {
            if (status[0].equals(key)) {
                values.add(status[1]);
            }
        }
        return values;
    }
}
