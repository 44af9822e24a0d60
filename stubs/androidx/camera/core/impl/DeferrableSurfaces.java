// Stand-in for CameraX's DeferrableSurfaces (not served): only the members this code calls.
package androidx.camera.core.impl;

import completion.SurfaceListCompleter;

public class DeferrableSurfaces {
    public static void b(SurfaceListCompleter completer) {}
}
