/*
 * Turns a channel result into a no-argument callback that answers with an error and returns Unit.
 */
package app.tracking;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// Reports a measurement error to the channel result; the variant picks the error.
public final class MeasurementErrorCallback implements Function0<Object> {

    /**
     * Variants 0 and 1 send the same owner-changed error; every other value reports unavailable
     * storage with no details.
     */
    public final int variant;
    public final MethodChannel.Result result;

    public MeasurementErrorCallback(MethodChannel.Result result, int variant) {
        this.variant = variant;
        this.result = result;
    }

    @Override
    public final Object invoke() {
        switch (variant) {
            case 0:
                result.error(
                        "measurement_owner_changed",
                        "The signed-in employee changed.",
                        "export_owner_changed");
                return Unit.INSTANCE;
            case 1:
                result.error(
                        "measurement_owner_changed",
                        "The signed-in employee changed.",
                        "export_owner_changed");
                return Unit.INSTANCE;
            default:
                result.error("measurement_unavailable", "Native measurement storage is unavailable.", null);
                return Unit.INSTANCE;
        }
    }
}
