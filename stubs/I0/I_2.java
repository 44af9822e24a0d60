// Stand-in for a media3 ExoPlayer class (not served): only the members this code calls; r() gives an object holding the list b.
package I0;

public class I_2 {
    public Value r() {
        return null;
    }

    public static final class Value {
        public java.util.List<?> b;
    }
}
