/*
 * Turns accelerometer readings into a shake speed and hands each one to a listener. Construction
 * starts listening at once. start and stop register and unregister, and the listening flag makes
 * repeated calls do nothing. Each accepted reading is compared with the previous accepted one:
 * their distance divided by the elapsed milliseconds, times 10000, becomes the int passed to
 * onShake.
 */
package ShakeMeFolder;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Detects shakes on the accelerometer. It listens from construction on; onShake gets the speed
 * of the change, the summed change of the three axes per 10 s (a brisk shake gives a few
 * thousand). Readings closer than UPDATE_INTERVAL_TIME ms apart are skipped.
 */
public class ShakeListener implements SensorEventListener {
    /**
     * Besides throttling, this guarantees the divisor in the speed formula is at least 70 ms, so
     * it never divides by zero.
     */
    private static final int UPDATE_INTERVAL_TIME = 70;
    private SensorManager sensorManager;
    private Sensor sensor;
    private OnShakeListener onShakeListener;
    /**
     * True only after registerListener succeeded, so stop unregisters only what was registered and
     * start never registers twice.
     */
    private boolean listening;
    /**
     * Starts at 0, so the first reading's interval is the whole epoch time in ms and its speed
     * comes out near 0.
     */
    private long lastUpdateTime;
    private float lastX, lastY, lastZ;

    public interface OnShakeListener {
        void onShake(int speed);
    }

    public ShakeListener(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        start();
    }

    public void start() {
        if (listening || sensorManager == null) {
            return;
        }
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            // registerListener answers false when registration fails. listening then stays false,
            // so a later start tries again.
            listening = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        if (listening) {
            sensorManager.unregisterListener(this);
            listening = false;
        }
    }

    public void setOnShakeListener(OnShakeListener listener) {
        onShakeListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long now = System.currentTimeMillis();
        long interval = now - lastUpdateTime;
        if (interval < UPDATE_INTERVAL_TIME) {
            return;
        }
        lastUpdateTime = now;
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float deltaX = x - lastX;
        float deltaY = y - lastY;
        float deltaZ = z - lastZ;
        lastX = x;
        lastY = y;
        lastZ = z;
        // Example: readings (0,0,0) then (40,40,40) 100 ms apart give sqrt(3·1600) ≈ 69.3, and
        // 69.3 / 100 × 10000 ≈ 6928.
        double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / interval * 10000;
        if (onShakeListener != null) {
            onShakeListener.onShake((int) speed);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
