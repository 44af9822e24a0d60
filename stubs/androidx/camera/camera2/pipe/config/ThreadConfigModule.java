// Stand-in for CameraX camera-pipe's ThreadConfigModule (not served): only the members this code calls.
package androidx.camera.camera2.pipe.config;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public class ThreadConfigModule {
    public static void d(ArrayList<?> threads) {}

    public static void h(ExecutorService executor) {}
}
