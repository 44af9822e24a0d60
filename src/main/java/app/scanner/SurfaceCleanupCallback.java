/*
 * Links a Flutter surface producer to a CameraX SurfaceRequest. When Flutter cleans up the
 * surface, the request is invalidated. When a surface becomes available, nothing is done.
 */
package app.scanner;

import androidx.camera.core.SurfaceRequest;

import io.flutter.view.TextureRegistry;

public final class SurfaceCleanupCallback implements TextureRegistry.SurfaceProducer.Callback {
    public final SurfaceRequest surfaceRequest;

    public SurfaceCleanupCallback(SurfaceRequest surfaceRequest) {
        this.surfaceRequest = surfaceRequest;
    }

    @Override // io.flutter.view.TextureRegistry.SurfaceProducer.Callback
    public final void onSurfaceAvailable() {
    }

    @Override // io.flutter.view.TextureRegistry.SurfaceProducer.Callback
    public final void onSurfaceCleanup() {
        // Invalidating tells CameraX the surface it was given is no longer valid.
        this.surfaceRequest.invalidate();
    }
}
