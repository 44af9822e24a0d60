// Stand-in for a media3 class that runs a task under its channel's lock (not served): only the members this code calls.
package app.tasks2;

public class f_2 {
    public L l;
    public K k;

    public static class L {
        public void l() {
        }
    }

    public static class K {
        public Object a;

        public void b() {
        }
    }
}
