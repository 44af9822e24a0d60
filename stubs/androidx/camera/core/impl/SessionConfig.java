// Stand-in for CameraX's SessionConfig (not served): only the members this code calls.
package androidx.camera.core.impl;

public class SessionConfig {
    public enum SessionError {}

    public interface ErrorListener {
        void onError(SessionConfig sessionConfig, SessionError error);
    }
}
