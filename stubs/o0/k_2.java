// Stand-in for media3's ListenerSet.ListenerHolder (not served): only the members this code calls.
package o0;

public class k_2 {
    public Object a;
    public Flags b;
    public boolean c;
    public boolean d;

    public k_2(Object listener) {
        this.a = listener;
    }

    public static class Flags {
        public Object c() {
            return null;
        }
    }
}
