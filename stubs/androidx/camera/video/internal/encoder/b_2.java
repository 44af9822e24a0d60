// Stand-in for CameraX's obfuscated encoder type androidx.camera.video.internal.encoder.b_2 (not served): used only as a type here.
package androidx.camera.video.internal.encoder;

public class b_2 {
}
