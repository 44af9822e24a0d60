// Stand-in for CameraX's camera2 FlashControl (not served): only the members this code calls.
package androidx.camera.camera2.impl;

import concurrency.RefreshException;

public class FlashControl {
    public static void b(RefreshException captured) {
    }
}
