// Stand-in for CameraX's Futures (not served): only the members this code calls.
package androidx.camera.core.impl.utils.futures;

import sampling.ThroughputSampler;

public class Futures {
    public static void g(ThroughputSampler sampler) {}
}
