// Stand-in for Guava's Lists as bundled with media3 (not served): only the members this code calls.
package g3;

public final class s {
    public static java.util.List<Object> u(java.util.List<?> list, f3.e_2 function) {
        return null;
    }
}
