// Stand-in for CameraX's AndroidImageReaderProxy (not served): only the members this code calls.
package androidx.camera.core;

import androidx.camera.core.impl.ImageReaderProxy;

public class AndroidImageReaderProxy {
    public static void b(AndroidImageReaderProxy reader, ImageReaderProxy.OnImageAvailableListener listener) {}
}
