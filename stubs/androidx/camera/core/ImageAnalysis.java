// Stand-in for CameraX's ImageAnalysis (not served): only the members this code calls.
package androidx.camera.core;

import android.util.Size;

import java.util.List;

public class ImageAnalysis extends UseCase {
    public static final class Builder {
        public ImageAnalysis build() { return new ImageAnalysis(); }
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public void setTargetRotation(int rotation) {}

    // The analysis images come at CameraX's default size.
    public ResolutionInfo getResolutionInfo() { return new ResolutionInfo(new Size(640, 480)); }

    public static void a(SafeCloseImageReaderProxy reader, SafeCloseImageReaderProxy other) {}

    public static void c(Analyzer analyzer, ImageProxy image) {}

    public static List d(Size size, List sizes, int rotation) { return sizes; }
}
