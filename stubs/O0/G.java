// Stand-in for a media3 video class (not served): only the members this code calls.
package O0;

public class G {
    public Outer b;

    public static class Outer {
        public Inner a;
    }

    public static class Inner {
        public Object I;
    }
}
