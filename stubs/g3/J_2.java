// Stand-in for Guava's ImmutableList.Builder as bundled with media3 (not served): only the members this code calls.
package g3;

public final class J_2 {
    public J_2(int expectedSize) {
    }

    public J_2 b(Object element) {
        return this;
    }

    public M_2 f() {
        return null;
    }
}
