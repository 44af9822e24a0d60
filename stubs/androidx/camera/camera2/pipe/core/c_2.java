// Stand-in for an R8-outlined hash step placed in camera-pipe's c_2 (not served): adds a long's hash to the running hash and multiplies by the factor.
package androidx.camera.camera2.pipe.core;

public final class c_2 {
    public static int c(int hash, int factor, long value) {
        return (hash + Long.hashCode(value)) * factor;
    }
}
