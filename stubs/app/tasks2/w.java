// Stand-in for a media3 player-side class (not served): only the members this code calls.
package app.tasks2;

public class w {
    public java.util.concurrent.atomic.AtomicReference<Object> M;
    public Object G;

    public Object y(X.o_2 player, Object g, int flags) {
        return null;
    }
}
