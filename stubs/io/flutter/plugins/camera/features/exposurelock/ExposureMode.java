// Stand-in for the camera plugin's ExposureMode (not served): only the members this code calls.
package io.flutter.plugins.camera.features.exposurelock;

public enum ExposureMode { auto, locked }
