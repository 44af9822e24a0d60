// Stand-in for CameraX's ProcessCameraProvider (not served): only the members this code calls.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.camera2.impl.e_2;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class ProcessCameraProvider {
    // No camera here: the future completes at once without a provider.
    public static k3.b_2 getInstance(Context context) {
        return new k3.b_2() {
            public void addListener(Runnable listener, Executor executor) { executor.execute(listener); }
            public boolean cancel(boolean mayInterrupt) { return false; }
            public boolean isCancelled() { return false; }
            public boolean isDone() { return true; }
            public Object get() { return null; }
            public Object get(long timeout, TimeUnit unit) { return null; }
        };
    }

    public void unbindAll() {}

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) { return null; }

    public static final class Companion {
        public static Object a(e_2 captured, Object input) {
            return null;
        }
    }
}
