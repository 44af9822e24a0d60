// Stand-in for CameraX's CameraX (not served): only the members this code calls.
package androidx.camera.core;

import android.content.Context;

import java.util.concurrent.Executor;

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;

/**
 * Every helper here ignores its arguments, and c and d always give null, unlike CameraX, whose
 * helpers act on the completer they receive.
 */
public class CameraX {
    public static void a(CameraX cameraX, Completer completer) {}

    public static Object c(CameraX cameraX, Completer completer) { return null; }

    public static Object d(CameraX cameraX, Context context, Completer completer) { return null; }

    public static void e(CameraX cameraX, Context context, Executor executor, int attempt, Completer completer, long startTime) {}

    public static void f(CameraX cameraX, Context context, Executor executor, int attempt, Completer completer, long startTime) {}
}
