// Stand-in for CameraX camera-pipe's Request (not served): only the members this code calls.
package androidx.camera.camera2.pipe;

public class Request {
    public interface Listener {
    }
}
