// Stand-in for CameraX's TakePictureRequest (not served): only the members this code calls.
package androidx.camera.core.imagecapture;

import android.graphics.Bitmap;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;

/**
 * All five helpers ignore the request and the value given, so no error, file result, image, bitmap
 * or number reaches the request's handlers as it would in CameraX.
 */
public class TakePictureRequest {
    public static void a(TakePictureRequest request, ImageCaptureException exception) {}

    public static void b(TakePictureRequest request, ImageCapture.OutputFileResults results) {}

    public static void c(TakePictureRequest request, ImageProxy image) {}

    public static void d(TakePictureRequest request, Bitmap bitmap) {}

    public static void e(TakePictureRequest request, int value) {}
}
