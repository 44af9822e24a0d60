/*
 * Kotlin Function1 with two behaviours picked by kind, both returning Unit. Kind 0 takes a
 * rotation integer and applies it to the JobState's image analysis use case. Any other kind reacts
 * to CameraX state changes. On OPEN it registers the light sensor listener if needed and forwards
 * a stored pending boolean to the sensor state's callback. On OPENING it does nothing, and on
 * every other state it unregisters the listener.
 */
package app.scanner;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import androidx.camera.core.CameraState;
import androidx.camera.core.ImageAnalysis;

import kotlin.Unit;

public final class CameraStateCallback implements kotlin.jvm.functions.Function1<Object, Object> {
    public final int kind;
    public final JobState camera;

    public CameraStateCallback(JobState jobState, int i) {
        this.kind = i;
        this.camera = jobState;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Sensor defaultSensor;
        switch (this.kind) {
            case 0:
                // Unboxing means a null argument throws NullPointerException.
                int iIntValue = (Integer) obj;
                ImageAnalysis imageAnalysis = this.camera.imageAnalysis;
                // Before the use case exists the rotation is dropped, not stored for later.
                if (imageAnalysis != null) {
                    imageAnalysis.setTargetRotation(iIntValue);
                }
                return Unit.INSTANCE;
            default:
                CameraState.Type type = ((CameraState) obj).getType();
                int iOrdinal = type.ordinal();
                JobState jobState = this.camera;
                // Ordinal 2 is OPEN, 1 is OPENING; any other state stops the sensor.
                switch (iOrdinal) {
                    case 2:
                        SensorState sensorState = jobState.sensorState;
                        if (sensorState != null) {
                            SensorManager sensorManager = sensorState.sensorManager;
                            // Registers at most once while registered; registerListener's boolean
                            // result becomes the flag, so a failed attempt is tried again on the
                            // next OPEN. Without a light sensor nothing is registered.
                            if (!sensorState.registered && sensorManager != null && (defaultSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)) != null) {
                                sensorState.registered = sensorManager.registerListener(sensorState, defaultSensor, SensorManager.SENSOR_DELAY_NORMAL);
                            }
                            // Resetting last makes the comparison below always pass, so a non-null
                            // pending value is re-sent on every OPEN.
                            sensorState.last = null;
                            Boolean bool = sensorState.pending;
                            if (bool == null) {
                                break;
                            } else {
                                boolean zBooleanValue = bool.booleanValue();
                                if (!bool.equals(sensorState.last)) {
                                    sensorState.last = bool;
                                    // The callback receives the value together with a
                                    // SensorCallback bound to this sensor state and the same
                                    // value.
                                    sensorState.callback.invoke(bool, new SensorCallback(sensorState, zBooleanValue));
                                    break;
                                }
                            }
                        }
                        break;
                    case 1:
                        // OPENING leaves the sensor registration as it is.
                        break;
                    default:
                        SensorState sensorState2 = jobState.sensorState;
                        // Unregisters only when registered, so repeated closing states do nothing.
                        // The flag is cleared even when there is no sensor manager.
                        if (sensorState2 != null && sensorState2.registered) {
                            SensorManager sensorManager2 = sensorState2.sensorManager;
                            if (sensorManager2 != null) {
                                sensorManager2.unregisterListener(sensorState2);
                            }
                            sensorState2.registered = false;
                        }
                        break;
                }
                return Unit.INSTANCE;
        }
    }
}
