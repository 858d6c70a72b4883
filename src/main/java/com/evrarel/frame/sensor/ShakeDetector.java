/*
 * Listens to the accelerometer between start and stop and compares each sample with the last one
 * kept, at most once per 100 ms. A lastTime of 0 means that no sample has been kept since start.
 */
package com.evrarel.frame.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports a shake: the sum of the accelerometer axes changing faster than the threshold
 * (change per 100 ms sample, scaled by 10000 / ms).
 */
public class ShakeDetector implements SensorEventListener {
    private static final int SAMPLE_MS = 100;

    private final SensorManager sensorManager;
    /**
     * Compared with the scaled speed; a higher value needs a harder shake.
     */
    private final int threshold;
    private OnShakeListener listener;
    private long lastTime;
    private float lastSum;

    public interface OnShakeListener {
        void onShake();
    }

    public ShakeDetector(Context context, int threshold) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.threshold = threshold;
    }

    public void setOnShakeListener(OnShakeListener listener) {
        this.listener = listener;
    }

    /** Throws UnsupportedOperationException where there is no accelerometer. */
    public void start() {
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor == null) {
            throw new UnsupportedOperationException("No accelerometer");
        }
        // Resetting lastTime makes the first event after a restart set only the baseline.
        lastTime = 0;
        // SENSOR_DELAY_GAME delivers events more often than SAMPLE_MS, so the check in
        // onSensorChanged skips most of them.
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long now = System.currentTimeMillis();
        float sum = event.values[0] + event.values[1] + event.values[2];
        // The first event after start sets the baseline and never reports a shake.
        if (lastTime == 0) {
            lastTime = now;
            lastSum = sum;
            return;
        }
        long diff = now - lastTime;
        // Events less than 100 ms after the last kept one are ignored and do not move the
        // baseline.
        if (diff < SAMPLE_MS) {
            return;
        }
        // Example: sums of 9.8 and then 24.8 over 100 ms give 15 / 100 * 10000 = 1500, so a
        // threshold of 1200 reports a shake.
        float speed = Math.abs(sum - lastSum) / diff * 10000;
        lastTime = now;
        lastSum = sum;
        // The baseline moves with every kept sample, so each kept sample that crosses the
        // threshold reports once.
        if (speed > threshold && listener != null) {
            listener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
