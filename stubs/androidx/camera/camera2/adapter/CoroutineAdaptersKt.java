// Stand-in for CameraX camera2's CoroutineAdapters (not served): only the members this code calls.
package androidx.camera.camera2.adapter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class CoroutineAdaptersKt {
    public static Object d(p6.F_2 jobScope, p6.q_2 deferred, Throwable error) { return null; }

    public static Object e(p6.F_2 jobScope, p6.q_2 deferred, Function1<Throwable, Unit> callback, Throwable error) { return null; }

    public static Object f(z.i_2 future, p6.F_2 jobScope, Throwable error) { return null; }

    public static Object g(z.i_2 completer, Throwable error) { return null; }
}
