// Stand-in for image_picker's pigeon ImagePickerApi (not served): only the members this code calls.
package io.flutter.plugins.imagepicker;

public class ImagePickerApi {
    public static Object g() { return null; }
}
