// Stand-in for a media3 ExoPlayer class (not served): only the members this code calls.
package I0;

public class f0 {
    public void E(Q0.D_2 value) {
    }
}
