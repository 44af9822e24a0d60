// Stand-in for CameraX's Finalizer (not served): only the members this code calls.
package androidx.camera.camera2.pipe.media;

public interface Finalizer<T> {
    void finalize(T value);
}
