// Stand-in for a media3 ExoPlayer class (not served): only the members this code calls.
package I0;

public class k0_2 {
    public Object b;
}
