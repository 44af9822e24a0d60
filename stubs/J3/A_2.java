// Stand-in for Guava's Joiner as bundled with media3 (not served): only the members this code calls.
package J3;

public final class A_2 {
    public A_2(String separator, int kind) {
    }

    public String f(Iterable<?> parts) {
        return null;
    }
}
