// Stand-in for Guava's ImmutableList as bundled with media3 (not served): only the members this code calls.
package g3;

public abstract class M_2<E> extends java.util.AbstractList<E> {
    public static <E> M_2<E> w(E element) {
        return null;
    }

    public static <E> M_2<E> n(java.util.Collection<? extends E> elements) {
        return null;
    }
}
