// Stand-in for CameraX's camera2 StillCaptureRequestControl (not served): only the members this code calls.
package androidx.camera.camera2.impl;

public final class StillCaptureRequestControl {
    public static final class CaptureRequest {
    }

    // Failure path of a submitted still capture: reports the cause to the waiting signal.
    public static Object a(StillCaptureRequestControl control, async.CompletionSignal signal, CaptureRequest request,
            UseCaseCameraRequestControl useCaseControl, Throwable cause) {
        signal.complete(cause);
        return kotlin.Unit.INSTANCE;
    }
}
