// Stand-in for Guava's RegularImmutableMap as bundled with media3 (not served): only the members this code calls.
package g3;

public final class l0_2 {
    public static l0_2 b(int size, Object[] alternatingKeysAndValues, Object builder) {
        return null;
    }
}
