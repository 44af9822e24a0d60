// Stand-in for CameraX's ImageAnalysisNonBlockingAnalyzer (not served): only the members this code calls.
package androidx.camera.core;

public class ImageAnalysisNonBlockingAnalyzer {
    public static class CacheAnalyzingImageProxy {
        public static void g(ImageAnalysisNonBlockingAnalyzer analyzer) {}
    }
}
