// Stand-in for the camera plugin's FocusMode (not served): only the members this code calls.
package io.flutter.plugins.camera.features.autofocus;

public enum FocusMode { auto, locked }
