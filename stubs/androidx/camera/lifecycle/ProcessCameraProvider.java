// Stand-in for CameraX's ProcessCameraProvider (not served): only the members this code calls.
package androidx.camera.lifecycle;

import androidx.camera.camera2.impl.e_2;

public class ProcessCameraProvider {
    public static final class Companion {
        public static Object a(e_2 captured, Object input) {
            return null;
        }
    }
}
