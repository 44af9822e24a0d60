// Stand-in for media3's SessionDescriptionParser (not served): only the members this code calls.
package E0;

public final class N_2 {
    public static Object a(String sdp) {
        return null;
    }
}
