// Stand-in for CameraX camera2's UseCaseManager (not served): only the members this code calls.
package androidx.camera.camera2.impl;

import androidx.camera.camera2.pipe.CameraGraph;

public class UseCaseManager {
    public static Object a(CameraGraph graph, CameraGraph.Config config) { return null; }

    public static Object b(UseCaseManager manager, p6.f0 attachedHolder, Throwable error) { return null; }

    public static Object c(UseCaseManager manager, CameraGraph.Config config) { return null; }
}
