// Stand-in for Flutter's TextureRegistry (not served): only the members this code calls.
package io.flutter.view;

public interface TextureRegistry {
    interface SurfaceProducer {
        interface Callback {
            void onSurfaceAvailable();

            void onSurfaceCleanup();
        }
    }
}
