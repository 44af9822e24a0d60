// Stand-in for CameraX's camera2 ZslControlImpl (not served): only the members this code calls.
package androidx.camera.camera2.adapter;

import androidx.camera.core.impl.ImageReaderProxy;

public class ZslControlImpl {
    public static void b(ZslControlImpl control, ImageReaderProxy proxy) {
    }
}
