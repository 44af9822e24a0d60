package app.scanner;

import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import kotlin.jvm.functions.Function2;

/**
 * The auto torch: the light sensor decides whether it is dark (below 10 lux, bright again above
 * 40). While the camera is open (registered), a change is passed to callback with a SensorCallback
 * that forgets the value if the torch could not follow it.
 */
public final class SensorState implements SensorEventListener {
    public final SensorManager sensorManager;
    public final Function2<Boolean, SensorCallback, ?> callback;
    public boolean registered;
    public Boolean last;
    public Boolean pending;

    public SensorState(SensorManager sensorManager, Function2<Boolean, SensorCallback, ?> callback) {
        this.sensorManager = sensorManager;
        this.callback = callback;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float lux = event.values[0];
        Boolean dark = lux < 10f ? Boolean.TRUE : lux > 40f ? Boolean.FALSE : pending;
        if (dark == null) {
            return;
        }
        pending = dark;
        if (registered && !dark.equals(last)) {
            last = dark;
            callback.invoke(dark, new SensorCallback(this, dark));
        }
    }

    @Override
    public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
    }
}
