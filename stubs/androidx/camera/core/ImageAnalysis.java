// Stand-in for CameraX's ImageAnalysis (not served): only the members this code calls.
package androidx.camera.core;

import android.util.Size;

import java.util.List;

public class ImageAnalysis {
    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public void setTargetRotation(int rotation) {}

    public static void a(SafeCloseImageReaderProxy reader, SafeCloseImageReaderProxy other) {}

    public static void c(Analyzer analyzer, ImageProxy image) {}

    public static List d(Size size, List sizes, int rotation) { return sizes; }
}
