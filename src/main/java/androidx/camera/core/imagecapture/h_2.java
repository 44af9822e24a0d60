/*
 * Runnable that pairs a stored object with a stored payload and passes both to one of nine static
 * calls chosen by kind. Kinds 0 to 3 take a ProcessingRequest with an error, image, saved-file
 * result or Bitmap; kind 4 pairs a TakePictureManagerImpl with a request; kinds 5 to 7 and every
 * other value take a TakePictureRequest with an image, Bitmap, saved-file result or error.
 */
package androidx.camera.core.imagecapture;

import android.graphics.Bitmap;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;

public final class h_2 implements Runnable {
    // Selects which of the calls below is made.
    public final int j;
    public final Object k;
    public final Object l;

    public h_2(int kind, Object target, Object argument) {
        this.j = kind;
        this.k = target;
        this.l = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.j) {
            case 0:
                ProcessingNode.i((ProcessingRequest) this.k, (ImageCaptureException) this.l);
                return;
            case 1:
                ProcessingNode.d((ProcessingRequest) this.k, (ImageProxy) this.l);
                return;
            case 2:
                ProcessingNode.a((ProcessingRequest) this.k, (ImageCapture.OutputFileResults) this.l);
                return;
            case 3:
                ProcessingNode.b((ProcessingRequest) this.k, (Bitmap) this.l);
                return;
            case 4:
                TakePictureManagerImpl.a((TakePictureManagerImpl) this.k, (RequestWithCallback) this.l);
                return;
            case 5:
                TakePictureRequest.c((TakePictureRequest) this.k, (ImageProxy) this.l);
                return;
            case 6:
                TakePictureRequest.d((TakePictureRequest) this.k, (Bitmap) this.l);
                return;
            case 7:
                TakePictureRequest.b((TakePictureRequest) this.k, (ImageCapture.OutputFileResults) this.l);
                return;
            // Every kind outside 0 to 7 ends here, so its payload must be an
            // ImageCaptureException.
            default:
                TakePictureRequest.a((TakePictureRequest) this.k, (ImageCaptureException) this.l);
                return;
        }
    }
}
