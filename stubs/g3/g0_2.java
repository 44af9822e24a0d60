// Stand-in for Guava's RegularImmutableList as bundled with media3 (not served): only the members this code calls.
package g3;

public abstract class g0_2 extends M_2 {
    public static g0_2 n;
}
