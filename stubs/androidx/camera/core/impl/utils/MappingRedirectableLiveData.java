// Stand-in for CameraX's MappingRedirectableLiveData (not served): only the members this code calls.
package androidx.camera.core.impl.utils;

public class MappingRedirectableLiveData {
    public static Object d(MappingRedirectableLiveData liveData, Object value) { return null; }
}
