package app.scanner;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Told whether the torch followed the value; on failure the value is forgotten so that the next
 * reading tries again.
 */
public final class SensorCallback implements Function1<Boolean, Unit> {
    public final SensorState state;
    public final boolean value;

    public SensorCallback(SensorState sensorState, boolean value) {
        this.state = sensorState;
        this.value = value;
    }

    @Override
    public Unit invoke(Boolean applied) {
        if (!applied && Boolean.valueOf(value).equals(state.last)) {
            state.last = null;
        }
        return Unit.INSTANCE;
    }
}
