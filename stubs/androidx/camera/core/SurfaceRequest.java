// Stand-in for CameraX's SurfaceRequest (not served): only the members this code calls.
package androidx.camera.core;

import android.view.Surface;

import androidx.core.util.Consumer;

import java.util.concurrent.atomic.AtomicReference;

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;

public class SurfaceRequest {
    public interface TransformationInfoListener {}

    public static class TransformationInfo {}

    public abstract static class Result {
        public abstract int getResultCode();
    }

    /**
     * This stub always returns false and changes nothing, whereas CameraX's SurfaceRequest can
     * invalidate itself and then returns true.
     */
    public boolean invalidate() { return false; }

    /**
     * The static helpers all ignore their arguments, and those typed Object always return null
     * rather than anything CameraX would produce.
     */
    public static Object a(AtomicReference ref, String name, Completer completer) { return null; }

    public static void b(TransformationInfoListener listener, TransformationInfo info) {}

    public static Object c(AtomicReference ref, String name, Completer completer) { return null; }

    public static void d(SurfaceRequest request) {}

    public static void e(Consumer consumer, Surface surface) {}

    public static void f(Consumer consumer, Surface surface) {}

    public static Object g(SurfaceRequest request, AtomicReference ref, Completer completer) { return null; }

    public static void h(TransformationInfoListener listener, TransformationInfo info) {}

    public static void i(Consumer consumer, Surface surface) {}

    public static Object j(AtomicReference ref, String name, Completer completer) { return null; }
}
