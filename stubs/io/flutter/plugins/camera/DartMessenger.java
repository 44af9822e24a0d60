// Stand-in for the camera plugin's DartMessenger (not served): only the members this code calls.
package io.flutter.plugins.camera;

import io.flutter.plugins.camera.features.autofocus.FocusMode;
import io.flutter.plugins.camera.features.exposurelock.ExposureMode;

public class DartMessenger {
    public static void a(DartMessenger messenger, Integer previewWidth, Integer previewHeight,
            Boolean exposurePointSupported, Boolean focusPointSupported, ExposureMode exposureMode,
            FocusMode focusMode) {}
}
