// Stand-in for an obfuscated CameraX camera2 captured value (not served): only the members this code calls.
package androidx.camera.camera2.impl;

public class e_2 {
}
