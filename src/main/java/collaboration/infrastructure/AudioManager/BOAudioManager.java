/*
 * Listens to the proximity sensor between registerSensorListener and unregisterSensorListener and
 * switches the audio route on each reading. Near puts the audio mode in communication with the
 * speakerphone off, sending sound to the earpiece; far sets normal mode with the speakerphone on.
 * Without a proximity sensor nothing is registered, and without the audio service no route is
 * changed.
 */
package collaboration.infrastructure.AudioManager;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;

/**
 * Routes voice playback by the proximity sensor: to the earpiece while the phone is held to the
 * ear, to the speaker otherwise.
 */
public class BOAudioManager implements SensorEventListener {
    private final AudioManager audioManager;
    private final SensorManager sensorManager;
    private final Sensor proximitySensor;
    private boolean registered;

    public BOAudioManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    public void registerSensorListener() {
        if (!registered && proximitySensor != null) {
            // registerListener's result is kept, so a refused registration can be tried again and
            // is never unregistered.
            registered = sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Stops following the sensor and puts the sound back on the speaker.
     */
    public void unregisterSensorListener() {
        if (registered) {
            sensorManager.unregisterListener(this);
            registered = false;
        }
        routeToEarpiece(false);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A reading below the sensor's maximum range counts as near; readings at or above it count
        // as far.
        routeToEarpiece(event.values[0] < proximitySensor.getMaximumRange());
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void routeToEarpiece(boolean near) {
        if (audioManager == null) {
            return;
        }
        audioManager.setMode(near ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(!near);
    }
}
