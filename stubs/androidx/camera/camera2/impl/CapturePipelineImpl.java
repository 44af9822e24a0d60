// Stand-in for CameraX's camera2 CapturePipelineImpl (not served): only the members this code calls.
package androidx.camera.camera2.impl;

import androidx.camera.camera2.pipe.FrameMetadata;

public class CapturePipelineImpl {
    public static Object d(CapturePipelineImpl pipeline, boolean flag, FrameMetadata metadata) {
        return null;
    }
}
