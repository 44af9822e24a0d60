// Stand-in for Guava's ImmutableList as bundled with media3 (not served): only the members this code calls.
package g3;

public abstract class M_2 extends java.util.AbstractList<Object> {
    public static M_2 w(Object element) {
        return null;
    }

    public static M_2 n(java.util.Collection<?> elements) {
        return null;
    }
}
