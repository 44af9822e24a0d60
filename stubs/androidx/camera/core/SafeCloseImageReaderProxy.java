// Stand-in for CameraX's SafeCloseImageReaderProxy (not served): only the members this code calls.
package androidx.camera.core;

import androidx.camera.core.impl.ImageReaderProxy;

public class SafeCloseImageReaderProxy {
    public static void a(SafeCloseImageReaderProxy reader, ImageReaderProxy.OnImageAvailableListener listener, ImageReaderProxy imageReader) {}
}
