// Stand-in for CameraX's CameraControl (not served): only the members this code calls.
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraControl {
    ListenableFuture<Object> enableTorch(boolean on);
}
