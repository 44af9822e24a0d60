// Stand-in for CameraX camera2's AeFpsRangeLegacyQuirk (not served): only the members this code calls.
package androidx.camera.camera2.compat.quirk;

import androidx.camera.camera2.pipe.CameraMetadata;

public class AeFpsRangeLegacyQuirk {
    public static Object a(CameraMetadata metadata, AeFpsRangeLegacyQuirk quirk) { return null; }
}
