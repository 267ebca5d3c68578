/*
 * Checks that BOAudioManager acts as the proximity sensor's listener and switches audio output
 * from its readings. A near reading turns the speaker off and sets communication mode.
 * Unregistering the listener restores the speaker and normal mode. The proximity sensor must be
 * added to the shadow SensorManager before registerSensorListener, so that there is a sensor to
 * attach to.
 */
package collaboration.infrastructure.AudioManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** A voice message goes to the earpiece while the phone is at the ear, else to the speaker. */
@RunWith(RobolectricTestRunner.class)
public class BOAudioManagerTest {
    @Test
    public void followsTheProximitySensor() {
        Application app = RuntimeEnvironment.getApplication();
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // A maximum range of 5 makes a reading of 0 count as near.
        shadowOf(proximity).setMaximumRange(5f);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        shadowSensors.addSensor(proximity);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        BOAudioManager manager = new BOAudioManager(app);
        manager.registerSensorListener();
        // The manager is registered as the listener itself, so the shadow's listener check is
        // given the manager.
        assertTrue(shadowSensors.hasListener(manager));
        // A distance of 0 means the phone is at the ear, so sound goes to the earpiece.
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0f}).build());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        manager.unregisterSensorListener();
        assertFalse(shadowSensors.hasListener(manager));
        // Unregistering also resets the audio, even though no far reading was sent.
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }
}
