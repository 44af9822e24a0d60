// Stand-in for CameraX's BackportedFixQuirk (not served): only the members this code calls.
package androidx.camera.core.internal.compat.quirk;

public class BackportedFixQuirk {
    public static Object a() { return null; }
}
