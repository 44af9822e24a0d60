// Stand-in for CameraX's MetadataImageReader (not served): only the members this code calls.
package androidx.camera.core;

import androidx.camera.core.impl.ImageReaderProxy;

public class MetadataImageReader {
    public static void a(MetadataImageReader reader, ImageReaderProxy.OnImageAvailableListener listener) {}

    public static void b(MetadataImageReader reader, ImageReaderProxy imageReader) {}
}
